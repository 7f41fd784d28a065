package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in of the host platform (kd.bos): the selected rows of a list or picker. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The primary keys of the rows, each once, in row order. */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }
}
