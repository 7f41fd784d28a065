/*
 * Runs delete on bills and checks what is removed with them. Deleting a red bill with billsource 6
 * removes the bill and every sim_bill_relation whose tbillid is that bill. It also clears
 * billstatus on the blue invoice that matches its blueinvoicecode and blueinvoiceno. A bill with
 * billsource 2 is refused with a message and kept.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillDeleteOpTest {

    @Test
    void deletingRedBillFreesBlueInvoiceAndRelations() {
        MemStore.clear();
        // The blue invoice starts at billstatus C; after the delete it is expected to be empty.
        DynamicObject blue = save("sim_vatinvoice", "invoicecode", "011", "invoiceno", "0001", "billstatus", "C");
        // billsourcetype B, confirmstate 0 and validstate 0 are all part of the passing setup, and
        // blueinvoicecode and blueinvoiceno point to the invoice above.
        DynamicObject red = save("sim_original_bill", "billno", "R1", "billsource", "6", "billstatus", "A",
                "confirmstate", "0", "validstate", "0", "billsourcetype", "B", "blueinvoicecode", "011", "blueinvoiceno", "0001");
        // A relation whose target is the red bill; sbillid 42 refers to no saved record.
        DynamicObject relation = save("sim_bill_relation", "sbillid", 42L, "tbillid", red.getPkValue());

        OperationResult r = Driver.runOperation("delete", "sim_original_bill", red.getPkValue());

        assertTrue(r.isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(red.getPkValue(), "sim_original_bill"));
        assertNull(BusinessDataServiceHelper.loadSingle(relation.getPkValue(), "sim_bill_relation"));
        // The status is cleared to an empty string, not to null.
        assertEquals("", BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "sim_vatinvoice").getString("billstatus"));
    }

    @Test
    void billFromOtherSourceIsKept() {
        MemStore.clear();
        // Same states as the passing case except billsource 2, so the refusal comes from the
        // source alone.
        DynamicObject bill = save("sim_original_bill", "billno", "B2", "billsource", "2", "billstatus", "A",
                "confirmstate", "0", "validstate", "0");

        OperationResult r = Driver.runOperation("delete", "sim_original_bill", bill.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("删除失败，只有“Excel导入”或“手工新增”的单据才可以删除。", r.getMessage());
        assertNotNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill"));
    }
}
