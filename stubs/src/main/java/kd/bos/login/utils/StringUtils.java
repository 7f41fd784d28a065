package kd.bos.login.utils;

/** Stand-in of the host platform (kd.bos): the same string helpers as {@link kd.bos.dataentity.utils.StringUtils}. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    protected StringUtils() {
    }
}
