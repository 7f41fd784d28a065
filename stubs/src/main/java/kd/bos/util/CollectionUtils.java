package kd.bos.util;

/** Stand-in of the host platform (kd.bos): the same collection helpers as {@link kd.bos.orm.util.CollectionUtils}. */
public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
    protected CollectionUtils() {
    }
}
