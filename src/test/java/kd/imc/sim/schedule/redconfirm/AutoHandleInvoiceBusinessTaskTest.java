/*
 * Holds helpers shared by the invoice sync tests and checks that
 * "sim_auto_handle_invoice_business" turns each enabled sync task into one import record for its
 * org. syncTask returns an unsaved task, so callers can change fields such as enable, querytime or
 * timeperiod before they save it. runToday saves the imc_config row that names today as the run
 * day, which the type "3" sync needs. Tests clear MemStore first, because saved rows stay in the
 * store across tests.
 */
package kd.imc.sim.schedule.redconfirm;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class AutoHandleInvoiceBusinessTaskTest {

    /** An invoice sync task of the type for the org, due today. */
    public static DynamicObject syncTask(String type, DynamicObject org) {
        DynamicObject task = AutoDownRedConfirmTaskTest.task(type, org);
        task.set("querytime", "all");
        return task;
    }

    /** Makes today the configured run day of the monthly sync ("sim_his_inv_data_imp" task_date). */
    public static void runToday() {
        // The value is today's day of the month, for example "17" on the 17th, so the configured
        // day matches whatever day the test runs.
        save("imc_config", "configtype", "sim_his_inv_data_imp", "configkey", "task_date", "configvalue",
                String.valueOf(LocalDate.now().getDayOfMonth()));
    }

    @Test
    void enabledSyncTasksEachCreateTheirImportTask() {
        MemStore.clear();
        runToday();
        DynamicObject org = AutoDownRedConfirmTaskTest.org("91330000IS0000001A");
        // The fourth task belongs to a second org and is disabled, so the org check on every
        // import shows that it produced nothing.
        DynamicObject off = syncTask("4", AutoDownRedConfirmTaskTest.org("91330000IS0000002B"));
        off.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {syncTask("4", org), syncTask("7", org), syncTask("3", org), off});

        Driver.runTask("sim_auto_handle_invoice_business", new HashMap<>());

        List<DynamicObject> imports = MemStore.records("sim_his_inv_data_import");
        // Types "4", "7" and "3" give datatypes "2", "3" and "1". Sorting the datatypes makes the
        // check independent of the order in which the task creates the imports.
        assertEquals(List.of("1", "2", "3"), imports.stream().map(i -> i.getString("datatype")).sorted().collect(Collectors.toList()));
        imports.forEach(i -> assertEquals(org.getLong("id"), i.getLong("org.id")));
    }
}
