package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in of the host platform (kd.bos): loads the rows a list shows: its entity's records passing the list's filters, in order. */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new java.util.ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Rows {@code start} to {@code start+limit} of the list. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entityId, "*", qFilters.toArray(new QFilter[0]), orderBy);
        List<DynamicObject> page = Arrays.asList(all).subList(Math.min(start, all.length),
                (int) Math.min(all.length, (long) start + limit));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(page);
        return rows;
    }
}
