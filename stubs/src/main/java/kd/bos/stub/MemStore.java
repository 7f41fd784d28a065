package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * Stand-in of the host platform (kd.bos): the one in-memory store of the process, entity name -> id ->
 * record, with ids from one sequence. Records are copied in on save and out on load; a reference to a
 * stored record is kept as a {@link Ref} and loaded afresh when read. Also the value conversions and
 * path walking that the data helpers share.
 */
public final class MemStore {
    /**
     * Records are kept only in this process's memory, not in a database as on the host, so they
     * last only until clear or until the process ends.
     */
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Set<DynamicObject> STORED = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
    private static final AtomicLong SEQ = new AtomicLong(100_000_000_000_000_000L); // long ids, as the host's
    /**
     * A transaction here is only an undo journal per thread, not a database transaction: other
     * threads see its changes before it ends, and a rollback only puts back stored records.
     */
    private static final ThreadLocal<Deque<List<Object[]>>> TXS = ThreadLocal.withInitial(ArrayDeque::new);

    private MemStore() {
    }

    /** A reference to a stored record, loaded when read. */
    public static final class Ref {
        public final String entity;
        public final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }

        public DynamicObject load() {
            return loadOrKey(entity, id);
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number || id instanceof String && ((String) id).trim().matches("-?\\d{1,18}")) {
            return toLong(id);
        }
        return id;
    }

    /** The stored records of an entity (live; do not change them). */
    public static List<DynamicObject> records(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    public static boolean isStored(DynamicObject o) {
        return STORED.contains(o);
    }

    public static boolean exists(String entity, Object id) {
        return id != null && table(entity).containsKey(key(id));
    }

    /** A fresh copy of a stored record, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject o = id == null ? null : table(entity).get(key(id));
        return o == null ? null : copy(o, false);
    }

    /** A copy of a stored record or, when none is stored, a record that holds only the id. */
    public static DynamicObject loadOrKey(String entity, Object id) {
        DynamicObject o = load(entity, id);
        if (o == null && id != null) {
            o = new DynamicObject(entity);
            o.set("id", id);
        }
        return o;
    }

    /** Stores a copy of the record (a new id and entry row ids/seq where missing). */
    public static DynamicObject save(DynamicObject o) {
        prepare(o);
        DynamicObject stored = copy(o, true);
        String entity = o.getDataEntityType().getName();
        Object pk = key(o.getPkValue());
        Map<Object, DynamicObject> t = table(entity);
        DynamicObject before = t.get(pk);
        if (before != null) {
            java.util.Set<String> selected = kd.bos.servicehelper.BusinessDataServiceHelper.selectedFields(o);
            before.values().forEach((k, v) -> {
                if (!stored.values().containsKey(k) || selected != null && !selected.contains(k)) {
                    stored.values().put(k, v);
                }
            });
        }
        stored.values().keySet().removeIf(k -> k.indexOf('.') > 0);
        DynamicObject old = t.put(pk, stored);
        journal(entity, pk, old);
        unmark(old);
        mark(stored);
        return o;
    }

    private static void prepare(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        if (isBlankId(o.values().get("id"))) {
            o.set("id", nextId());
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isBlankId(row.values().get("seq"))) {
                        row.set("seq", seq);
                    }
                    seq++;
                    prepare(row);
                }
            }
        }
    }

    private static boolean isBlankId(Object id) {
        return id == null || id instanceof Number && ((Number) id).longValue() == 0 || "".equals(id) || "0".equals(id);
    }

    public static boolean delete(String entity, Object id) {
        DynamicObject old = id == null ? null : table(entity).remove(key(id));
        if (old != null) {
            journal(entity, key(id), old);
        }
        unmark(old);
        return old != null;
    }

    /** Starts a transaction of this thread: the changes until {@link #end} can be undone. */
    public static List<Object[]> begin() {
        List<Object[]> journal = new ArrayList<>();
        TXS.get().push(journal);
        return journal;
    }

    /** Ends a transaction begun by {@link #begin}, undoing its changes when {@code rollback}. */
    public static void end(List<Object[]> journal, boolean rollback) {
        TXS.get().removeIf(j -> j == journal);
        for (int i = rollback ? journal.size() - 1 : -1; i >= 0; i--) {
            Object[] e = journal.get(i);
            Map<Object, DynamicObject> t = table((String) e[0]);
            DynamicObject now = e[2] == null ? t.remove(e[1]) : t.put(e[1], (DynamicObject) e[2]);
            unmark(now);
            if (e[2] != null) {
                mark((DynamicObject) e[2]);
            }
        }
        journal.clear();
    }

    private static void journal(String entity, Object key, DynamicObject old) {
        Deque<List<Object[]>> d = TXS.get();
        if (!d.isEmpty()) {
            d.peek().add(new Object[] {entity, key, old});
        }
    }

    /** Empties the store and starts the host afresh (default context, no denied permission). */
    public static void clear() {
        DATA.clear();
        STORED.clear();
        // a fresh host: the default user and org again, every permission granted
        kd.bos.context.RequestContext.set(new kd.bos.context.RequestContext());
        kd.bos.servicehelper.permission.PermissionServiceHelper.clearDenied();
    }

    private static void mark(DynamicObject o) {
        walk(o, true);
    }

    private static void unmark(DynamicObject o) {
        if (o != null) {
            walk(o, false);
        }
    }

    private static void walk(DynamicObject o, boolean add) {
        if (add) {
            STORED.add(o);
        } else {
            STORED.remove(o);
        }
        for (Object v : o.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walk(row, add);
                }
            }
        }
    }

    /** A deep copy; {@code toStore}: references to stored records become {@link Ref}s. */
    public static DynamicObject copy(DynamicObject src, boolean toStore) {
        DynamicObject d = new DynamicObject(src.getDynamicObjectType());
        d.getDataEntityState().setFromDatabase(toStore || src.getDataEntityState().getFromDatabase() || isStored(src));
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                DynamicObjectCollection n = c instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                        ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(c.getDynamicObjectType(), d)
                        : new DynamicObjectCollection(c.getDynamicObjectType(), d);
                for (DynamicObject row : c) {
                    DynamicObject r = copy(row, toStore);
                    r.setParent(d);
                    n.add(r);
                }
                v = n;
            } else if (v instanceof DynamicObject) {
                DynamicObject r = (DynamicObject) v;
                String entity = r.getDynamicObjectType().getName();
                v = toStore && r.getDynamicObjectType().getParent() == null && exists(entity, r.getPkValue())
                        ? new Ref(entity, r.getPkValue()) : copy(r, toStore);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            d.values().put(e.getKey(), v);
        }
        return d;
    }

    // ---- walking paths -------------------------------------------------------------------------

    /**
     * Every value that {@code path} reaches from {@code o}: references (records, {@link Ref}s or ids)
     * are followed, entries give one value per row unless {@code bound} names the row for that entry
     * (key: the path up to the entry). A reached reference is given as its id.
     */
    public static List<Object> values(DynamicObject o, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walkPath(o, path, "", bound, out);
        return out;
    }

    private static void walkPath(DynamicObject o, String path, String prefix, Map<String, DynamicObject> bound, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        Map<String, Object> vals = o.values();
        String head = path;
        String rest = null;
        if (!vals.containsKey(path)) {
            int dot = path.indexOf('.');
            if (dot > 0) {
                head = path.substring(0, dot);
                rest = path.substring(dot + 1);
            }
        }
        Object v = vals.get(head);
        String here = prefix.isEmpty() ? head : prefix + "." + head;
        if (v instanceof DynamicObjectCollection) {
            if (rest == null && v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.get("fbasedataid_id"));
                }
                return;
            }
            if (rest == null) {
                out.add(v);
                return;
            }
            DynamicObject b = bound == null ? null : bound.get(here);
            if (b != null) {
                walkPath(b, rest, here, bound, out);
            } else if (bound != null && bound.containsKey(here) || ((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walkPath(row, rest, here, bound, out);
                }
            }
            return;
        }
        if (rest == null) {
            out.add(v instanceof Ref ? ((Ref) v).id : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        if (v == null) {
            out.add(null);
            return;
        }
        Object id = v instanceof Ref ? ((Ref) v).id : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if ("id".equals(rest)) {
            out.add(id);
            return;
        }
        DynamicObject r;
        if (v instanceof DynamicObject) {
            r = (DynamicObject) v;
        } else if (v instanceof Ref) {
            r = load(((Ref) v).entity, id);
        } else {
            DynamicProperty p = o.getDynamicObjectType().getProperty(head);
            r = p instanceof BasedataProp ? load(((BasedataProp) p).getBaseEntityId(), id) : null;
        }
        walkPath(r, rest, here, bound, out);
    }

    /** The entry paths (outermost first) that {@code path} passes through in {@code o}. */
    public static List<String> entryPaths(DynamicObject o, String path) {
        List<String> out = new ArrayList<>();
        String prefix = "";
        DynamicObject cur = o;
        String p = path;
        while (cur != null && p.indexOf('.') > 0 && !cur.values().containsKey(p)) {
            String head = p.substring(0, p.indexOf('.'));
            p = p.substring(head.length() + 1);
            prefix = prefix.isEmpty() ? head : prefix + "." + head;
            Object v = cur.values().get(head);
            if (v instanceof DynamicObjectCollection) {
                out.add(prefix);
                DynamicObjectCollection c = (DynamicObjectCollection) v;
                cur = c.isEmpty() ? null : c.get(0);
            } else {
                break;
            }
        }
        return out;
    }

    // ---- conversions ---------------------------------------------------------------------------

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof DynamicObject || v instanceof Ref) {
            return toLong(v instanceof Ref ? ((Ref) v).id : ((DynamicObject) v).getPkValue());
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v == null ? "" : toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy/MM/dd"}) {
            if (s.length() == f.length()) {
                try {
                    SimpleDateFormat fmt = new SimpleDateFormat(f);
                    fmt.setLenient(false);
                    return fmt.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /**
     * Compares a stored value with a given one as the database would: numbers by value, dates by time,
     * references by id, text as text; an unset value counts as the empty value of the other's kind.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            Object empty = other instanceof Number ? BigDecimal.ZERO : other instanceof Boolean ? Boolean.FALSE
                    : other instanceof String ? "" : null;
            if (empty == null) {
                return a == null ? -1 : 1;
            }
            return a == null ? compare(empty, b) : compare(a, empty);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v instanceof Character ? v.toString() : v;
    }

    /** The items of a collection (any iterable), array or single value. */
    public static List<Object> items(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Iterable) {
            ((Iterable<?>) v).forEach(out::add);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                out.add(java.lang.reflect.Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    /** The type used for rows that a query builds. */
    public static DynamicObjectType rowType(String entity) {
        return new DynamicObjectType(entity);
    }
}
