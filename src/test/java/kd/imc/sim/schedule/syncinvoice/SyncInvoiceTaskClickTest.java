/*
 * Checks the message shown when a manual invoice sync ends, and that a repeat sync brings nothing
 * new. runSync sends the tax number with today as both start and end date, and runs
 * SyncDevInvoiceTask by its class name. It then returns the newest main-view message.
 */
package kd.imc.sim.schedule.syncinvoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SyncInvoiceTaskClickTest {
    private static final String TAX_NO = "91440300SYNC00001X";

    private static String runSync(String taxNo) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject dto = new JSONObject();
        dto.put("taxNo", taxNo);
        dto.put("startDate", today);
        dto.put("endDate", today);
        Map<String, Object> params = new HashMap<>();
        // Unlike the other tasks' requests, this one is put as a JSON string made by toJSONString.
        params.put("request", dto.toJSONString());
        Driver.runTask(SyncDevInvoiceTask.class.getName(), params);
        List<String> shown = JobDispatcherImpl.MAIN_VIEW.getMessages();
        return shown.get(shown.size() - 1);
    }

    @Test
    void endedSyncShowsHowManyInvoicesCameIn() {
        MemStore.clear();
        JSONObject req = new JSONObject();
        req.put("buyerName", "同步测试买方");
        OuterServers.issueInvoice(TAX_NO, req);
        OuterServers.issueInvoice(TAX_NO, req);

        // The test matches only the end of the message, so whatever text comes before the count
        // does not matter. Two invoices issued at the stub give two stored invoices.
        assertTrue(runSync(TAX_NO).endsWith("同步成功2条发票"));
        assertEquals(2, MemStore.records("sim_vatinvoice").size());
        // A second sync over the same day reports 0, so invoices already stored are not counted
        // again.
        assertTrue(runSync(TAX_NO).endsWith("同步成功0条发票"));
    }
}
