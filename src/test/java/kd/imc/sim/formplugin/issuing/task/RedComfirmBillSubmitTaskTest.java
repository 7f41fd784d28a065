/*
 * Runs the sim_red_confirm_bill_submit task over one red confirm bill with billstatus "A" and
 * checks that the bill is still there and still "A". In this state the scheduled run neither
 * submits nor removes it.
 */
package kd.imc.sim.formplugin.issuing.task;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedComfirmBillSubmitTaskTest {

    @Test
    void scheduledRunLeavesTheRedConfirmBillsAlone() {
        MemStore.clear();
        // Only billstatus is set on the bill.
        save("sim_red_confirm_bill", "billstatus", "A");

        Driver.runTask("sim_red_confirm_bill_submit", new HashMap<>());

        assertEquals(1, MemStore.records("sim_red_confirm_bill").size());
        assertEquals("A", MemStore.records("sim_red_confirm_bill").get(0).getString("billstatus"));
    }
}
