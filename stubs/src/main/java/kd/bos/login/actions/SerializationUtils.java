package kd.bos.login.actions;

/** Stand-in of the host platform (kd.bos): the same JSON helpers as {@link kd.bos.dataentity.serialization.SerializationUtils}. */
public class SerializationUtils extends kd.bos.dataentity.serialization.SerializationUtils {
    protected SerializationUtils() {
    }
}
