package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): queries the in-memory store into flat rows keyed by the selected
 * names ({@code path [as] alias}); a selected {@code entry.field} gives one row per entry row (an empty
 * entry gives one row with nulls); a selected reference gives its id.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> sel = parseSelect(selectFields);
        DynamicObjectType rowType = MemStore.rowType(entityName);
        List<Object[]> built = new ArrayList<>();
        // Every stored record of the entity is scanned and filtered in memory, not queried from
        // the database as on the platform, so the cost grows with the store's size rather than
        // with the filter.
        for (DynamicObject o : MemStore.records(entityName)) {
            LinkedHashSet<String> entries = new LinkedHashSet<>();
            for (String[] s : sel) {
                entries.addAll(MemStore.entryPaths(o, s[0]));
            }
            List<String> ordered = new ArrayList<>(entries);
            ordered.sort(Comparator.comparingInt(String::length));
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            expand(o, ordered, 0, new HashMap<>(), bindings);
            for (Map<String, DynamicObject> b : bindings) {
                if (!QFilter.testAll(filters, o, b)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] s : sel) {
                    Object v = BusinessDataServiceHelper.first(MemStore.values(o, s[0], b));
                    row.set(s[1], v instanceof DynamicObjectCollection ? null : v);
                }
                row.getDataEntityState().setFromDatabase(true);
                built.add(new Object[] {row, o, b});
            }
        }
        sort(built, orderBy, (r, f) -> {
            DynamicObject row = (DynamicObject) r[0];
            if (row.values().containsKey(f)) {
                return row.get(f);
            }
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> b = (Map<String, DynamicObject>) r[2];
            return BusinessDataServiceHelper.first(MemStore.values((DynamicObject) r[1], f, b));
        });
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : built) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            out.add((DynamicObject) r[0]);
        }
        return out;
    }

    private static void expand(DynamicObject o, List<String> entries, int i, Map<String, DynamicObject> cur,
            List<Map<String, DynamicObject>> out) {
        if (i == entries.size()) {
            out.add(new HashMap<>(cur));
            return;
        }
        String e = entries.get(i);
        int dot = e.lastIndexOf('.');
        DynamicObject holder = dot < 0 ? o : cur.get(e.substring(0, dot));
        Object c = holder == null ? null : holder.values().get(e.substring(dot + 1));
        if (c instanceof DynamicObjectCollection && !((DynamicObjectCollection) c).isEmpty()) {
            for (DynamicObject row : (DynamicObjectCollection) c) {
                cur.put(e, row);
                expand(o, entries, i + 1, cur, out);
            }
        } else {
            cur.put(e, null);
            expand(o, entries, i + 1, cur, out);
        }
        cur.remove(e);
    }

    /** Each selected field as {path, alias}. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> out = new ArrayList<>();
        for (String f : (selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields).split(",")) {
            String[] w = f.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            out.add(new String[] {w[0], w.length >= 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : w[0]});
        }
        return out;
    }

    /** Sorts by {@code "a asc, b desc"}, taking each key's value from {@code value}. */
    public static <T> void sort(List<T> list, String orderBy, BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<T> c = (a, b) -> MemStore.compare(value.apply(a, w[0]), value.apply(b, w[0]));
            if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject o : MemStore.records(entityName)) {
            if (QFilter.testAll(filters, o, null)) {
                return true;
            }
        }
        return false;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String[] s : parseSelect(selectFields)) {
            names.add(s[1]);
        }
        // algoKey, which the platform's query takes to label the data set, is ignored here.
        return DataSet.of(names, query(entityName, selectFields, filters, orderBy));
    }
}
