package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): queries by id lists (in slices) and distinct queries, through the host's QueryServiceHelper. */
public class ImcQueryServiceHelper {
    private static final int BATCH = 1000;

    public static DynamicObjectCollection queryListByIds(String entity, String fields, List<?> ids) { return queryListByIds(entity, fields, "id", ids); }

    public static DynamicObjectCollection queryListByIds(String entity, String fields, String idField, List<?> ids) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        CollectionBatchProcessor.processInBatches(ids, BATCH, part -> result.addAll(QueryServiceHelper.query(entity, fields, new QFilter(idField, "in", part).toArray())));
        return result;
    }

    public static DynamicObjectCollection queryDistinctCollection(String entity, String fields, String idField, List<?> ids) {
        return distinct(queryListByIds(entity, fields, idField, ids), fields);
    }

    public static DynamicObjectCollection queryDistinctCollection(String entity, String fields, QFilter filter) {
        return distinct(QueryServiceHelper.query(entity, fields, filter == null ? null : filter.toArray()), fields);
    }

    private static DynamicObjectCollection distinct(DynamicObjectCollection rows, String fields) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<List<Object>> seen = new HashSet<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : fields.split(",")) key.add(row.get(f.trim()));
            if (seen.add(key)) result.add(row);
        }
        return result;
    }
}
