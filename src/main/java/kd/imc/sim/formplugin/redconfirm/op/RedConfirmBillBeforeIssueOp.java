/*
 * Validates a batch red issue of red confirmation bills and passes context to the caller. A
 * validator resolves the organisation's seller tax number. It requires every bill to share the
 * first bill's org and applicant, and to carry that tax number on the side the bill belongs to. It
 * then runs a batch check and a lookup through BotpHelper. The tax number, account and any lookup
 * result are stored in the option and returned, together with the org, as a JSON message after the
 * transaction.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmMatchOperateValidator;

/**
 * @title: 红字确认单批量红冲
 */
public class RedConfirmBillBeforeIssueOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The loaded fields come from PropertieUtil for the sim_red_confirm_bill entity. The
        // validator below reads org, invoicetype and partytaxno, so these must be among them.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This class does not extend the red confirmation batch base, so that base's validators
        // are not added here. It sets the tax number and account itself.
        super.onAddValidators(e);
        //数据状态校验
        e.getValidators().add(new RedConfirmMatchOperateValidator());
        //数据校验
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                OperateOption option = getOption();
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(Long.parseLong(option.getVariableValue("org")));
                String taxNo = saleInfo.getSaleTaxNo();
                getOption().setVariableValue("salertaxno", taxNo);
                //判断组织、申请方是否相同
                String firstApplicant = dataEntities[0].getDataEntity().getString("applicant");
                String firstOrg = dataEntities[0].getDataEntity().getString("org");

                Set<String> accountSet = new HashSet<>(4);
                DynamicObject[] redConfirms = new DynamicObject[dataEntities.length];
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject redConfirm = dataEntities[i].getDataEntity();

                    //账户
                    accountSet.add(redConfirm.getString("account"));

                    // Both values are compared with the first bill's using exact equality. A
                    // mismatch adds an error to this bill, but the tax check below still runs.
                    if (!redConfirm.getString("org").equals(firstOrg) || !redConfirm.getString("applicant").equals(firstApplicant)) {
                        addErrorMessage(dataEntities[i], ResManager.loadKDString("只支持选择相同“组织”，和相同“申请方”的红字确认单进行批量“红冲”，请重新选择。", "RedConfirmBillBeforeIssueOp_0", "imc-sim-formplugin"));
                    }
                    //判断组织税号与红字确认单税号是否一致
                    String taxInfo = redConfirm.getString("salertaxno");
                    // Chooses which tax number on the bill must match the organisation. Purchase
                    // special types, and used-car invoices with applicant "1", use the buyer's.
                    // Applicant "3" uses the other party's, and everything else uses the seller's.
                    // Example: applicant "3" on a normal invoice compares partytaxno.
                    if(InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype"))
                            || (InvoiceUtils.isUsedCarInvoice(redConfirm.getString("invoicetype"))
                            && redConfirm.getString("applicant").equals("1"))){
                        taxInfo = redConfirm.getString("buyertaxno");
                    }else if(redConfirm.getString("applicant").equals("3")){
                        taxInfo = redConfirm.getString("partytaxno");
                    }
                    if (!saleInfo.getSaleTaxNo().equals(taxInfo)) {
                        addErrorMessage(dataEntities[i], ResManager.loadKDString("组织“关联税号”与“红字确认单税号”不一致，不能红冲。", "RedConfirmBillBeforeIssueOp_1", "imc-sim-formplugin"));
                    }
                    redConfirms[i] = redConfirm;
                }
                // Runs on the whole batch even when rows above got errors. A MsgException here
                // stops validation with a business exception instead of adding a row error.
                try {
                    BotpHelper.checkRedConfirmPartRed(redConfirms);
                } catch (MsgException msg) {
                    throw new KDBizException(msg.getErrorMsg());
                }
                JSONObject param = BotpHelper.cancelOrRedArInvoice(redConfirms, CancelRedEum.ISSUE_RED_CONFIRM);
                Integer billPksSize = param.getInteger("billPksSize");
                // The lookup result is kept only when it found at least one bill primary key, so
                // the option variable exists only then.
                if (billPksSize.intValue() > 0) {
                    option.setVariableValue("cancelOrRedArInvoiceBillPks", param.toJSONString());
                }

                //账户唯一时记录该账户
                getOption().setVariableValue("account", accountSet.size() == 1 ? (String)accountSet.toArray()[0] : "");
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        JSONObject json = new JSONObject();
        json.put("taxNo", operateOption.getVariableValue("salertaxno"));
        json.put("org", operateOption.getVariableValue("org"));
        json.put("account", operateOption.getVariableValue("account"));
        // The lookup JSON is added as a string, so the message nests it as text, and only when the
        // validator stored it.
        if (operateOption.containsVariable("cancelOrRedArInvoiceBillPks")) {
            json.put("cancelOrRedArInvoiceBillPks", operateOption.getVariableValue("cancelOrRedArInvoiceBillPks"));
        }
        this.operationResult.setMessage(json.toJSONString());
    }
}
