package kd.bos.algo;

/** Stand-in of the host platform (kd.bos): the kinds of {@link DataSet#join}. */
public enum JoinType {
    INNER, LEFT, RIGHT
}
