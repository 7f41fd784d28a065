package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): saving records in batches through the host's SaveServiceHelper. */
public class ImcSaveServiceHelper {
    private static final int BATCH = 1000;

    public static Object[] save(DynamicObject obj) { return SaveServiceHelper.save(new DynamicObject[]{obj}); }

    public static Object[] save(DynamicObject[] objs) { return objs == null || objs.length == 0 ? new Object[0] : SaveServiceHelper.save(objs); }

    public static Object[] save(List<DynamicObject> objs) { return save(objs == null ? null : objs.toArray(new DynamicObject[0])); }

    /** Saves in slices of at most 1000 records. */
    public static Object[] batchSave(DynamicObject[] objs) {
        if (objs == null) return new Object[0];
        Object[] result = new Object[objs.length];
        for (int i = 0; i < objs.length; i += BATCH) {
            DynamicObject[] part = java.util.Arrays.copyOfRange(objs, i, Math.min(objs.length, i + BATCH));
            System.arraycopy(SaveServiceHelper.save(part), 0, result, i, part.length);
        }
        return result;
    }

    public static Object[] batchSave(List<DynamicObject> objs) { return batchSave(objs == null ? null : objs.toArray(new DynamicObject[0])); }

    public static void update(DynamicObject obj) { SaveServiceHelper.update(new DynamicObject[]{obj}); }

    public static void update(DynamicObject[] objs) { if (objs != null && objs.length > 0) SaveServiceHelper.update(objs); }

    public static void update(List<DynamicObject> objs) { if (objs != null) update(objs.toArray(new DynamicObject[0])); }
}
