package kd.bos.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in of the host platform (kd.bos): the model of a form over one record of the form's entity. A field
 * given with a row index is looked up in the entry whose rows have it (a new field: the entry a row was last
 * added to); setting a value tells the plug-ins (propertyChanged) unless the model is between beginInit and
 * endInit.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private int init;
    private boolean changed;
    private final Map<String, Integer> current = new HashMap<>();
    private String last;

    public DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** Replaces the record shown (for example by a new one). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        changed = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored here, as the record always holds its entry rows.
        return data;
    }

    /**
     * The entry whose rows have field {@code key}; else, when {@code any}, the entry a row was last added to
     * (or the first non-empty one); null for a field of the record itself.
     */
    private String entryOf(String key, boolean any) {
        String fallback = any && last != null && !getEntryEntity(last).isEmpty() ? last : null;
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                if (((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                    return p.getName();
                }
                if (any && fallback == null && !getEntryEntity(p.getName()).isEmpty()) {
                    fallback = p.getName();
                }
            }
        }
        return fallback;
    }

    private DynamicObject target(String key, int rowIndex) {
        String entry = rowIndex < 0 ? null : entryOf(key, true);
        return entry == null ? data : getEntryEntity(entry).get(rowIndex);
    }

    /** A field of an entry is read on the entry's current row: the one last added or set, else the first. */
    @Override
    public Object getValue(String key) {
        String entry = data.containsProperty(key) ? null : entryOf(key, false);
        return entry == null ? data.get(key) : getValue(key, current.getOrDefault(entry, 0));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = rowIndex < 0 ? null : entryOf(key, true);
        if (entry != null && rowIndex >= getEntryRowCount(entry)) {
            return null; // no such row: no value, as on the host
        }
        return target(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = data.containsProperty(key) ? null : entryOf(key, false);
        setValue(key, value, entry == null || getEntryRowCount(entry) == 0 ? -1 : current.getOrDefault(entry, 0));
    }

    /** Sets the field (an id given for a base-data field is turned into that record) and tells the plug-ins. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = target(key, rowIndex);
        DynamicObjectType type = row.getDynamicObjectType();
        DynamicProperty prop = type.getProperty(key);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            boolean empty = "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L;
            value = empty ? null : MemStore.loadOrKey(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (value instanceof Object[]) { // ids given for a multi-select base-data field
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(null, row);
            for (Object id : (Object[]) value) {
                DynamicObject r = rows.addNew();
                r.set("fbasedataid_id", id);
                r.set("fbasedataid", prop instanceof BasedataProp ? MemStore.loadOrKey(((BasedataProp) prop).getBaseEntityId(), id) : null);
            }
            value = rows;
        }
        if (row != data) {
            current.put(entryOf(key, true), rowIndex);
        }
        Object old = row.get(key);
        if (value == null && old instanceof java.math.BigDecimal) {
            value = java.math.BigDecimal.ZERO; // a decimal field is cleared to 0, as on the host
        }
        row.set(key, value);
        if (Objects.equals(old, value)) {
            return;
        }
        changed = true;
        if (init == 0) {
            ChangeData change = new ChangeData(row, Math.max(rowIndex, 0), old, value);
            PropertyChangedArgs args = new PropertyChangedArgs(prop != null ? prop : new DynamicProperty(key),
                    new ChangeData[] {change});
            view.fire(p -> p.propertyChanged(args));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** Appends {@code count} new rows (numbered by {@code seq}) and tells the plug-ins (afterAddRow). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            // Only seq is set on a new row; the platform also fills in the fields' default values.
            rows.addNew().set("seq", rows.size());
            indexes[i] = rows.size() - 1;
        }
        last = entryKey;
        current.put(entryKey, rows.size() - 1);
        changed = true;
        // The args carry no entry or row data here, unlike the platform's, which name the entry
        // and the added rows; one event is fired for the whole batch.
        AfterAddRowEventArgs args = new AfterAddRowEventArgs();
        view.fire(AbstractFormPlugin.class, p -> p.afterAddRow(args));
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        // No delete-row events reach the plug-ins here, unlike the platform's beforeDeleteRow and
        // afterDeleteRow.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
