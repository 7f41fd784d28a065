package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): deleting records whose field is in a value list, in slices, through the host's DeleteServiceHelper. */
public class ImcDeleteServiceHelper {
    private static final int BATCH = 1000;

    public static int batchDelete(String entity, String field, Collection<?> values) { return values == null ? 0 : batchDelete(entity, field, values.toArray()); }

    public static int batchDelete(String entity, String field, Object[] values) {
        int n = 0;
        if (values == null) return 0;
        for (int i = 0; i < values.length; i += BATCH) {
            n += DeleteServiceHelper.delete(entity, new QFilter(field, "in", Arrays.asList(Arrays.copyOfRange(values, i, Math.min(values.length, i + BATCH)))).toArray());
        }
        return n;
    }
}
