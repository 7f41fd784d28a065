package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): the grid of a list: loads the rows of its bill entity through the list plug-ins' filters, keeps the selection. */
public class BillList extends Control {
    private String billFormId;
    private FilterParameter filterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private FilterParameter queryFilterParameter = new FilterParameter();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        listeners.add(listener);
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        listeners.add(listener);
    }

    /** The bill entity listed: set, or the list's own (the view's entity). */
    public String getBillFormId() {
        // a list embedded in a form shows the bill its metadata names: ref.<formId>.<list key>=<bill entity>
        java.util.List<String> meta = kd.bos.stub.Registry.get("ref", view.getFormShowParameter().getFormId() + "." + getKey());
        return billFormId != null ? billFormId : !meta.isEmpty() ? meta.get(0) : view.getEntityId();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter p) {
        this.clientQueryFilterParameter = p;
    }

    public void setQueryFilterParameter(FilterParameter p) {
        this.queryFilterParameter = p;
    }

    /** The rows loaded by the last refresh. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    /** The row with the focus: the one selected last; null when none. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public void clearSelection() {
        selected.clear();
    }

    /** Selects the records with these ids (added to the selection). */
    public void selectRows(Object... ids) {
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            DynamicObject o = MemStore.load(getBillFormId(), id);
            Object org = o == null ? null : o.containsProperty("orgid") ? o.get("orgid") : o.get("org");
            org = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            row.setMainOrgId(org == null ? null : MemStore.toLong(org));
            selected.removeIf(r -> r.getPrimaryKeyValue().equals(id));
            selected.add(row);
        }
    }

    public void selectAllRows() {
        selectRows(rows.stream().map(DynamicObject::getPkValue).toArray());
    }

    /** Loads the rows again: filters of the list, then setFilter of the list plug-ins, then the data provider. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        for (FilterParameter p : new FilterParameter[] {filterParameter, clientQueryFilterParameter, queryFilterParameter}) {
            filters.addAll(p.getQFilters());
        }
        FormShowParameter sp = view.getFormShowParameter();
        if (sp instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) sp;
            filters.addAll(lp.getListFilterParameter().getQFilters());
            if (!lp.getLinkQueryPkIdCollection().isEmpty()) {
                filters.add(new QFilter("id", "in", new ArrayList<>(lp.getLinkQueryPkIdCollection())));
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(this);
        FormView v = (FormView) view;
        v.fire(AbstractListPlugin.class, p -> {
            p.setFilter(e);
            p.beforeCreateListDataProvider(a);
        });
        filters.addAll(e.getCustomQFilters());
        ListDataProvider provider = a.getListDataProvider() != null ? a.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getBillFormId());
        provider.setQFilters(filters);
        provider.setOrderBy(e.getOrderBy() != null ? e.getOrderBy() : filterParameter.getOrderBy());
        tell(BeforeBindDataListener.class, l -> l.beforeBindData(new BeforeBindDataEvent(this)));
        // All matching rows are read in one call here, whereas the platform's list grid loads its
        // data one page at a time.
        rows = provider.getData(0, Integer.MAX_VALUE);
        selected.removeIf(r -> rows.stream().noneMatch(o -> r.getPrimaryKeyValue().equals(o.getPkValue())));
        tell(AfterBindDataListener.class, l -> l.afterBindData(new AfterBindDataEvent(this)));
    }

    public void refreshData() {
        refresh();
    }

    /**
     * A click on the hyperlink of field {@code fieldName} in the row of record {@code pk}: the row is selected (the
     * current one), then hyperlink listeners, then billListHyperLinkClick of the list plug-ins; unless one cancelled,
     * the bill opens for viewing.
     */
    public void hyperLinkClick(String fieldName, Object pk) {
        hyperLinkClick(fieldName, pk, null);
    }

    /** A click on the hyperlink of field {@code fieldName} in the row of entry row {@code entryPk} of record {@code pk}. */
    public void hyperLinkClick(String fieldName, Object pk, Object entryPk) {
        int index = 0;
        while (index < rows.size() && !pk.equals(rows.get(index).getPkValue())) {
            index++;
        }
        DynamicObject data = index < rows.size() ? rows.get(index) : MemStore.load(getBillFormId(), pk);
        selectRows(pk);
        ListSelectedRow row = getCurrentSelectedRowInfo();
        row.setEntryPrimaryKeyValue(entryPk);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, index, data, row);
        tell(HyperLinkClickListener.class, l -> l.hyperLinkClick(e));
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        ((FormView) view).fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.VIEW);
            view.showForm(bill);
        }
    }
}
