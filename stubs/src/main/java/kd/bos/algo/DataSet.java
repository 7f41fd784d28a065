package kd.bos.algo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): rows with named columns, held in memory. Filters, selects
 * with expressions, group sums and joins run as SQL on the rows loaded into an in-memory H2 table;
 * union, order and distinct are done in Java.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private static Connection h2;
    final List<String> names;
    final List<Object[]> rows;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.rows = rows;
    }

    /** The columns {@code names} of query rows. */
    public static DataSet of(List<String> names, List<DynamicObject> records) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject r : records) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(names.get(i));
            }
            rows.add(v);
        }
        return new DataSet(names, rows);
    }

    public List<String> getFieldNames() {
        return names;
    }

    /**
     * Each call to iterator starts a new pass over the same rows, so this set can be walked any
     * number of times. The host's DataSet is used up by one pass and needs copy() to be read
     * again.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(names, it.next());
            }
        };
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(names, new ArrayList<>(rows));
    }

    @Override
    public void close() {
        // rows are plain memory
    }

    /** The rows for which the SQL condition holds (for example a {@code QFilter}'s text). */
    public DataSet filter(String condition) {
        return runSql(Collections.singletonMap("T", this), "SELECT * FROM T WHERE " + quote(condition, names, null, null), null, null);
    }

    public DataSet select(String fields) {
        return select(splitTop(fields).toArray(new String[0]));
    }

    /** Columns from expressions, each {@code expr [as alias]}. */
    public DataSet select(String[] fields) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.length; i++) {
            String[] ea = exprAlias(fields[i]);
            sql.append(i == 0 ? "" : ", ").append(quote(ea[0], names, null, null)).append(" AS ").append(q(ea[1]));
        }
        return runSql(Collections.singletonMap("T", this), sql.append(" FROM T").toString(), null, null);
    }

    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        QueryServiceHelper.sort(sorted, String.join(",", fields), (r, f) -> new Row(names, r).get(f));
        return new DataSet(names, sorted);
    }

    /** This set's rows then the other's, matched by column position. */
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        for (Object[] r : other.rows) {
            all.add(Arrays.copyOf(r, names.size()));
        }
        return new DataSet(names, all);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] r : rows) {
            seen.add(Arrays.asList(r));
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object> r : seen) {
            out.add(r.toArray());
        }
        return new DataSet(names, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(names.toString());
        for (Row r : this) {
            sb.append('\n').append(r);
        }
        return sb.toString();
    }

    // ---- SQL on H2 -----------------------------------------------------------------------------

    static String q(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** {expression, alias} of {@code expr [as] alias}; a plain column is its own alias. */
    static String[] exprAlias(String field) {
        String f = field.trim();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)$").matcher(f);
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        return new String[] {f, f};
    }

    /** Splits at commas outside quotes and brackets. */
    static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0 && !quoted) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    /**
     * Quotes the names in an expression that are columns (of {@code left}, else of {@code right}),
     * prefixing them with the table alias ({@code la}/{@code ra}) when given; literals, functions and
     * key words stay as written.
     */
    static String quote(String expr, List<String> left, List<String> right, String[] aliases) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = expr.length();
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n && (expr.charAt(j) != '\'' || j + 1 < n && expr.charAt(j + 1) == '\'' && j++ > 0)) {
                    j++;
                }
                out.append(expr, i, Math.min(n, j + 1));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String word = expr.substring(i, j);
                int k = j;
                while (k < n && expr.charAt(k) == ' ') {
                    k++;
                }
                String col = k < n && expr.charAt(k) == '(' ? null : find(left, word);
                String side = aliases == null ? null : aliases[0];
                if (col == null && right != null && (k >= n || expr.charAt(k) != '(')) {
                    col = find(right, word);
                    side = aliases == null ? null : aliases[1];
                }
                out.append(col == null ? word : (side == null ? "" : side + ".") + q(col));
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The column named {@code word} ignoring case; null when none. */
    static String find(List<String> cols, String word) {
        for (String c : cols) {
            if (c.equalsIgnoreCase(word)) {
                return c;
            }
        }
        return null;
    }

    private static Connection conn() throws SQLException {
        if (h2 == null || h2.isClosed()) {
            h2 = DriverManager.getConnection("jdbc:h2:mem:kdstub" + System.identityHashCode(DataSet.class) + ";DB_CLOSE_DELAY=-1");
        }
        return h2;
    }

    /** The SQL type for the values of column {@code i}. */
    private static String sqlType(List<Object[]> rows, int i) {
        String type = null;
        int scale = 0;
        for (Object[] r : rows) {
            Object v = r[i];
            String t = v == null ? null : v instanceof Integer || v instanceof Long || v instanceof Short ? "BIGINT"
                    : v instanceof Number ? "NUMERIC" : v instanceof Date ? "TIMESTAMP" : v instanceof Boolean ? "BOOLEAN" : "VARCHAR";
            if (v instanceof Number && !(v instanceof Integer || v instanceof Long || v instanceof Short)) {
                scale = Math.max(scale, Math.max(0, MemStore.toDecimal(v).scale()));
            }
            if (t != null && type != null && !t.equals(type)) {
                t = (t.equals("BIGINT") || t.equals("NUMERIC")) && (type.equals("BIGINT") || type.equals("NUMERIC")) ? "NUMERIC" : "VARCHAR";
            }
            type = t == null ? type : t;
        }
        return type == null ? "VARCHAR" : type.equals("NUMERIC") ? "NUMERIC(38," + Math.min(scale, 18) + ")" : type;
    }

    private static Object sqlValue(Object v, String type) {
        if (v instanceof MemStore.Ref || v instanceof DynamicObject) {
            v = MemStore.toLong(v);
        }
        if (type.startsWith("VARCHAR") && v != null) {
            return MemStore.toStr(v);
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /**
     * Runs {@code sql} on H2 with each data set loaded as the table of its name; each parameter array
     * is one execution. The result set of a query, or null. When {@code after} is given, it receives
     * each table's rows after the statement.
     */
    public static synchronized DataSet runSql(Map<String, DataSet> tables, String sql, List<Object[]> params, Map<String, DataSet> after) {
        Map<String, String> real = new LinkedHashMap<>();
        try (Statement st = conn().createStatement()) {
            try {
                for (Map.Entry<String, DataSet> e : tables.entrySet()) {
                    DataSet ds = e.getValue();
                    String table = e.getKey().toUpperCase(Locale.ROOT);
                    real.put(e.getKey(), table);
                    StringBuilder ddl = new StringBuilder("CREATE TABLE " + table + " (");
                    String[] types = new String[ds.names.size()];
                    for (int i = 0; i < types.length; i++) {
                        types[i] = sqlType(ds.rows, i);
                        ddl.append(i == 0 ? "" : ", ").append(q(ds.names.get(i))).append(' ').append(types[i]);
                    }
                    st.execute(ddl.append(')').toString());
                    if (ds.names.isEmpty()) {
                        continue;
                    }
                    String ins = "INSERT INTO " + table + " VALUES (" + String.join(",", Collections.nCopies(types.length, "?")) + ")";
                    try (PreparedStatement ps = conn().prepareStatement(ins)) {
                        for (Object[] r : ds.rows) {
                            for (int i = 0; i < types.length; i++) {
                                ps.setObject(i + 1, sqlValue(r[i], types[i]));
                            }
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                DataSet result = null;
                try (PreparedStatement ps = conn().prepareStatement(sql)) {
                    for (Object[] p : params == null ? Collections.singletonList(new Object[0]) : params) {
                        for (int i = 0; i < p.length; i++) {
                            ps.setObject(i + 1, sqlValue(p[i], ""));
                        }
                        if (ps.execute()) {
                            result = read(ps.getResultSet(), true);
                        }
                    }
                }
                if (after != null) {
                    for (Map.Entry<String, String> e : real.entrySet()) {
                        try (ResultSet rs = st.executeQuery("SELECT * FROM " + e.getValue())) {
                            after.put(e.getKey(), read(rs, false));
                        }
                    }
                }
                return result;
            } finally {
                for (String table : real.values()) {
                    st.execute("DROP TABLE IF EXISTS " + table);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** A data set of the rows of a result set (labels as written in the SQL when {@code labels}). */
    private static DataSet read(ResultSet rs, boolean labels) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.add(labels ? md.getColumnLabel(i) : md.getColumnName(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rs.getObject(i + 1);
            }
            rows.add(r);
        }
        rs.close();
        return new DataSet(names, rows);
    }
}
