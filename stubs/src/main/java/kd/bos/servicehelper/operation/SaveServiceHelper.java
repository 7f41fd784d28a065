package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemStore;

/**
 * Stand-in of the host platform (kd.bos): writes records to the in-memory store (new ones get ids; a
 * record already stored keeps the stored values of properties the given one lacks or was not loaded with).
 */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return save(Arrays.asList(dataEntities));
    }

    public static Object[] save(Collection<? extends DynamicObject> dataEntities) {
        Object[] ids = new Object[dataEntities.size()];
        int i = 0;
        for (DynamicObject o : dataEntities) {
            ids[i++] = MemStore.save(o).getPkValue();
        }
        return ids;
    }

    public static Object save(DynamicObject dataEntity) {
        return MemStore.save(dataEntity).getPkValue();
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(Collection<? extends DynamicObject> dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(dataEntity);
    }
}
