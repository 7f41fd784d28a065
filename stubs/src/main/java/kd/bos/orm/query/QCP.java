package kd.bos.orm.query;

/** Stand-in of the host platform (kd.bos): the compare operators of {@link QFilter}. */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String in = "in";
    public static final String not_in = "not in";

    private QCP() {
    }
}
