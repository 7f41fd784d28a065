/*
 * Fields are looked up by exact name first, then through DataSet.find, and an unknown name throws
 * IllegalArgumentException; the typed getters convert through MemStore, and getInteger narrows the
 * long it gets with a plain cast.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): one row of a {@link DataSet}; names match ignoring case. */
public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    private int index(String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            i = names.indexOf(DataSet.find(names, name));
        }
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + names);
        }
        return i;
    }

    public Object get(String name) {
        return values[index(name)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String name) {
        return MemStore.toStr(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return MemStore.toDecimal(get(name));
    }

    public Long getLong(String name) {
        return MemStore.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return (int) MemStore.toLong(get(name));
    }

    public Boolean getBoolean(String name) {
        return MemStore.toBool(get(name));
    }

    public Date getDate(String name) {
        return MemStore.toDate(get(name));
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
