/*
 * Runs submit on a saved invoice and checks that it succeeds, moves billstatus from "A" to "B" and
 * keeps the order number. The stored record is reloaded, so the checks see what the operation
 * persisted rather than the object the test holds.
 */
package kd.imc.sim.formplugin.issuing.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class AbstractSubmitOpTest {

    @Test
    void submitOfAnInvoiceRunsWithThePreparedFields() {
        MemStore.clear();
        // The invoice starts with occupystatus "0" and billstatus "A", the state the submit is
        // expected to move on from.
        DynamicObject inv = save("sim_vatinvoice", "orderno", "ORD077", "occupystatus", "0", "billstatus", "A");

        OperationResult r = Driver.runOperation("submit", "sim_vatinvoice", inv.getPkValue());

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("ORD077", stored.getString("orderno"));
    }
}
