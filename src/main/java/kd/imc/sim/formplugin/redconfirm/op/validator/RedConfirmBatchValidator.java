/*
 * Rejects an operation on a red confirmation bill while its batch status is still running. Each
 * bill's non-blank batch status is looked up in RedConfirmBatchEnum for the operation keys it
 * allows. If the current operation key is not among them, an error naming the bill number, serial
 * number, running status and blocked operation is added. Blank statuses pass.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 红字确认单操作校验
 */
public class RedConfirmBatchValidator extends AbstractValidator {


    /**
     * 执行数据校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();
            String batchStatus = redConfirm.getString("batchstatus");
            if (StringUtils.isNotBlank(batchStatus) && !RedConfirmBatchEnum.getOpKeyByStatusDescription(batchStatus).contains(this.getOperateKey())) {
                // The blocked operation is named by the status description mapped to the current
                // key, with every "中" character removed.
                String opDesc = RedConfirmBatchEnum.getStatusDescriptionByOpKey(this.getOperateKey()).replace("中", "");
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”流水号“%2$s”正在“%3$s”，请稍后进行“%4$s”。", "RedConfirmBatchValidator_0", "imc-sim-formplugin", new Object[0]), redConfirm.getString("number"), redConfirm.getString("orderno"), batchStatus, opDesc));
            }
        }
    }
}
