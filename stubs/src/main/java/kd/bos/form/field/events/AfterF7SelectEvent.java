package kd.bos.form.field.events;

import java.util.EventObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Stand-in of the host platform (kd.bos): rows were picked in a base-data picker. */
public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
