/*
 * Red-flushes negative invoicing applications by running the "red" operation on their match bills.
 * Before the transaction, the whole batch is cancelled if any bill is in an asynchronous
 * processing status. Inside the transaction, the linked match bill IDs are found through the
 * relation table and passed, with this plugin's operateOption, to the match bill operation. A
 * failure there is logged and thrown again, so the calling operation also fails.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.sim.common.helper.BillHelper;

/**
 * 负数开票申请单-红冲操作插件
 */
public class NegativeBillRedOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(NegativeBillRedOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // batchstatus and billno are needed by the check before the transaction and by its cancel
        // message.
        e.getFieldKeys().add("batchstatus");
        e.getFieldKeys().add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] originalBills = e.getDataEntities();
        for (DynamicObject originalBill : originalBills) {
            // The first bill whose batch status is in BillHelper.dealBatchStatusSet cancels the
            // whole operation, naming that bill and its status description. The remaining bills
            // are not checked.
            if (BillHelper.dealBatchStatusSet.contains(originalBill.getString("batchstatus"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不支持红冲操作。", "NegativeBillRedOpPlugin_2", "imc-sim-formplugin", new Object[]{}),
                        originalBill.getString("billno"), BillHelper.getBatchStatusDescription(originalBill.getString("batchstatus"))));
                return;
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        Object[] ids = getMatchBillIdArrByOriginalBill(e.getDataEntities());
        // The match bill IDs go to the "red" operation on sim_match_bill, using this plugin's own
        // operateOption.
        OperationResult operationResult = OperationServiceHelper.executeOperate("red", "sim_match_bill", ids, operateOption);
        if (!operationResult.isSuccess()) {
            LOGGER.info("负数开票申请单红冲" + OperationConstant.getErrorMsg(operationResult));
            throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
        }
    }

    /**
     * The array holds the distinct tbillid values of relations whose sbillid is one of the given
     * bills. It is empty when none are linked.
     */
    Object[] getMatchBillIdArrByOriginalBill(DynamicObject[] originalBill) {
        DynamicObjectCollection billRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                "tbillid",
                "sbillid",
                Arrays.stream(originalBill).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        return billRelations.stream().map(relation -> relation.getLong("tbillid")).distinct().toArray();
    }

}
