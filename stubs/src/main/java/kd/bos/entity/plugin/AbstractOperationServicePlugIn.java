package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Stand-in of the host platform (kd.bos): an operation plug-in. The host (kd.bos.stub.OperationRunner)
 * calls its events in this order: onPreparePropertys, onAddValidators, (validation),
 * beforeExecuteOperationTransaction, beginOperationTransaction, (the operation's own effect),
 * afterExecuteOperationTransaction.
 */
public class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    protected OperateOption operateOption;

    /** Called by the host before the first event. */
    public void initialize(OperateOption option, OperationResult result) {
        this.operateOption = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
