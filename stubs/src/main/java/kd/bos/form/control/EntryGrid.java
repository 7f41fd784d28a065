package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in of the host platform (kd.bos): the grid of an entry of the form's data; keeps the selected rows and fires row and hyperlink clicks. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    private DynamicObjectCollection rows() {
        return getModel().getEntryEntity(key);
    }

    public EntryData getEntryData() {
        return new EntryData(rows().size());
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        state.put("focusRow", focusRow);
    }

    /** A click on row {@code row}: selects it and tells the row-click listeners. */
    public void rowClick(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        tell(RowClickEventListener.class, l -> l.entryRowClick(e));
    }

    /** A click on the hyperlink of field {@code fieldName} in row {@code row}. */
    public void hyperLinkClick(String fieldName, int row) {
        DynamicObject data = row < rows().size() ? rows().get(row) : null;
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row, data);
        tell(HyperLinkClickListener.class, l -> l.hyperLinkClick(e));
    }

    /** Enables or disables field {@code fieldKey} in the given rows of this grid. */
    public void setEnable(String fieldKey, boolean enable, int... rows) {
        for (int r : rows) {
            state.put("enable." + fieldKey + "." + r, enable);
        }
    }
}
