/*
 * Runs submit on two kinds of bill. A red-flush bill (billsourcetype B) from AR_FINARBILL, saved
 * at A, moves to B, gets pushar 1 and itemcount 1, and loses its travelers rows. A reopen bill
 * (billsourcetype D) is linked through a sim_bill_relation of type 1 to a red bill with an empty
 * invoicecode; it is refused and stays at A.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillSubmitPluginTest {

    @Test
    void redFlushBillIsSubmitted() {
        MemStore.clear();
        // Built and saved directly rather than through save(), so the item row and the travelers
        // row are stored with the bill.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "R1");
        bill.set("billstatus", "A");
        bill.set("billsourcetype", "B");
        bill.set("systemsource", "AR_FINARBILL");
        bill.getDynamicObjectCollection("sim_original_bill_item").addNew().set("taxrate", "0.13");
        // One traveler row, which submit is expected to clear.
        bill.getDynamicObjectCollection("travelers").addNew().set("name", "x");
        SaveServiceHelper.save(new DynamicObject[] {bill});

        OperationResult r = Driver.runOperation("submit", "sim_original_bill", bill.getPkValue());

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        assertEquals("B", stored.getString("billstatus"));
        // pushar 1 is expected for this AR_FINARBILL source once submitted.
        assertEquals("1", stored.getString("pushar"));
        assertEquals(1, stored.getInt("itemcount"));
        assertTrue(stored.getDynamicObjectCollection("travelers").isEmpty());
    }

    @Test
    void reopenBillWaitsForRedInvoice() {
        MemStore.clear();
        // The red bill's empty invoicecode is what leaves its invoice not yet issued in this
        // setup.
        DynamicObject red = save("sim_original_bill", "billno", "R1", "billsourcetype", "B", "invoicecode", "");
        DynamicObject reopen = save("sim_original_bill", "billno", "D1", "billstatus", "A", "billsourcetype", "D");
        // The relation runs from the red bill (sbillid) to the reopen bill (tbillid), with
        // relationtype 1.
        save("sim_bill_relation", "sbillid", red.getPkValue(), "tbillid", reopen.getPkValue(), "relationtype", "1");

        OperationResult r = Driver.runOperation("submit", "sim_original_bill", reopen.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("对应“红冲单”关联“发票”未开票，无法提交审核。", r.getMessage());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(reopen.getPkValue(), "sim_original_bill").getString("billstatus"));
    }
}
