/*
 * Checks the type "3" sync inside "sim_auto_handle_invoice_business". On the configured run day it
 * creates one data import of last month for the org, and a second run on the same day adds
 * nothing. The first test sets the run day through runToday. The second test saves no config,
 * which shows the task's fallback day.
 */
package kd.imc.sim.schedule.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import kd.imc.sim.schedule.redconfirm.AutoHandleInvoiceBusinessTaskTest;
import org.junit.jupiter.api.Test;

class InvoiceDataAutoSyncImplTest {

    @Test
    void dataSyncOnItsDayImportsLastMonthOncePerOrg() {
        MemStore.clear();
        AutoHandleInvoiceBusinessTaskTest.runToday();
        DynamicObject org = AutoDownRedConfirmTaskTest.org("91330000DS0000001A");
        // The task is made with task rather than syncTask, so querytime keeps whatever task gives
        // it.
        DynamicObject task = AutoDownRedConfirmTaskTest.task("3", org);
        task.set("invoicetype", "026");
        SaveServiceHelper.save(new DynamicObject[] {task});

        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());
        // A second run on the same day; the single import asserted below shows the org is not
        // imported twice.
        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());

        List<DynamicObject> imports = MemStore.records("sim_his_inv_data_import");
        assertEquals(1, imports.size());
        DynamicObject imp = imports.get(0);
        assertEquals("1", imp.getString("datatype"));
        assertEquals("1", imp.getString("downloadchannel"));
        assertEquals(1, imp.getDynamicObjectCollection("entryentity").size());
        DynamicObject entry = imp.getDynamicObjectCollection("entryentity").get(0);
        // The entry's month is one month before today, formatted as yyyy-MM. minusMonths carries
        // January back to December of the previous year.
        assertEquals(LocalDate.now().minusMonths(1).format(DateTimeFormatter.ofPattern("yyyy-MM")), entry.getString("detailinvoicedate"));
        assertEquals("026", entry.getString("detailinvoicetype"));
    }

    @Test
    void dataSyncWaitsForItsDay() {
        MemStore.clear();
        SaveServiceHelper.save(new DynamicObject[] {AutoDownRedConfirmTaskTest.task("3", AutoDownRedConfirmTaskTest.org("91330000DS0000002B"))});
        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());
        // With no imc_config row, an import appears only when today is the 5th, so the expected
        // count is 1 on that day and 0 on every other day.
        assertEquals(LocalDate.now().getDayOfMonth() == 5 ? 1 : 0, MemStore.records("sim_his_inv_data_import").size());
    }
}
