/*
 * Validates a batch confirm or refuse of red confirmation bills, on top of the base batch checks
 * and a status-match validator. Only bills whose uploadstatus is "1" are checked. Each of them
 * must have the same confirm status as the first selected bill. The check then depends on whose
 * action is pending. A bill waiting on the seller must have the first bill's seller tax number and
 * must match the organisation's tax number as seller. A bill waiting on the buyer must do the same
 * on the buyer side.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmMatchOperateValidator;

/**
 * @title: 红字确认单确认/拒绝
 */
public class RedConfirmBillBeforeConfirmOrRefuseOp extends AbstractRedConfirmBillBatchOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //数据状态校验
        e.getValidators().add(new RedConfirmMatchOperateValidator());
        //数据校验
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The operation name in messages is the base validator's status description with
                // every "中" character removed. This relies on the base validator having already
                // set statusDescription.
                String tipMsg = getOption().getVariableValue("statusDescription").replace("中", "");
                String taxNo = getOption().getVariableValue("salertaxno");
                //判断数据
                String firstConfirmStatus = dataEntities[0].getDataEntity().getString("confirmstatus");
                String firstSalerTaxNo = dataEntities[0].getDataEntity().getString("salertaxno");
                String firstBuyerTaxNo = dataEntities[0].getDataEntity().getString("buyertaxno");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject redConfirm = dataEntity.getDataEntity();

                    String uploadstatus = redConfirm.getString("uploadstatus");
                    // Bills whose upload status is not "1" get no checks at all, not even the
                    // status consistency check.
                    if(!"1".equals(uploadstatus)){
                        continue;
                    }

                    String confirmStatus = redConfirm.getString("confirmstatus");
                    String confirmStatusDesc = RedConfirmStatusEnum.getDescByBillCode(confirmStatus);

                    // Example: the first bill waits on the seller and the third waits on the
                    // buyer. The third bill gets this error and is still checked against its own
                    // side below.
                    if (!firstConfirmStatus.equals(redConfirm.getString("confirmstatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请选择【确认状态】不为空且一致的红字确认单进行【撤销】操作。",
                                "RedConfirmBillBeforeConfirmOrRefuseOp_0", "imc-sim-formplugin"));
                    }

                    if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode())) {//待销方确认
                        // This is an exact comparison with the first bill, while the organisation
                        // checks below ignore case.
                        if (!StringUtils.equals(firstSalerTaxNo, redConfirm.getString("salertaxno"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请选择销方信息一致的红字确认单数据进行【%s】操作。",
                                    "RedConfirmBillBeforeConfirmOrRefuseOp_1", "imc-sim-formplugin"),
                                    tipMsg));
                        }

                        // When the organisation's tax number differs from the seller's, this check
                        // and the next one both fire, so the bill gets two messages for one
                        // mismatch.
                        if (!StringUtils.equalsIgnoreCase(redConfirm.getString("salertaxno"), taxNo)) {//本组织与销方信息一致
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织关联税号与红字确认单的“销方信息”不一致，不能进行“%s”操作。",
                                    "RedConfirmBillBeforeConfirmOrRefuseOp_2", "imc-sim-formplugin"),
                                    tipMsg));
                        }

                        if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("salertaxno"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单状态为“%1$s”，本企业为购方，不可“%2$s”。",
                                    "RedConfirmBillBeforeConfirmOrRefuseOp_3", "imc-sim-formplugin"),
                                    confirmStatusDesc, tipMsg));
                        }
                    } else if (StringUtils.equals(confirmStatus, RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())) {//待购方确认
                        // Mirror of the seller branch for bills waiting on the buyer. The buyer
                        // tax number is compared first with the first bill's, then, ignoring case,
                        // with the organisation's. Bills in any other status get only the status
                        // consistency check.
                        if (!StringUtils.equals(firstBuyerTaxNo, redConfirm.getString("buyertaxno"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请选择购方信息一致的红字确认单数据进行“%s”操作。",
                                    "RedConfirmBillBeforeConfirmOrRefuseOp_4", "imc-sim-formplugin"),
                                    tipMsg));
                        }

                        if (!StringUtils.equalsIgnoreCase(redConfirm.getString("buyertaxno"), taxNo)) {//本组织与购方信息一致
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织关联税号与红字确认单的购方信息不一致，不能进行“%s”操作。",
                                    "RedConfirmBillBeforeConfirmOrRefuseOp_5", "imc-sim-formplugin"),
                                    tipMsg));
                        }

                        if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("buyertaxno"))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单状态为“%1$s”，本企业为销方，不可“%2$s”。",
                                    "RedConfirmBillBeforeConfirmOrRefuseOp_6", "imc-sim-formplugin"),
                                    confirmStatusDesc, tipMsg));
                        }
                    }
                }

            }
        });
    }
}
