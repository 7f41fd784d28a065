package kd.bos.list;

import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Registry;

/** Stand-in of the host platform (kd.bos): opening a list: its bill form, filters, look-up (picker) mode and linked ids. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private final FilterParameter listFilterParameter = new FilterParameter();
    private final LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();

    /** The bill listed: the one set, else the list's own id; a list form over another bill names it ({@code billform.<listId>}). */
    public String getBillFormId() {
        String id = billFormId == null ? getFormId() : billFormId;
        List<String> meta = Registry.get("billform", id);
        return meta.isEmpty() ? id : meta.get(0);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }
}
