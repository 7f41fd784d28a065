/*
 * Checks that the sim_callback task resends failed callback logs. The test stores a callback
 * config that points business system ERP01 at a URL, then stores two failed logs of different ages
 * and runs the task through the stub driver. It then reloads each log and searches the recorded
 * outer HTTP calls. The objects returned by save are never reread, so reload is the way the test
 * sees what the task wrote.
 */
package kd.imc.sim.formplugin.openapi.callback;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class CallbackTaskTest {

    private static DynamicObject failedLog(String invoiceNo, long ageMillis) {
        // Each log starts at status "2" with retry_times 1, and create_time is now minus
        // ageMillis. For example, 3600_000L backdates a log by one hour and 30_000L by thirty
        // seconds.
        return save("invsm_callback_log", "create_time", new Date(System.currentTimeMillis() - ageMillis), "callback_status",
                "2", "business_type", "invoice.open", "targetsystem", "erp", "business_system_code", "ERP01", "invoiceno",
                invoiceNo, "retry_times", 1);
    }

    private static DynamicObject reload(DynamicObject log) {
        return BusinessDataServiceHelper.loadSingle(log.getPkValue(), "invsm_callback_log");
    }

    @Test
    void failedCallbacksOfTheLastTwoDaysAreSentAgain() {
        MemStore.clear();
        save("invsm_callback_config", "business_system_code", "ERP01", "callbackurl", "http://erp.test/callback/invoice");
        DynamicObject old = failedLog("24000000000000000101", 3600_000L);
        DynamicObject recent = failedLog("24000000000000000102", 30_000L);

        Driver.runTask("sim_callback", new HashMap<>());

        // The hour-old log must move to "0" with retry_times raised from 1 to 2, while the
        // thirty-second-old log must stay at "2" untouched.
        assertEquals("0", reload(old).getString("callback_status"));
        assertEquals(2, reload(old).getInt("retry_times"));
        assertEquals("2", reload(recent).getString("callback_status"));
        // The resend must go to the configured URL, and its body must carry the old log's invoice
        // number.
        assertTrue(OuterServers.httpCalls().stream().anyMatch(c -> "http://erp.test/callback/invoice".equals(c.getString("url"))
                && c.toJSONString().contains("24000000000000000101")));
    }
}
