/*
 * Operation plugin for unauditing original bills. beforeExecuteOperationTransaction removes closed
 * bills from the operation and records a per-bill error for each, unless "unaudit" is listed among
 * the configured keys that disable that check. If no bill remains, the operation is cancelled.
 * After the transaction, afterExecuteOperationTransaction moves comprehensivestatus from "01" to
 * "11" and saves the bills itself.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;

/**
 * 原始凭证反审核
 */
public class InvoiceOriginalBillUnAuditPlugin extends AbstractOperationServicePlugIn {
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillUnAuditPlugin.class);
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // closestatus is read by the check before the transaction, and comprehensivestatus is
        // rewritten after it, so both must be loaded.
        e.getFieldKeys().add("comprehensivestatus");
        e.getFieldKeys().add("closestatus");
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        if(arr==null || arr.length == 0){
            return;
        }
        List<ExtendedDataEntity> passDataEntitys = new ArrayList();
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            try{
                // closestatus "1" marks a closed bill. The check is skipped when "unaudit" appears
                // in needRemoveItemKey.
                if(!removeItemKeys.contains("unaudit") && "1".equals(dynamicObject.getString("closestatus"))){
                    throw new KDBizException(String.format(ResManager.loadKDString("所选单据“%s”为已关闭单据，请重新选择。", "InvoiceOriginalBillPlugin_69", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno")));
                }
                passDataEntitys.add(dataEntity);
            }catch (Exception ex){
                // A lone bill's error omits its number. In a batch, each message is prefixed with
                // the bill number.
                if(arr.length == 1 && operationResult.isSuccess()){
                    BillValidaterHelper.addErrMessage(dataEntity, ex.getMessage(), ResManager.loadKDString("反审核", "OriginalBillUnAuditValidator_0", "imc-sim-formplugin", new Object[0]), operationResult);
                }else {
                    BillValidaterHelper.addErrMessage(dataEntity,
                        String.format("%s： %s",dynamicObject.getString("billno"), ex.getMessage()),
                        ResManager.loadKDString("反审核", "OriginalBillUnAuditValidator_0", "imc-sim-formplugin", new Object[0]),
                        operationResult);
                }
            }
        }
        // The valid entities are replaced by the passing ones, so closed bills never reach the
        // unaudit.
        e.getValidExtDataEntities().clear();
        if(passDataEntitys.isEmpty()){
            LOGGER.info("没有校验通过的单据。");
            e.cancel = true;
        }else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }

    /**
     * 反审核后综合状态由01回到11
     * @param e 反审核事件
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Only "01" changes. Bills in any other status keep theirs.
            if ("01".equals(bill.getString("comprehensivestatus"))) {
                bill.set("comprehensivestatus", "11");
            }
        }
        // The change is made after the operation's transaction, so it needs its own save. The
        // whole array is passed, including bills whose status did not change.
        ImcSaveServiceHelper.update(bills);
    }
}
