/*
 * The DBRoute and algoKey arguments are ignored, unlike on the platform, where the route picks the
 * database; instead, each call rebuilds the tables named in the SQL from the stored records, runs
 * the statement on them, and compares them with their state before it ran.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.MemStore;
import kd.bos.stub.Registry;

/**
 * Stand-in of the host platform (kd.bos): runs SQL as written on an H2 mirror of the stored records.
 * Each table {@code t_x} named in the SQL is registered as {@code table.t_x=<entity>} (one row per
 * record: {@code fid} = id) or {@code table.t_x=<entity>.<entry>} (one row per entry row: {@code fid} =
 * record id, {@code fentryid} = row id); each other column is {@code f<field>}. Rows that a statement
 * changed are written back to the store.
 */
public final class DB {
    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_\\w+");
    private static final Pattern COLUMN = Pattern.compile("(?i)'(?:[^']|'')*'|\\b(f\\w+)");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("FROM", "FOR", "FULL", "FALSE", "FIRST", "FETCH", "FOREIGN"));

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.runSql(mirror(sql), sql, Collections.singletonList(params == null ? new Object[0] : params), null);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return executeBatch(route, sql, Collections.singletonList(params == null ? new Object[0] : params))[0];
    }

    /** Runs the statement once per parameter array; the number of rows each run changed. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            Map<String, DataSet> before = mirror(sql);
            Map<String, DataSet> after = new LinkedHashMap<>();
            DataSet.runSql(before, sql, Collections.singletonList(paramsList.get(i)), after);
            for (Map.Entry<String, DataSet> e : before.entrySet()) {
                counts[i] += writeBack(Registry.get("table", e.getKey()).get(0), e.getValue(), after.get(e.getKey()));
            }
        }
        return counts;
    }

    /** The mirror tables of the tables named in {@code sql}. */
    private static Map<String, DataSet> mirror(String sql) {
        Set<String> wanted = new LinkedHashSet<>();
        Matcher c = COLUMN.matcher(sql);
        while (c.find()) {
            if (c.group(1) != null && !KEYWORDS.contains(c.group(1).toUpperCase(Locale.ROOT))) {
                wanted.add(c.group(1).toUpperCase(Locale.ROOT));
            }
        }
        Map<String, DataSet> tables = new LinkedHashMap<>();
        Matcher m = TABLE.matcher(sql);
        while (m.find()) {
            String table = m.group().toLowerCase(Locale.ROOT);
            List<String> target = Registry.get("table", table);
            if (target.isEmpty()) {
                throw new IllegalStateException("no registry entry table." + table);
            }
            tables.putIfAbsent(table, rows(target.get(0), wanted));
        }
        return tables;
    }

    private static DataSet rows(String target, Set<String> wanted) {
        int dot = target.indexOf('.');
        String entity = dot < 0 ? target : target.substring(0, dot);
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject o : MemStore.records(entity)) {
            if (dot < 0) {
                maps.add(columns(o, o.getPkValue(), null));
            } else {
                Object c = o.values().get(target.substring(dot + 1));
                for (DynamicObject row : c instanceof DynamicObjectCollection ? (DynamicObjectCollection) c : new DynamicObjectCollection()) {
                    maps.add(columns(row, o.getPkValue(), row.getPkValue()));
                }
            }
        }
        Set<String> names = new LinkedHashSet<>(dot < 0 ? Collections.singletonList("FID") : Arrays.asList("FID", "FENTRYID"));
        maps.forEach(r -> names.addAll(r.keySet()));
        // A column that the SQL names but no record holds is added as an all-null column, so the
        // statement runs where a database would reject the unknown column.
        names.addAll(wanted);
        List<String> cols = new ArrayList<>(names);
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> r : maps) {
            Object[] v = new Object[cols.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(cols.get(i));
            }
            data.add(v);
        }
        return new DataSet(cols, data);
    }

    private static Map<String, Object> columns(DynamicObject o, Object id, Object entryId) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            Object v = e.getValue();
            if (!(v instanceof DynamicObjectCollection) && e.getKey().indexOf('.') < 0) {
                r.put("F" + e.getKey().toUpperCase(Locale.ROOT), v instanceof DynamicObject || v instanceof MemStore.Ref ? MemStore.toLong(v) : v);
            }
        }
        r.put("FID", id);
        if (entryId != null) {
            r.put("FENTRYID", entryId);
        }
        return r;
    }

    /** Writes the changed values back to the stored records; the number of rows changed. */
    private static int writeBack(String target, DataSet before, DataSet after) {
        int dot = target.indexOf('.');
        String entity = dot < 0 ? target : target.substring(0, dot);
        String key = dot < 0 ? "FID" : "FENTRYID";
        Map<String, Row> old = new LinkedHashMap<>();
        for (Row r : before) {
            old.put(String.valueOf(r.get(key)), r);
        }
        int changed = 0;
        for (Row r : after) {
            Row b = old.get(String.valueOf(r.get(key)));
            // A row that the statement inserted has no earlier row and is skipped, and a deleted
            // row is never visited here, so INSERT and DELETE leave the store unchanged and count
            // zero, unlike on a database.
            if (b == null) {
                continue;
            }
            DynamicObject record = MemStore.load(entity, r.get("FID"));
            DynamicObject target0 = record;
            if (dot >= 0) {
                target0 = null;
                for (DynamicObject row : record.getDynamicObjectCollection(target.substring(dot + 1))) {
                    if (MemStore.compare(row.getPkValue(), r.get(key)) == 0) {
                        target0 = row;
                    }
                }
            }
            boolean any = false;
            for (String col : after.getFieldNames()) {
                Object nv = r.get(col);
                if (col.equals("FID") || col.equals("FENTRYID") || MemStore.compare(nv, b.get(col)) == 0 && (nv == null) == (b.get(col) == null)) {
                    continue;
                }
                String field = field(target0, col.substring(1).toLowerCase(Locale.ROOT));
                target0.set(field, convert(nv, target0.values().get(field)));
                any = true;
            }
            if (any) {
                MemStore.save(record);
                changed++;
            }
        }
        return changed;
    }

    private static String field(DynamicObject o, String lower) {
        for (String k : o.values().keySet()) {
            if (k.equalsIgnoreCase(lower)) {
                return k;
            }
        }
        return lower;
    }

    /** A value from SQL in the kind of the value it replaces. */
    private static Object convert(Object v, Object old) {
        if (v == null) {
            return null;
        }
        if (old instanceof String) {
            return MemStore.toStr(v);
        }
        if (old instanceof Integer) {
            return (int) MemStore.toLong(v);
        }
        if (old instanceof Long) {
            return MemStore.toLong(v);
        }
        if (old instanceof java.math.BigDecimal) {
            return MemStore.toDecimal(v);
        }
        if (old instanceof Boolean) {
            return MemStore.toBool(v);
        }
        if (old instanceof MemStore.Ref) {
            return new MemStore.Ref(((MemStore.Ref) old).entity, MemStore.toLong(v));
        }
        if (old instanceof DynamicObject) {
            return MemStore.loadOrKey(((DynamicObject) old).getDynamicObjectType().getName(), MemStore.toLong(v));
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }
}
