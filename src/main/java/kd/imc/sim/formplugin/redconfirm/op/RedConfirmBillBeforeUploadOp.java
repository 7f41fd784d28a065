package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmMatchOperateValidator;

/**
 * 红字确认单上传前校验
 */
public class RedConfirmBillBeforeUploadOp extends AbstractRedConfirmBillBatchOp {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new RedConfirmMatchOperateValidator());
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String statusDescription = getOption().getVariableValue("statusDescription");
                //去除状态描述中的"中"字；
                String statusDescriptionTemp = statusDescription.replace("中", "");
                String salerTaxNo = getOption().getVariableValue("salertaxno");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject redConfirmBill = dataEntity.getDataEntity();
                    String buyerTaxNo = redConfirmBill.getString("buyertaxno");
                    String redsalertaxno = redConfirmBill.getString("salertaxno");
                    if("3".equals(redConfirmBill.getString("applicant"))){
                        continue;
                    }
                    if ("0".equals(redConfirmBill.getString("enteridentity"))) {
                        if(!StringUtils.equals(salerTaxNo,redsalertaxno)){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单为“销方录入”，购方不能进行“%s”操作。", "RedConfirmBillBeforeUploadOp_0", "imc-sim-formplugin", new Object[0]), statusDescriptionTemp));
                        }
                    }
                    if ("1".equals(redConfirmBill.getString("enteridentity"))) {
                        if(!StringUtils.equals(salerTaxNo,buyerTaxNo)){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单为“购方录入”，销方不能进行“%s”操作。", "RedConfirmBillBeforeUploadOp_1", "imc-sim-formplugin", new Object[0]), statusDescriptionTemp));
                        }
                    }
                    if ("2".equals(redConfirmBill.getString("uploadstatus")) && !RedConfirmBillHelper.isAllowDelFailRedComfrimBill(redConfirmBill.getPkValue())) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税局查询红字确认单状态为已录入，已为您更新红字确认单状态，请刷新数据。", "RedConfirmBillBeforeUploadOp_2", "imc-sim-formplugin", new Object[0])));
                    }
                }
            }
        });
    }
}
