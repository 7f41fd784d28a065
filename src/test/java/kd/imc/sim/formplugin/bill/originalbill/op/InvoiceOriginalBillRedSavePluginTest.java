/*
 * Runs redsave on unsaved red bills built by redBill. redBill first saves blue invoice 0001 in the
 * request's org, with 50 left to red-flush and 6.5 tax left. It then builds a bill pointing at
 * that invoice whose total, surplus and single row amount are the negated argument. A red amount
 * of 40 stays within 50 and is saved with pushar 0, while 80 exceeds it and nothing is stored. The
 * last test moves the bill to another org that has its own invoice 0002.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillRedSavePluginTest {

    private static DynamicObject redBill(String amount) {
        // The blue invoice is saved under the request's org; in the first two tests the bill sets
        // no org of its own.
        save("sim_vatinvoice", "invoiceno", "0001", "orgid", kd.bos.context.RequestContext.get().getOrgId(),
                "remainredamount", new BigDecimal("50"), "canredtaxamount", new BigDecimal("6.5"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "R1");
        bill.set("billproperties", "-1");
        bill.set("invoicetype", "026");
        bill.set("blueinvoiceno", "0001");
        bill.set("redreason", "1");
        bill.set("systemsource", "MANUAL");
        // Red amounts are negative: for "40", totalamount, surplusamount and the row amount are
        // all -40, set against the blue remain of 50.
        bill.set("totalamount", new BigDecimal(amount).negate());
        bill.set("surplusamount", new BigDecimal(amount).negate());
        // Surplus tax is fixed at -1 whatever the amount, within the 6.5 tax left on the blue
        // invoice.
        bill.set("surplustax", new BigDecimal("-1"));
        bill.getDynamicObjectCollection("sim_original_bill_item").addNew().set("amount", new BigDecimal(amount).negate());
        return bill;
    }

    @Test
    void redBillWithinBlueInvoiceIsSaved() {
        MemStore.clear();
        DynamicObject bill = redBill("40");

        OperationResult r = Driver.runOperation("redsave", "sim_original_bill", bill);

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        assertEquals("R1", stored.getString("billno"));
        // A saved red bill carries pushar 0.
        assertEquals("0", stored.getString("pushar"));
    }

    @Test
    void amountAboveBlueRemainIsRefused() {
        MemStore.clear();
        DynamicObject bill = redBill("80");

        OperationResult r = Driver.runOperation("redsave", "sim_original_bill", bill);

        assertFalse(r.isSuccess());
        // The message shows the blue remain formatted with two decimals, as 50.00.
        assertEquals("剩余可红冲金额必须大于拟开红票金额,对应蓝票剩余可红冲金额为“50.00”", r.getMessage());
        // A refused redsave stores no bill at all.
        assertTrue(MemStore.records("sim_original_bill").isEmpty());
    }

    @Test
    void blueInvoiceOfTheBillsOwnOrgIsChecked() {
        MemStore.clear();
        DynamicObject bill = redBill("80");
        // A second org with its own invoice 0002. The bill is switched to that org and number, so
        // the same refusal with 50.00 shows that invoice 0002 of that org was the one checked
        // against -80.
        DynamicObject org = save("bdm_org", "name", "分公司");
        save("sim_vatinvoice", "invoiceno", "0002", "orgid", org.getPkValue(),
                "remainredamount", new BigDecimal("50"), "canredtaxamount", new BigDecimal("6.5"));
        bill.set("orgid", org);
        bill.set("blueinvoiceno", "0002");

        OperationResult r = Driver.runOperation("redsave", "sim_original_bill", bill);

        assertFalse(r.isSuccess());
        assertEquals("剩余可红冲金额必须大于拟开红票金额,对应蓝票剩余可红冲金额为“50.00”", r.getMessage());
    }
}
