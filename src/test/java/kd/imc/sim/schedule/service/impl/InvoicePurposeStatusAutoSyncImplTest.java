/*
 * Checks the type "4" sync inside "sim_auto_handle_invoice_business": it runs only on a day listed
 * in the task's querytime, and then imports as many entries as its timeperiod. runOn clears the
 * store and saves a task with querytime "0," plus the given day and timeperiod "2". It then runs
 * the task and returns the import records.
 */
package kd.imc.sim.schedule.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import kd.imc.sim.schedule.redconfirm.AutoHandleInvoiceBusinessTaskTest;
import org.junit.jupiter.api.Test;

class InvoicePurposeStatusAutoSyncImplTest {

    private static List<DynamicObject> runOn(String taxNo, int day) {
        MemStore.clear();
        DynamicObject task = AutoHandleInvoiceBusinessTaskTest.syncTask("4", AutoDownRedConfirmTaskTest.org(taxNo));
        // On the 17th, for example, the test passes "0,17" when it wants the task to run and
        // "0,18" when it does not.
        task.set("querytime", "0," + day);
        task.set("timeperiod", "2");
        SaveServiceHelper.save(new DynamicObject[] {task});
        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());
        return MemStore.records("sim_his_inv_data_import");
    }

    @Test
    void purposeStatusSyncOnAQueryDayImportsItsMonths() {
        List<DynamicObject> imports = runOn("91330000PS0000001A", LocalDate.now().getDayOfMonth());
        assertEquals(1, imports.size());
        assertEquals("2", imports.get(0).getString("datatype"));
        // A timeperiod of "2" gives two entries.
        assertEquals(2, imports.get(0).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void purposeStatusSyncSkipsOtherDays() {
        // Tomorrow's day number never equals today's, including at the end of a month where it
        // wraps to 1, so the task must create no import.
        assertEquals(0, runOn("91330000PS0000002B", LocalDate.now().plusDays(1).getDayOfMonth()).size());
    }
}
