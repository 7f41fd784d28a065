/*
 * Validates a batch revoke of red confirmation bills after the base batch checks. Only bills whose
 * uploadstatus is "1" are checked. For each of them, the organisation's tax number from the base
 * validator must be the bill's buyer or seller tax number. If it is, the entering identity and
 * confirm status decide which side may revoke, and a mismatch adds a message naming the bill
 * number and status. Every checked bill must also have the same confirm status as the first
 * selected bill.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 * @title: 红字确认单撤销
 */
public class RedConfirmBillBeforeRevokeOp extends AbstractRedConfirmBillBatchOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The tax number was set by the base class's validator, which is added before this
                // one.
                String taxNo = getOption().getVariableValue("salertaxno");
                EnterpriseHelper.isLqptChannel(taxNo);
                //判断数据
                String firstConfirmStatus = dataEntities[0].getDataEntity().getString("confirmstatus");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject redConfirm = dataEntity.getDataEntity();
                    String uploadstatus = redConfirm.getString("uploadstatus");
                    // Bills whose upload status is not "1" are skipped entirely, so they bypass
                    // both the role checks and the status consistency check.
                    if(!"1".equals(uploadstatus)){
                        continue;
                    }

                    String redConfirmBillNo = redConfirm.getString("number");
                    String confirmStatus = redConfirm.getString("confirmstatus");
                    // The status description is looked up once from the bill code, before the
                    // branches, so every message shows the bill's current status.
                    String confirmStatusDesc = RedConfirmStatusEnum.getDescByBillCode(confirmStatus);
                    // Both comparisons ignore case. A bill matching neither side gets only this
                    // message and skips the role checks.
                    if (!StringUtils.equalsIgnoreCase(redConfirm.getString("buyertaxno"), taxNo) && !StringUtils.equalsIgnoreCase(redConfirm.getString("salertaxno"), taxNo)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("组织关联税号与红字确认单购方、销方信息不一致，不能“撤销”。",
                                "RedConfirmBillBeforeRevokeOp_0", "imc-sim-formplugin"));
                    } else {
                        String enterIdentity = redConfirm.getString("enteridentity");
                        // With entering identity "0", the organisation must be the seller for
                        // unconfirmed or buyer-pending bills, and the buyer for fully confirmed
                        // ones. Example: status ALL_CONFIRM with the org tax number equal only to
                        // the seller's gives the _2 message.
                        if(StringUtils.equals(enterIdentity, "0")){
                            // NO_CONFIRM and BUYER_CONFIRM share the same rule and the same
                            // message key, _1.
                            if (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus)) {//未确认
                                if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("salertaxno"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”状态为“%2$s”，本企业为购方，不能“撤销”。",
                                            "RedConfirmBillBeforeRevokeOp_1", "imc-sim-formplugin"),
                                            redConfirmBillNo, confirmStatusDesc));
                                }
                            } else if (RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(confirmStatus)) {//待购方确认
                                if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("salertaxno"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”状态为“%2$s”，本企业为购方，不能“撤销”。",
                                            "RedConfirmBillBeforeRevokeOp_1", "imc-sim-formplugin"),
                                            redConfirmBillNo, confirmStatusDesc));
                                }
                            } else if (RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {//双方已确认
                                if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("buyertaxno"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”状态为“%2$s”，本企业为销方,不能“撤销”。",
                                            "RedConfirmBillBeforeRevokeOp_2", "imc-sim-formplugin"),
                                            redConfirmBillNo, confirmStatusDesc));
                                }
                            }
                        }
                        else if(StringUtils.equals(enterIdentity, "1")
                                && !InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype"))){
                            // With entering identity "1" and a non-purchase special type,
                            // seller-pending bills may be revoked only by the buyer, and fully
                            // confirmed ones only by the seller. Purchase types and any other
                            // identity get no role check.
                            if (RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(confirmStatus)) {//待销方确认
                                if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("buyertaxno"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”状态为“%2$s”，本企业为销方,不能“撤销”。",
                                            "RedConfirmBillBeforeRevokeOp_2", "imc-sim-formplugin"),
                                            redConfirmBillNo, confirmStatusDesc));
                                }
                            } else if (RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {//双方已确认
                                if (!StringUtils.equalsIgnoreCase(taxNo, redConfirm.getString("salertaxno"))) {
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("红字确认单“%1$s”状态为“%2$s”，本企业为购方，不能“撤销”。",
                                            "RedConfirmBillBeforeRevokeOp_1", "imc-sim-formplugin"),
                                            redConfirmBillNo, confirmStatusDesc));
                                }
                            }
                        }
                    }
                    // Runs for every uploaded bill, including ones that already failed a tax
                    // check, so a bill can carry two messages. The first bill's status is the
                    // baseline even when that bill was skipped.
                    if (!firstConfirmStatus.equals(redConfirm.getString("confirmstatus"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请选择【确认状态】不为空且一致的红字确认单进行【撤销】操作。",
                                "RedConfirmBillBeforeRevokeOp_3", "imc-sim-formplugin"));
                    }
                }

            }
        });
    }
}
