/*
 * Runs the delete and issue operations on vehicle invoices to check that each is blocked by the
 * record's issue status. The records come from the shared save helper with only billno and
 * issuestatus set.
 */
package kd.imc.sim.formplugin.vehicle.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class VehicleInvoiceBatchOpTest {

    /**
     * Saves a minimal record. The rules tested here need nothing beyond these two fields.
     */
    static DynamicObject vehicle(String billNo, String issueStatus) {
        return save("sim_vatinvoice_vehicles", "billno", billNo, "issuestatus", issueStatus);
    }

    @Test
    void failedInvoiceIsDeletedButAnIssuedOneIsKept() {
        MemStore.clear();
        DynamicObject failed = vehicle("JDC-0001", "3");
        DynamicObject issued = vehicle("JDC-0002", "0");

        // Both keys go to one delete. Each record is judged on its own, so one can pass while the
        // other is refused.
        OperationResult r = Driver.runOperation("delete", "sim_vatinvoice_vehicles", failed.getPkValue(), issued.getPkValue());

        // Only the status-"3" record is deleted.
        assertEquals(1, r.getSuccessPkIds().size());
        assertNull(BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "sim_vatinvoice_vehicles"));
        // The status-"0" record is kept, and the message names it by its bill number.
        assertTrue(r.getMessage().contains("单据编号JDC-0002已开票成功，不能进行该操作。"), r.getMessage());
    }

    @Test
    void submittedInvoiceCannotBeIssuedAgain() {
        MemStore.clear();
        // Status "4" makes issuing refuse the record.
        DynamicObject submitted = vehicle("JDC-0003", "4");
        OperationResult r = Driver.runOperation("issue", "sim_vatinvoice_vehicles", submitted.getPkValue());
        assertFalse(r.isSuccess());
        assertEquals("单据编号JDC-0003正在开票中，不能进行该操作。", r.getMessage());
    }
}
