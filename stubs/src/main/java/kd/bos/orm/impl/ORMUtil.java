package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): turns data set rows into records. */
public final class ORMUtil {
    private ORMUtil() {
    }

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        DynamicObjectType type = MemStore.rowType(entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject o = new DynamicObject(type);
            for (String name : ds.getFieldNames()) {
                o.set(name, r.get(name));
            }
            out.add(o);
        }
        return out;
    }
}
