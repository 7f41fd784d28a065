/*
 * Blocks an operation on red confirmation bills that count as rolled back. Two cases count as
 * rolled back: a return status of "1", or a source "10" bill whose upload status is not "0" and
 * that has no sim_match_inv_relation row with tbillid equal to its primary key. Both cases report
 * the same message. The batch_refuse operation is exempt, and issue is reported as "红冲" instead of
 * its enum description.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;

/**
 * 红字确认单回退状态校验
 */
public class RedConfirmMatchOperateValidator extends AbstractValidator {


    /**
     * 执行数据校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // The description is resolved before the operation key is checked, so it is computed even
        // for batch_refuse, which then returns.
        String opDesc = RedConfirmBatchEnum.getStatusDescriptionByOpKey(this.getOperateKey()).replace("中", "");
        if("batch_refuse".equals(this.getOperateKey())) {
            return;
        } else if("issue".equals(this.getOperateKey())) {
            opDesc = "红冲";
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();
            if ("1".equals(redConfirm.getString("returnstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”流水号“%2$s”已被回退，不支持“%3$s”。", "RedConfirmUploadValidator_0", "imc-sim-formplugin", new Object[0]), redConfirm.getString("number"), redConfirm.getString("orderno"), opDesc));
            }
            else if ("10".equals(redConfirm.getString("source"))&&!"0".equals(redConfirm.getString("uploadstatus"))) {
                if(!QueryServiceHelper.exists("sim_match_inv_relation",
                        new QFilter("tbillid","=",redConfirm.getPkValue()).toArray())){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”流水号“%2$s”已被回退，不支持“%3$s”。", "RedConfirmUploadValidator_0", "imc-sim-formplugin", new Object[0]), redConfirm.getString("number"), redConfirm.getString("orderno"), opDesc));
                }
            }
        }
    }
}
