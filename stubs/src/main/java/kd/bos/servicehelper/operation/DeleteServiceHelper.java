package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): removes records from the in-memory store. */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the matching records; the number deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : MemStore.records(entityName)) {
            if (QFilter.testAll(filters, o, null) && MemStore.delete(entityName, o.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks == null ? new Object[0] : pks) {
            if (MemStore.delete(type.getName(), pk)) {
                n++;
            }
        }
        return n;
    }

    public static int delete(String entityName, Object[] pks) {
        return delete(DynamicObjectType.of(entityName), pks);
    }
}
