/*
 * Tests the auto-config dialog of the history import list. An enabled task of type "3" for the
 * current org makes the invoicedata box start ticked and the invoicestatus box start unticked.
 * Ticking invoicestatus and confirming closes the dialog and stores a second task of type "4".
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class HistoryInvoiceDataImportConfigPluginTest {

    @Test
    void showsTheEnabledTasksAndAddsTheNewChoice() {
        MemStore.clear();
        // The task is saved under the request context's org, the same context in which the dialog
        // opens.
        save("bdm_auto_task", "type", "3", "enable", "1", "org", RequestContext.get().getOrgId());
        FormView list = Driver.openList("sim_his_inv_data_import");
        Driver.click(list, "btn_autoconfig");
        FormView view = list.getChildren().values().iterator().next();
        assertEquals(Boolean.TRUE, view.getModel().getValue("invoicedata"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("invoicestatus"));

        Driver.setValue(view, "invoicestatus", Boolean.TRUE);
        Driver.click(view, "btnok");

        assertTrue(view.isClosed());
        // Index 1 is the new task, added after the seeded task at index 0.
        assertEquals("4", MemStore.records("bdm_auto_task").get(1).getString("type"));
    }
}
