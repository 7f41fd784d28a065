/*
 * Runs the reopen, red-flush and void-and-reopen selection operations on original bills.
 * onPreparePropertys asks the framework to load the fields that the validators read.
 * onAddValidators then registers one inline validator that rejects all-electronic and electronic
 * paper bills. It also registers exactly one of three rule validators, chosen by the operate key.
 * That key is read from the first validator already in the list, so the list must hold at least
 * one validator when onAddValidators runs.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.op.validator.BillInvalidSelectValidator;
import kd.imc.sim.formplugin.bill.originalbill.op.validator.BillReOpenSelectValidator;
import kd.imc.sim.formplugin.bill.originalbill.op.validator.BillRedSelectValidator;

public class OriginalBillSelectInvoiceOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validators added below read these keys from the bill, so a field a validator starts
        // to read must also be added here.
        List<String> fieldKeys = new ArrayList<>();
        fieldKeys.add("confirmstate");
        fieldKeys.add("invoicetype");
        fieldKeys.add("billsourcetype");
        fieldKeys.add("closestatus");
        fieldKeys.add("billno");
        fieldKeys.add("validstate");
        fieldKeys.add("systemsource");
        fieldKeys.add("billsource");
        fieldKeys.add("iselepaper");
        e.getFieldKeys().addAll(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // All validators in the list share the current operation, so the first one's key stands
        // for the whole operation; get(0) throws if the list is empty.
        String operateKey = validators.get(0).getOperateKey();
        // 数电票不可以发起
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // 数电票/数电纸票不支持该操作
                    if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                            || AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                        // The message names the operation by its reverse operate name, so the user
                        // sees which flow was refused rather than a raw key.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("暂不支持数电票进行“%s”操作。",
                                "OriginalBillSelectInvoiceOp_0", "imc-sim-formplugin"),
                                OriginSelectInvoiceControl.getReverseOperateName(operateKey)));
                    }
                    // An electronic paper bill already got the general error above; these checks
                    // add a second, more specific message that points the user to the right page.
                    if (AllEleAuthHelper.isElePaper(bill.getString("iselepaper"))) {
                        String operateName = OriginSelectInvoiceControl.getReverseOperateName(operateKey);
                        // The match is a substring test on the localized operation name, so both
                        // the red-flush flow and the red-flush-and-reopen flow contain the word
                        // and get this message.
                        if (operateName.contains(ResManager.loadKDString("红冲", "OriginalBillSelectInvoiceOp_5", "imc-sim-formplugin", new Object[0]))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("数电纸票不支持红冲（红冲重开）流程，请前往“红字确认单”页面进行红冲。",
                                    "OriginalBillSelectInvoiceOp_2", "imc-sim-formplugin"));
                        }
                        // The same substring test is used for the void and void-and-reopen flows.
                        if (operateName.contains(ResManager.loadKDString("作废", "OriginalBillSelectInvoiceOp_6", "imc-sim-formplugin", new Object[0]))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("数电纸票不支持本作废（作废重开）流程，请在发票作废页面进行作废。",
                                    "OriginalBillSelectInvoiceOp_4", "imc-sim-formplugin"));
                        }
                    }
                }
            }
        });
        // Any key that is neither a void nor a red-flush operation falls through to the reopen
        // validator, so a new operate key gets reopen rules by default.
        if (OriginSelectInvoiceControl.isInvalidOperation(operateKey)) {
            // 作废重开
            e.addValidator(new BillInvalidSelectValidator());
        } else if (OriginSelectInvoiceControl.isRedOperation(operateKey)) {
            // 红冲重开
            e.addValidator(new BillRedSelectValidator());
        } else {
            // 重新开具
            e.addValidator(new BillReOpenSelectValidator());
        }
    }
}
