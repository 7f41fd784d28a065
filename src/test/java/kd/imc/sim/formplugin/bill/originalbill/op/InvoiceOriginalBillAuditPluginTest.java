/*
 * Runs the audit operation on saved bills and reads the records back to check what it did. A
 * submitted bill (status B) that passes becomes C with comprehensive status 01, and the invoice
 * sharing its invoicecode and invoiceno gets billstatus D. A bill with closestatus 1 is refused
 * with a message naming its billno and stays at B.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillAuditPluginTest {

    @Test
    void auditResetsStatusAndMarksTracedInvoice() {
        MemStore.clear();
        // This invoice starts with an empty billstatus; the audit is expected to set it to D.
        DynamicObject invoice = save("sim_vatinvoice", "invoicecode", "011", "invoiceno", "0001", "billstatus", "");
        // Carries the same code 011 and number 0001 as the invoice above, and the test relies on
        // that pairing to link the two; billsourcetype C is part of the passing setup.
        DynamicObject bill = save("sim_original_bill", "billno", "B1", "billstatus", "B", "comprehensivestatus", "12",
                "billsourcetype", "C", "invoicecode", "011", "invoiceno", "0001");

        OperationResult r = Driver.runOperation("audit", "sim_original_bill", bill.getPkValue());

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        assertEquals("C", stored.getString("billstatus"));
        assertEquals("01", stored.getString("comprehensivestatus"));
        assertEquals("D", BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice").getString("billstatus"));
    }

    @Test
    void closedBillIsRefused() {
        MemStore.clear();
        DynamicObject bill = save("sim_original_bill", "billno", "B2", "billstatus", "B", "closestatus", "1");

        OperationResult r = Driver.runOperation("audit", "sim_original_bill", bill.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("所选单据“B2”为已关闭单据，请重新选择。", r.getMessage());
        // The refusal leaves the stored status unchanged.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill").getString("billstatus"));
    }
}
