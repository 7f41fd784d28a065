package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): a filter {@code property cp value}, joined left to right with
 * further filters by {@link #and}/{@link #or} (which change this filter and return it). Evaluated on
 * records of the in-memory store; a dotted property walks references and entries (any row matches,
 * unless the query has bound the entry row).
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public String toSerializedString() {
        return toString();
    }

    /** Whether a record passes this filter. */
    public boolean test(DynamicObject o) {
        return test(o, null);
    }

    /** Whether a record passes; {@code bound} fixes the entry rows of a flattened query row. */
    public boolean test(DynamicObject o, Map<String, DynamicObject> bound) {
        boolean r = self(o, bound);
        for (Object[] n : nests) {
            boolean and = "and".equals(n[0]);
            if (and && r || !and && !r) {
                r = ((QFilter) n[1]).test(o, bound);
            }
        }
        return r;
    }

    /** Whether a record passes every filter (null filters are skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean self(DynamicObject o, Map<String, DynamicObject> bound) {
        if (property == null || "1".equals(property) && "=".equals(cp)) {
            return property == null || MemStore.compare("1", value) == 0;
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : MemStore.values(o, property, bound)) {
            if (match(v)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return MemStore.compare(v, value) == 0;
            case ">":
                return v != null && MemStore.compare(v, value) > 0;
            case ">=":
                return v != null && MemStore.compare(v, value) >= 0;
            case "<":
                return MemStore.compare(v, value) < 0;
            case "<=":
                return MemStore.compare(v, value) <= 0;
            case "in":
            case "not in":
                for (Object item : MemStore.items(value)) {
                    if (MemStore.compare(v, item) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return v != null && like(MemStore.toStr(v), String.valueOf(value));
            case "ftlike":
                return v != null && MemStore.toStr(v).contains(String.valueOf(value).trim());
            case "is null":
            case "is not null":
                return v == null || v instanceof String && ((String) v).trim().isEmpty();
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The filter as an SQL condition (as data sets filter with it). */
    @Override
    public String toString() {
        String self;
        List<Object> items = MemStore.items(value);
        if (cp.contains("null")) {
            self = property + " " + cp;
        } else if (cp.endsWith("in")) {
            StringBuilder list = new StringBuilder();
            for (Object o : items) {
                list.append(list.length() == 0 ? "" : ", ").append(literal(o));
            }
            self = items.isEmpty() ? (cp.startsWith("not") ? "1 = 1" : "1 = 0") : property + " " + cp + " (" + list + ")";
        } else if ("ftlike".equals(cp)) {
            self = property + " like " + literal("%" + value + "%");
        } else {
            self = property + " " + cp + " " + literal(value);
        }
        for (Object[] n : nests) {
            self = "(" + self + ") " + ((String) n[0]).toUpperCase() + " (" + n[1] + ")";
        }
        return self;
    }

    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return MemStore.toDecimal(v).toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        return "'" + MemStore.toStr(v instanceof Enum ? ((Enum<?>) v).name() : v).replace("'", "''") + "'";
    }
}
