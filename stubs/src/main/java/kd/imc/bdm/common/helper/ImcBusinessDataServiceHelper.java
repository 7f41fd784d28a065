package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): loading records by value lists in slices, through the host's BusinessDataServiceHelper. */
public class ImcBusinessDataServiceHelper {
    private static final int BATCH = 1000;

    public static DynamicObject[] batchLoad(String entity, String fields, String field, List<?> values) {
        List<DynamicObject> result = new ArrayList<>();
        CollectionBatchProcessor.processInBatches(values, BATCH,
                part -> result.addAll(java.util.Arrays.asList(BusinessDataServiceHelper.load(entity, fields, new QFilter(field, "in", part).toArray()))));
        return result.toArray(new DynamicObject[0]);
    }
}
