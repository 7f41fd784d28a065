package kd.bos.dataentity.serialization;

/** Stand-in of the host platform (kd.bos): a plain in-process replacement, not the real platform. */
public class SerializationUtils {
}
