/*
 * Before recovery, recomputes each bill's comprehensivestatus: "22" when an invoice number is
 * present, otherwise "11" for temp-saved, "12" for in-audit and "01" for any other billstatus.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.imc.bdm.common.constant.BillStatusEnum;

public class InvoiceOriginalBillRecoveryOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The hook reads invoiceno and billstatus and writes comprehensivestatus, so all three
        // fields must be loaded.
        e.getFieldKeys().add("comprehensivestatus");
        e.getFieldKeys().add("invoiceno");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] billArr = e.getDataEntities();
        if (billArr == null) {
            return;
        }
        for (DynamicObject bill : billArr) {
            //判断是否存在发票号码，若是存在则判断为已开票
            if (StringUtils.isNotBlank(bill.getString("invoiceno"))) {
                bill.set("comprehensivestatus", "22");
            } else {
                String billStatus = bill.getString("billstatus");
                if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)) {
                    bill.set("comprehensivestatus", "11");
                } else if (BillStatusEnum.IN_AUDIT.getCode().equals(billStatus)) {
                    bill.set("comprehensivestatus", "12");
                } else {
                    bill.set("comprehensivestatus", "01");
                }
            }
        }
    }
}
