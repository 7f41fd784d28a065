/*
 * Checks the type "7" sync inside "sim_auto_handle_invoice_business". One run creates a file
 * import for the org with datatype "3" and downloadchannel "2", and a second run on the same day
 * adds nothing. Unlike the type "3" sync, no imc_config run day is saved before the run.
 */
package kd.imc.sim.schedule.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import kd.imc.sim.schedule.redconfirm.AutoHandleInvoiceBusinessTaskTest;
import org.junit.jupiter.api.Test;

class InvoiceFileAutoSyncImplTest {

    @Test
    void fileSyncRunsOncePerOrgADayOverItsPeriod() {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.org("91330000FS0000001A");
        DynamicObject task = AutoHandleInvoiceBusinessTaskTest.syncTask("7", org);
        // A timeperiod of "3" goes with the three entries asserted on the import.
        task.set("timeperiod", "3");
        SaveServiceHelper.save(new DynamicObject[] {task});

        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());
        // The second run on the same day must not add a second import for the org.
        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());

        List<DynamicObject> imports = MemStore.records("sim_his_inv_data_import");
        assertEquals(1, imports.size());
        assertEquals("3", imports.get(0).getString("datatype"));
        assertEquals("2", imports.get(0).getString("downloadchannel"));
        assertEquals(3, imports.get(0).getDynamicObjectCollection("entryentity").size());
    }
}
