/*
 * Runs when original bills are submitted. For each bill it first writes itemcount from the size of
 * the sim_original_bill_item entry, and it does this before any check. For a reopen bill (source
 * type "D"), it finds the reverse bill through a relation row of type "1" in which this bill is
 * the target. It then requires that reverse bill's invoice to be finished: voided for a void bill,
 * issued for a red-flush bill. This takes two single-row queries per "D" bill.
 */
package kd.imc.sim.formplugin.bill.originalbill.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OriginalBillSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The count is set on the entity even when the bill later fails a check, so it always
            // reflects the current number of entry rows.
            bill.set("itemcount", bill.getDynamicObjectCollection("sim_original_bill_item").size());
            if ("D".equals(bill.getString("billsourcetype"))) {
                // Relation type "1" is looked up here from the target side, while the reopen
                // selection check uses type "0" from the source side.
                QFilter qFilter = new QFilter("tbillid", "=", bill.getPkValue())
                    .and("relationtype", "=", "1");
                DynamicObject billRelation = BusinessDataServiceHelper.loadSingle("sim_bill_relation", "sbillid", qFilter.toArray());
                // If there is no relation row, or the reverse bill cannot be loaded, no error is
                // added and submission goes ahead.
                if (billRelation != null) {
                    qFilter = new QFilter("id", "=", billRelation.get("sbillid"));
                    DynamicObject reverseBill = BusinessDataServiceHelper.loadSingle("sim_original_bill", String.join(",", "billsourcetype", "invoicestatus", "invoicecode"), qFilter.toArray());
                    if (reverseBill != null) {
                        if ("C".equals(reverseBill.getString("billsourcetype"))) {
                            // A void bill passes only when its invoicestatus is "6"; any other
                            // value means the invoice is not yet voided.
                            if (!"6".equals(reverseBill.getString("invoicestatus"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("对应“作废单”关联“发票”未作废，无法提交审核。",
                                        "OriginalBillSubmitValidator_0", "imc-sim-formplugin"));
                            }
                        } else {
                            // Every reverse bill that is not type "C" is treated as a red-flush
                            // bill, and a blank invoicecode means its invoice has not been issued.
                            if (StringUtils.isBlank(reverseBill.getString("invoicecode"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("对应“红冲单”关联“发票”未开票，无法提交审核。",
                                        "OriginalBillSubmitValidator_1", "imc-sim-formplugin"));
                            }
                        }
                    }
                }
            }
        }
    }

}
