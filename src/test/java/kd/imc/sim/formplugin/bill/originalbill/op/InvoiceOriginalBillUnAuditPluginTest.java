/*
 * Runs unaudit on audited bills (billstatus C, comprehensive status 01) made by bill() with the
 * given close status. An open bill (0) goes back to A with comprehensive status 11. A closed bill
 * (1) is refused with a message naming billno B2 and keeps status C.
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

class InvoiceOriginalBillUnAuditPluginTest {

    private static DynamicObject bill(String no, String closeStatus) {
        // Only billno and closestatus vary between the tests.
        return save("sim_original_bill", "billno", no, "billstatus", "C", "comprehensivestatus", "01", "closestatus", closeStatus);
    }

    @Test
    void unauditReturnsBillToStatus11() {
        MemStore.clear();
        DynamicObject b = bill("B1", "0");

        OperationResult r = Driver.runOperation("unaudit", "sim_original_bill", b.getPkValue());

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "sim_original_bill");
        assertEquals("A", stored.getString("billstatus"));
        assertEquals("11", stored.getString("comprehensivestatus"));
    }

    @Test
    void closedBillIsRefused() {
        MemStore.clear();
        DynamicObject b = bill("B2", "1");

        OperationResult r = Driver.runOperation("unaudit", "sim_original_bill", b.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("所选单据“B2”为已关闭单据，请重新选择。", r.getMessage());
        // The refused bill is read back to show that it was not changed.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(b.getPkValue(), "sim_original_bill").getString("billstatus"));
    }
}
