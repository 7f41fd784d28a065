package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.stub.Registry;

/**
 * Stand-in of the host platform (kd.bos): the type of a schemaless record. A property is known once a
 * value of it was set on a record of the type (text, base-data reference, entry) or when the registry
 * names it: {@code ref.<type>.<field>=<base entity>}, {@code text.<type>=<text fields>},
 * {@code len.<type>.<field>=<max length>}, where an entry's type is written {@code <entity>.<entry>}.
 */
public class DynamicObjectType implements IDataEntityType {
    private static final Map<String, DynamicObjectType> MAIN = new ConcurrentHashMap<>();
    private final String name;
    private final DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final List<String> texts;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    protected DynamicObjectType(String name, DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
        String path = getPath() + ".";
        for (String key : Registry.names("ref")) {
            if (key.startsWith(path) && key.indexOf('.', path.length()) < 0) {
                add(new BasedataProp(key.substring(path.length()), Registry.get("ref", key).get(0)));
            }
        }
        texts = Registry.get("text", getPath());
        for (String field : texts) {
            declare(field, "");
        }
    }

    /** Whether the registry names {@code name} a text field of this type ({@code text.<type>}). */
    public boolean isText(String name) {
        return texts.contains(name);
    }

    /** The one shared type of a main entity. */
    public static DynamicObjectType of(String entityName) {
        return MAIN.computeIfAbsent(entityName, MainEntityType::new);
    }

    @Override
    public String getName() {
        return name;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    /** Entity name, or {@code <entity>.<entry>} for an entry's type. */
    public String getPath() {
        return parent == null ? name : parent.getPath() + "." + name;
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public synchronized DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The type of the rows of entry {@code name}, declared on first use. */
    public synchronized DynamicObjectType getEntryType(String name) {
        IDataEntityProperty p = properties.get(name);
        if (!(p instanceof EntryProp)) {
            EntryProp e = new EntryProp(name, new DynamicObjectType(name, this));
            replace(p, e);
            return e.getDynamicCollectionItemPropertyType();
        }
        return ((EntryProp) p).getDynamicCollectionItemPropertyType();
    }

    /** Declares property {@code name} from a value set on a record of this type. */
    public synchronized void declare(String name, Object value) {
        IDataEntityProperty p = properties.get(name);
        if (p != null && p.getClass() != DynamicProperty.class || name.contains(".")) {
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            DynamicObjectType t = c.isEmpty() ? new DynamicObjectType(name, this) : c.get(0).getDynamicObjectType();
            replace(p, new EntryProp(name, t));
        } else if (value instanceof DynamicObject) {
            replace(p, new BasedataProp(name, ((DynamicObject) value).getDynamicObjectType().getName()));
        } else if (value instanceof String) {
            List<String> len = Registry.get("len", getPath() + "." + name);
            replace(p, new TextProp(name, len.isEmpty() ? 255 : Integer.parseInt(len.get(0))));
        } else if (p == null) {
            add(new DynamicProperty(name));
        }
    }

    private void replace(IDataEntityProperty old, DynamicProperty p) {
        int i = properties.indexOf(old);
        if (old != null && i >= 0) {
            p.setParent(this);
            properties.set(i, p);
        } else {
            add(p);
        }
    }

    private void add(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
    }

    @Override
    public String toString() {
        return getPath();
    }
}
