package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** Stand-in of the host platform (kd.bos): a shown list: its selected rows, refreshed on demand. */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}
