package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): the values entered in a report's filter panel, by field. */
public class FilterInfo {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void addFilterItem(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return MemStore.toStr(values.get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    /** The records picked for a multi-select field; empty when none. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection();
        if (v instanceof DynamicObject) {
            c.add((DynamicObject) v);
        }
        return c;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
