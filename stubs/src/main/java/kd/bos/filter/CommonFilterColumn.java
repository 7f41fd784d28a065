package kd.bos.filter;

/** Stand-in of the host platform (kd.bos): a column of the common (always shown) part of a filter panel. */
public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
