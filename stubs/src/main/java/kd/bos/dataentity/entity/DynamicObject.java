package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): a schemaless record typed by its entity name. Values are kept
 * by property name; a dotted name walks references and entries (the first row); the primary key is
 * {@code id}. A reference may be held as a record or as its id. A text field that the registry names for
 * the type ({@code text.<type>}) reads "" when unset or null, as on the host.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(String entityName) {
        this(DynamicObjectType.of(entityName));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** The raw values by property name (a stored reference may appear as a {@link MemStore.Ref}). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /**
     * An unknown name reads as null here, or "" for a registered text field. The host's
     * DynamicObject throws for a property that its type does not declare.
     */
    public Object get(String name) {
        if (values.get(name) == null && type.isText(name)) {
            return "";
        }
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof MemStore.Ref) {
                v = ((MemStore.Ref) v).load();
                if (!MemStore.isStored(this)) {
                    values.put(name, v);
                }
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            Object ref = name.endsWith("_id") ? get(name.substring(0, name.length() - 3)) : null;
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object v = get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) v;
            return c.isEmpty() ? null : c.get(0).get(rest);
        }
        if (v != null && !(v instanceof DynamicObject)) {
            if ("id".equals(rest)) {
                return v;
            }
            v = reference(head, v);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
    }

    /** The record an id refers to, when the property's base entity is known. */
    private DynamicObject reference(String name, Object id) {
        DynamicProperty p = type.getProperty(name);
        return p instanceof BasedataProp ? MemStore.loadOrKey(((BasedataProp) p).getBaseEntityId(), id) : null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
                return;
            }
        }
        if (value instanceof String && values.get(name) instanceof BigDecimal) { // a decimal field keeps its type
            String text = ((String) value).trim();
            value = text.isEmpty() ? BigDecimal.ZERO : text.matches("[-+]?\\d*\\.?\\d+") ? new BigDecimal(text) : value;
        }
        // Setting a name the type lacks adds it to the type here. The host's DynamicObject takes
        // only the properties its entity declares.
        type.declare(name, value);
        values.put(name, value);
    }

    public String getString(String name) {
        return MemStore.toStr(get(name));
    }

    public long getLong(String name) {
        return MemStore.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) MemStore.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return MemStore.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return MemStore.toBool(get(name));
    }

    public Date getDate(String name) {
        return MemStore.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return reference(name, v);
        }
        Object holder = get(name.substring(0, dot));
        return holder instanceof DynamicObject ? ((DynamicObject) holder).getDynamicObject(name.substring(dot + 1)) : null;
    }

    /** The entry {@code name}; an empty one is created on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = name.lastIndexOf('.');
        if (v == null && dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            return getDynamicObject(name.substring(0, dot)).getDynamicObjectCollection(name.substring(dot + 1));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type.getEntryType(name), this);
        values.put(name, c);
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
