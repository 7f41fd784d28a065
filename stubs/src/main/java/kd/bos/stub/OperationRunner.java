package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the host platform: runs an operation (op key) of an entity on some data entities, as
 * the host does. It creates the plug-ins registered under {@code op.<entity>.<opKey>} and the
 * validators under {@code validator.<entity>.<opKey>}, then: onPreparePropertys, onAddValidators,
 * each validator (a data entity with an error is left out of the rest; later validators do not see
 * it), beforeExecuteOperationTransaction (may cancel, may change the valid entities),
 * beginOperationTransaction (may cancel, may change the entities), the operation's own effect,
 * afterExecuteOperationTransaction.
 * <p>
 * The own effect comes from the op type: {@code optype.<entity>.<opKey>} in the registry, else the op
 * key: save (store them), delete, submit / audit / unsubmit / unaudit (billstatus B / C / A / A, then
 * store), update (store them as the plug-ins left them); any other type has no own effect. An
 * exception of a plug-in fails the operation with its message; what the transaction (beginOperationTransaction
 * and the own effect) changed in the store is then rolled back.
 */
public final class OperationRunner {
    private OperationRunner() {
    }

    /** Runs the operation on data entities, or on the ids of stored ones. */
    public static OperationResult run(String opKey, String entity, Object[] idsOrObjects, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        List<DynamicObject> objs = load(entity, idsOrObjects == null ? new Object[0] : idsOrObjects, result);
        result.setBillCount(idsOrObjects == null ? 0 : idsOrObjects.length);
        objs.forEach(o -> result.getBillNos().put(o.getPkValue(), o.getString("billno")));
        String name = entity + "." + opKey;
        try {
            List<AbstractOperationServicePlugIn> plugins = Registry.create("op", name);
            plugins.forEach(p -> p.initialize(opt, result));
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            List<AbstractValidator> validators = Registry.create("validator", name);
            validators.forEach(v -> v.prepare(opKey, null));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, objs.toArray(new DynamicObject[0]));
            plugins.forEach(p -> p.onAddValidators(add));

            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < objs.size(); i++) {
                valid.add(new ExtendedDataEntity(objs.get(i), i));
            }
            for (AbstractValidator v : validators) {
                if (valid.isEmpty()) {
                    break; // as on the host, a validator is not run when no data entity is left
                }
                v.prepare(opKey, valid.toArray(new ExtendedDataEntity[0]));
                v.validate();
                Set<Integer> failed = v.getValidateResult().getAllErrorInfo().stream()
                        .filter(err -> err.getLevel() != ErrorLevel.Warning)
                        .map(ValidationErrorInfo::getDataEntityIndex).collect(Collectors.toCollection(HashSet::new));
                result.getValidateResult().addValidateError(v.getValidateResult());
                valid.removeIf(x -> failed.contains(x.getDataEntityIndex()));
            }
            if (valid.isEmpty() && !objs.isEmpty()) {
                return finish(result, false);
            }

            BeforeOperationArgs before = new BeforeOperationArgs(valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setMessage(before.getCancelMessage());
                    return finish(result, false);
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, before.getDataEntities());
            // The rollback undoes only changes to the in-memory store recorded in this thread's
            // journal; no database transaction is opened, unlike on the host.
            List<Object[]> tx = MemStore.begin();
            boolean committed = false;
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                    if (begin.isCancelOperation()) {
                        return finish(result, false);
                    }
                }
                effect(Registry.get("optype", name).stream().findFirst().orElse(opKey), entity, begin.getDataEntities());
                committed = true;
            } finally {
                MemStore.end(tx, !committed);
            }
            DynamicObject[] done = begin.getDataEntities();
            Arrays.stream(done).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
            AfterOperationArgs after = new AfterOperationArgs(done);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            return finish(result, true);
        } catch (RuntimeException e) {
            if (!(e instanceof kd.bos.exception.KDException)) {
                e.printStackTrace();
            }
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return finish(result, false);
        }
    }

    private static List<DynamicObject> load(String entity, Object[] idsOrObjects, OperationResult result) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object o : idsOrObjects) {
            DynamicObject obj = o instanceof DynamicObject ? (DynamicObject) o : BusinessDataServiceHelper.loadSingle(o, entity);
            if (obj == null) {
                result.addErrorInfo(new ValidationErrorInfo("", o, -1, 0, null, null,
                        "数据不存在或已被删除：" + entity + " " + o, ErrorLevel.Error));
            } else {
                objs.add(obj);
            }
        }
        return objs;
    }

    private static void effect(String type, String entity, DynamicObject[] objs) {
        if (objs.length == 0) {
            return;
        }
        String status = null;
        switch (type) {
            case "delete":
                DeleteServiceHelper.delete(entity, Arrays.stream(objs).map(DynamicObject::getPkValue).toArray());
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "save":
            case "update":
                break;
            default:
                return;
        }
        for (DynamicObject obj : objs) {
            if (status != null) {
                obj.set("billstatus", status);
            }
        }
        SaveServiceHelper.save(objs);
    }

    /** Marks the end; a failed operation without a message gets its errors' messages. */
    private static OperationResult finish(OperationResult result, boolean ran) {
        if (!ran) {
            result.setSuccess(false);
        }
        if (!result.isSuccess() && result.getMessage() == null) {
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n")));
        }
        return result;
    }
}
