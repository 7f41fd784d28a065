/*
 * Runs recovery on three bills that all start at comprehensive status 00, then checks the status
 * each one gets. The result follows its billstatus: C with an invoice number gives 22, B gives 12
 * and A gives 11.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillRecoveryOpTest {

    private static DynamicObject bill(String billStatus, String invoiceNo) {
        // Every bill starts at 00, so whatever is stored afterwards was computed by recovery.
        return save("sim_original_bill", "billstatus", billStatus, "invoiceno", invoiceNo, "comprehensivestatus", "00");
    }

    @Test
    void recoveryRecomputesComprehensiveStatus() {
        MemStore.clear();
        DynamicObject issued = bill("C", "12345678");
        // The submitted and saved bills carry a null and an empty invoice number, so the results
        // 12 and 11 are reached with no invoice number set.
        DynamicObject submitted = bill("B", null);
        DynamicObject saved = bill("A", "");

        // All three ids go in one call, and each bill gets its own status.
        OperationResult r = Driver.runOperation("recovery", "sim_original_bill",
                issued.getPkValue(), submitted.getPkValue(), saved.getPkValue());

        assertTrue(r.isSuccess());
        assertEquals("22", status(issued));
        assertEquals("12", status(submitted));
        assertEquals("11", status(saved));
    }

    private static String status(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill").getString("comprehensivestatus");
    }
}
