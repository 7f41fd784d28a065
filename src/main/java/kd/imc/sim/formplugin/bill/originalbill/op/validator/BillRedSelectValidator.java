/*
 * Checks that selected bills may be red-flushed. validate runs checkBill on each bill with isValid
 * set to false and turns any thrown KDBizException into an error on that bill's entity. checkBill
 * is static and package-visible. Its flag switches the wording between "void" and "red-flush" and
 * turns on one extra rule for electronic invoices.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

public class BillRedSelectValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            try {
                checkBill(bill, false);
            } catch (KDBizException e) {
                addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }

    /**
     * When isValid is true the action is void: messages say "作废" and the electronic-invoice rule
     * applies. When it is false the action is red-flush and that rule is skipped.
     */
    static void checkBill(DynamicObject bill, boolean isValid) {
        String desc = isValid ? ResManager.loadKDString("作废", "BillRedSelectValidator_1", "imc-sim-formplugin")
                : ResManager.loadKDString("红冲", "BillRedSelectValidator_2", "imc-sim-formplugin");
        // The status rules form an else-if chain in the same order as the reopen checks, so only
        // the first failing status is thrown. For example, a red-flush bill (type B) that is also
        // closed reports only the "B" message.
        if ("0".equals(bill.getString("confirmstate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:未申请单据不能%2$s。",
                    "BillRedSelectValidator_10", "imc-sim-formplugin"), bill.getString("billno"), desc));
        } else if ("B".equals(bill.getString("billsourcetype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:红冲单据不能%2$s。",
                    "BillRedSelectValidator_11", "imc-sim-formplugin"), bill.getString("billno"), desc));
        } else if ("C".equals(bill.getString("billsourcetype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:作废单据不能%2$s。",
                    "BillRedSelectValidator_12", "imc-sim-formplugin"), bill.getString("billno"), desc));
        } else if ("1".equals(bill.getString("closestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:已关闭单据不能%2$s。",
                    "BillRedSelectValidator_13", "imc-sim-formplugin"), bill.getString("billno"),desc));
        } else if ("1".equals(bill.getString("validstate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:已搁置单据不能%2$s。",
                    "BillRedSelectValidator_14", "imc-sim-formplugin"), bill.getString("billno"), desc));
        }
        // This check is reached only when every status rule passed, and validate here always
        // passes false, so the rule never fires from this class's own validate.
        if (isValid && InvoiceUtils.isEtcInvoice(bill.getString("invoicetype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s:电子发票不能作废。",
                    "BillRedSelectValidator_8", "imc-sim-formplugin"),
                    bill.getString("billno")));
        }
        // Bills pushed down from an AR issue bill must be handled from that bill. This check comes
        // last, so a bill that also fails a status rule reports the status message instead.
        if (CallbackHelperUtil.isFromArIssueBill(bill.getString("systemsource"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s:应收开票单下推的单据，请在应收开票单进行%2$s。",
                    "BillRedSelectValidator_15", "imc-sim-formplugin"), bill.getString("billno"), desc));
        }
    }
}
