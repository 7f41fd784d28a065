/*
 * Conversions go through maps. dynamicObjectToMap turns entry collections into lists of row maps
 * and references into ids, and dynamicObject2Bean feeds that map to fastjson. map2DynamicObject
 * adds a new entry row for each map in a list and skips nested maps.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Replacement of the base-data module (kd.imc.bdm): conversions between DynamicObject records, maps and beans. */
public class DynamicObjectUtil {
    /** The id of a record, a number or numeric text; 0 for anything else. */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) return Long.parseLong(((String) value).trim());
        return 0L;
    }

    public static long getDynamicObjectLongValue(DynamicObject value) { return getDynamicObjectLongValue((Object) value); }

    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        return obj != null && obj.getDataEntityType().getProperties().containsKey(field);
    }

    /** Top-level values by property name; entries as lists of maps, references as their ids. */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) return map;
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) rows.add(dynamicObjectToMap(row));
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    public static void map2DynamicObject(Map<String, Object> map, DynamicObject obj) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getValue() instanceof Iterable) {
                // a list of maps holds the rows of the entry of that name
                for (Object row : (Iterable<?>) e.getValue()) {
                    if (row instanceof Map) map2DynamicObject((Map<String, Object>) row, obj.getDynamicObjectCollection(e.getKey()).addNew());
                }
                continue;
            }
            if (e.getValue() instanceof Map) continue;
            obj.set(e.getKey(), e.getValue());
        }
    }

    /** Sets each bean property (name in lower case) on the record and returns the record. */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject obj) {
        JSONObject json = (JSONObject) JSON.toJSON(bean);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof Iterable || e.getValue() instanceof Map) continue;
            obj.set(e.getKey().toLowerCase(), e.getValue());
        }
        return obj;
    }

    /** A bean filled from the record's values (property names matched ignoring case). */
    public static <T> T dynamicObject2Bean(Class<T> cls, DynamicObject obj) {
        return new JSONObject(dynamicObjectToMap(obj)).toJavaObject(cls);
    }

    public static void copyDynamicObject(DynamicObject src, DynamicObject dst, boolean copyPk) { copyDynamicObject(src, dst, copyPk, false, false); }

    /** Copies the values of src into dst: the id only when copyPk, entry rows when copyEntries, nulls unless skipNull. */
    public static void copyDynamicObject(DynamicObject src, DynamicObject dst, boolean copyPk, boolean copyEntries, boolean skipNull) {
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            String name = p.getName();
            Object v = src.get(name);
            // The existing rows of dst are cleared first, and entry rows are always copied without
            // their ids.
            if ("id".equals(name) && !copyPk) continue;
            if (v instanceof DynamicObjectCollection) {
                if (!copyEntries) continue;
                DynamicObjectCollection to = dst.getDynamicObjectCollection(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) copyDynamicObject(row, to.addNew(), false, true, skipNull);
                continue;
            }
            if (v == null && skipNull) continue;
            dst.set(name, v);
        }
    }
}
