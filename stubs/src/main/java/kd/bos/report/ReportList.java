package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in of the host platform (kd.bos): the grid of a report: shows the rows of the report query; hyperlink cells can be clicked. */
public class ReportList extends Control {
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    /** A click on the hyperlink of field {@code fieldName} in row {@code row}. */
    public void hyperLinkClick(String fieldName, int row) {
        DynamicObject data = row < rows.size() ? rows.get(row) : null;
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row, data);
        tell(HyperLinkClickListener.class, l -> l.hyperLinkClick(e));
    }
}
