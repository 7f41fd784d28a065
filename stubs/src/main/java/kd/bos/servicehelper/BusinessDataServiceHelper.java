package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): loads whole records (fresh copies) from the in-memory store.
 * A record is always loaded whole; one loaded with a field list writes back only those fields when saved.
 */
public final class BusinessDataServiceHelper {
    private static final Map<DynamicObject, Set<String>> SELECTED = Collections.synchronizedMap(new WeakHashMap<>());

    /** The top-level fields a record was loaded with (null when loaded whole). */
    public static Set<String> selectedFields(DynamicObject o) {
        return SELECTED.get(o);
    }

    private static DynamicObject select(DynamicObject o, String selectProperties) {
        if (o != null && selectProperties != null && !selectProperties.trim().isEmpty() && !selectProperties.contains("*")) {
            Set<String> names = new HashSet<>();
            names.add("id");
            for (String f : selectProperties.split(",")) {
                names.add(f.trim().split("\\.")[0]);
            }
            SELECTED.put(o, names);
        }
        return o;
    }
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject o : MemStore.records(entityName)) {
            if (QFilter.testAll(filters, o, null)) {
                found.add(o);
            }
        }
        QueryServiceHelper.sort(found, orderBy, (o, f) -> first(MemStore.values(o, f, null)));
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : found) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            // Reading a field left out of selectProperties still gives its stored value here,
            // though the platform's record would not hold that field.
            out.add(select(MemStore.copy(o, false), selectProperties));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The records with these primary keys, in the order given (missing ones are left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject o = MemStore.load(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return select(MemStore.load(entityName, pk), selectProperties);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** The matching records by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
