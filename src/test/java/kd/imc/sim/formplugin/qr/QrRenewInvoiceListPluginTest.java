/*
 * Saves one renew record, opens the sim_scan_renew_record list through the stub driver and checks
 * two things: QrRenewInvoiceListPlugin is the first plugin attached, and the stored row is shown
 * with its oldinvoiceno.
 */
package kd.imc.sim.formplugin.qr;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class QrRenewInvoiceListPluginTest {

    @Test
    void listShowsTheRenewRecords() {
        // Clearing the store first keeps rows left by other tests out, so exactly one row is
        // expected.
        MemStore.clear();
        save("sim_scan_renew_record", "oldinvoiceno", "24000000000000000009", "status", "1");
        FormView list = Driver.openList("sim_scan_renew_record");
        assertTrue(list.getPlugins().get(0) instanceof QrRenewInvoiceListPlugin);
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals("24000000000000000009", list.getBillList().getRows().get(0).getString("oldinvoiceno"));
    }
}
