/*
 * Operation plugin for withdrawing a submitted bill. Before the transaction, each bill is refused
 * if closestatus is "1", unless "unsubmit" is listed among the configured keys that disable that
 * check. A failed bill gets an error message. Passing bills in status "12" are set back to "11"
 * and saved at once through ImcSaveServiceHelper.update, before the operation itself runs. Only
 * passing bills remain in the operation, and it is cancelled when none pass.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;

/**
 * 票据反提交检验
 *
 */
public class InvoiceOriginalBillUnSubmitPlugin extends AbstractOperationServicePlugIn {
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillUnSubmitPlugin.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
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
                // The check is skipped when "unsubmit" appears in needRemoveItemKey.
                if(!removeItemKeys.contains("unsubmit") && "1".equals(dynamicObject.getString("closestatus"))){
                    throw new KDBizException(String.format(ResManager.loadKDString("所选单据“%s”为已关闭单据，请重新选择。", "InvoiceOriginalBillPlugin_69", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno")));
                }

                // This reverses the submit step that moves "11" to "12". Other statuses are left
                // alone.
                if("12".equals(dynamicObject.getString("comprehensivestatus"))){
                    dynamicObject.set("comprehensivestatus", "11");
                }

                passDataEntitys.add(dataEntity);
            }catch (Exception ex){
                // A lone bill's error omits its number. In a batch, each message is prefixed as
                // "billno： message".
                if(arr.length == 1 && operationResult.isSuccess()){
                    BillValidaterHelper.addErrMessage(dataEntity, ex.getMessage(), ResManager.loadKDString("撤销", "OriginalBillUnSubmitValidator_0", "imc-sim-formplugin", new Object[0]), operationResult);
                }else {
                    BillValidaterHelper.addErrMessage(dataEntity,
                        String.format("%s： %s",dynamicObject.getString("billno"), ex.getMessage()),
                        ResManager.loadKDString("撤销", "OriginalBillUnSubmitValidator_0", "imc-sim-formplugin", new Object[0]),
                        operationResult);
                }
            }
        }

        // The status reset is saved here, before the operation's own transaction, so it is written
        // even if that transaction later fails.
        if(!passDataEntitys.isEmpty()){
            DynamicObject[] passArr = passDataEntitys.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            ImcSaveServiceHelper.update(passArr);
        }

        // The valid entities are replaced by the passing ones, so closed bills are not withdrawn.
        e.getValidExtDataEntities().clear();
        if(passDataEntitys.isEmpty()){
            LOGGER.info("没有校验通过的单据。");
            e.cancel = true;

        }else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }
}
