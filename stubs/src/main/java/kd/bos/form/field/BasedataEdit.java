package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** Stand-in of the host platform (kd.bos): a base-data field with a picker (F7): tells its listeners before it opens and after rows were picked. */
public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Opening the picker in entry row {@code row}: the event with the plug-ins' filters, or null when cancelled. */
    public BeforeF7SelectEvent beforeF7Select(int row) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, new DynamicProperty(key), row);
        tell(BeforeF7SelectListener.class, l -> l.beforeF7Select(e));
        return e.isCancel() ? null : e;
    }

    /** Rows were picked: tells the after-select listeners. */
    public void afterF7Select(ListSelectedRowCollection rows) {
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, rows);
        tell(AfterF7SelectListener.class, l -> l.afterF7Select(e));
    }
}
