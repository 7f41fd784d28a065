package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;

/** Stand-in of the host platform (kd.bos): the search of a filter panel: the values entered per field and the filters made of them. */
public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues;
    private final List<Long> selectMainOrgIds;

    public SearchClickEvent(Object source, Map<String, Object> filterValues, List<Long> selectMainOrgIds) {
        super(source);
        this.filterValues = filterValues;
        this.selectMainOrgIds = selectMainOrgIds;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    /** The filter made of the value entered for {@code fieldName} ("in" for several values); null when none. */
    public QFilter getQFilter(String fieldName) {
        Object v = filterValues.get(fieldName);
        if (v == null) {
            return null;
        }
        boolean many = v instanceof Collection || v instanceof Object[];
        return new QFilter(fieldName, many ? "in" : "=", v);
    }

    public List<QFilter> getFastQFilters() {
        List<QFilter> out = new ArrayList<>();
        for (String k : filterValues.keySet()) {
            out.add(getQFilter(k));
        }
        out.removeIf(q -> q == null);
        return out;
    }

    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
