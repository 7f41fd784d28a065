/*
 * Operation validator for vehicle invoice batch operations. Each entity gets at most one error,
 * chosen by its issuestatus and the operation key; any other status passes.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 机动车发票批量操作校验：开具时已开票成功、开票中、已提交的发票不能再开具；删除时已开票成功、开票中的不能删除
 */
public class VehicleInvoiceBatchValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opKey = getOperateKey();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject invoice = dataEntity.getDataEntity();
            String status = invoice.getString("issuestatus");
            String billNo = invoice.getString("billno");
            if (IssueStatusEnum.ok.getCode().equals(status)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s已开票成功，不能进行该操作。",
                        "VehicleInvoiceBatchValidator_0", "imc-sim-formplugin"), billNo));
            } else if (IssueStatusEnum.underway.getCode().equals(status)
                    || ("issue".equals(opKey) && IssueStatusEnum.submit.getCode().equals(status))) {
                // underway fails for every operation, but submit fails only when the key is
                // "issue". For example, deleting a submit invoice passes, while issuing it gets
                // this in-progress message.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s正在开票中，不能进行该操作。",
                        "VehicleInvoiceBatchValidator_1", "imc-sim-formplugin"), billNo));
            }
        }
    }
}
