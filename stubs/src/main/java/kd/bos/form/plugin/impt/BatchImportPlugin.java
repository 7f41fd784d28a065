package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemStore;

/** Stand-in of the host platform (kd.bos): base of import plug-ins: imports the bills in batches (beforeSave, then save into the store by the "save" operation). */
public abstract class BatchImportPlugin {
    /** The host's batch size: bills saved per save call. */
    private static final int BATCH_SIZE = 1000;
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** Imports the bills: per batch, beforeSave then save; the results of every batch. */
    public List<ApiResult> importData(List<ImportBillData> bills, ImportLogger logger) {
        List<ApiResult> results = new ArrayList<>();
        for (int i = 0; i < bills.size(); i += getBatchImportSize()) {
            List<ImportBillData> batch = new ArrayList<>(bills.subList(i, Math.min(bills.size(), i + getBatchImportSize())));
            beforeSave(batch, logger);
            results.add(save(batch, logger));
        }
        return results;
    }

    protected int getBatchImportSize() {
        return BATCH_SIZE;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        billdatas.removeIf(b -> b.getData() == null || b.getData().isEmpty());
    }

    /**
     * Saves the bills through the entity's "save" operation; the result holds the saved ids. Each bill not saved is
     * a failed row, logged with its own validation errors (or the operation's message when it has none).
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<DynamicObject> objects = new ArrayList<>();
        for (ImportBillData d : rowdatas) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ctx.getBillFormId());
            fill(o, d.getData());
            objects.add(o);
        }
        ApiResult r = new ApiResult();
        OperationResult op = objects.isEmpty() ? null
                : OperationServiceHelper.executeOperate("save", ctx.getBillFormId(), objects.toArray(), OperateOption.create());
        r.setSuccess(op == null || op.isSuccess());
        r.setMessage(op == null ? null : op.getMessage());
        r.setData(op == null ? new ArrayList<>() : op.getSuccessPkIds());
        for (int i = 0; op != null && i < rowdatas.size(); i++) {
            if (!op.getSuccessPkIds().contains(objects.get(i).getPkValue())) {
                int row = i;
                String errors = op.getValidateResult().getValidateErrors().stream().flatMap(v -> v.getAllErrorInfo().stream())
                        .filter(e -> e.getDataEntityIndex() == row).map(ValidationErrorInfo::getMessage).collect(Collectors.joining("\n"));
                logger.log(rowdatas.get(i).getStartIndex(), errors.isEmpty() ? String.valueOf(op.getMessage()) : errors).fail();
            }
        }
        return r;
    }

    /** Copies the flat data into the record: "field.id"/"field.number" pick base data, arrays become entry rows. */
    private static void fill(DynamicObject o, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            int dot = key.lastIndexOf('.');
            DynamicProperty p = dot < 0 ? null : o.getDynamicObjectType().getProperty(key.substring(0, dot));
            if (v instanceof JSONArray) {
                for (Object row : (JSONArray) v) {
                    fill(o.getDynamicObjectCollection(key).addNew(), (JSONObject) row);
                }
            } else if (p instanceof BasedataProp && v != null && key.endsWith(".id")) {
                o.set(p.getName(), MemStore.loadOrKey(((BasedataProp) p).getBaseEntityId(), v));
            } else if (p instanceof BasedataProp && v != null && key.endsWith(".number")) {
                o.set(p.getName(), BusinessDataServiceHelper.loadSingle(((BasedataProp) p).getBaseEntityId(),
                        new QFilter[] {new QFilter("number", "=", v)}));
            } else if (dot > 0 && key.endsWith(".id")) {
                o.set(key.substring(0, dot), v);
            } else {
                o.set(key, v);
            }
        }
    }
}
