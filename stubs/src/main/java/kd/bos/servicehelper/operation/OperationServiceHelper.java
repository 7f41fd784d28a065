package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.OperationRunner;

/** Stand-in of the host platform (kd.bos): runs an entity's operation (see kd.bos.stub.OperationRunner). */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /** Runs {@code opKey} of {@code entity} on data entities (DynamicObject[]) or on stored ids; option may be null. */
    public static OperationResult executeOperate(String opKey, String entity, Object[] idsOrObjects, OperateOption option) {
        return OperationRunner.run(opKey, entity, idsOrObjects, option);
    }
}
