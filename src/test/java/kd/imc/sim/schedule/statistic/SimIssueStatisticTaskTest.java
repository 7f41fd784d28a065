/*
 * Checks that "sim_issue_statistic" sends yesterday's issue statistics to the stubbed HTTP service
 * and then deletes the rows it sent. The test saves an enterprise with an invoice permission and a
 * bdm_aws_config client id. It also saves one application statistic from yesterday, one from
 * today, and two failure statistics from yesterday. Only the HTTP calls made during the run are
 * compared, by slicing from the count taken just before it.
 */
package kd.imc.sim.schedule.statistic;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SimIssueStatisticTaskTest {

    @Test
    void reportsYesterdaysStatisticsAndDeletesThem() {
        MemStore.clear();
        // 86400000 ms is 24 hours, so the timestamp lies one day before now.
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91STAT1", "name", "甲公司");
        save("bdm_invoice_permission", "epinfo", ep, "authstate", "1", "servergroup", "0");
        save("bdm_aws_config", "taxno", "91STAT1", "clientid", "c-1");
        save("sim_bill_auto_statistic", "taxno", "91STAT1", "taxname", "甲公司", "statistictype", "1",
                "createdate", yesterday, "totalsize", 5L, "validatedsize", 4L, "successsize", 3L);
        // The row dated today must not be sent or deleted; it is the one application record left
        // after the run.
        save("sim_bill_auto_statistic", "taxno", "91STAT1", "createdate", new Date(), "totalsize", 9L);
        save("sim_issue_fall_statistic", "taxno", "91STAT1", "taxname", "甲公司", "createdate", yesterday,
                "reasoncode", "E1", "failcount", 2L, "issuechannel", "0");
        save("sim_issue_fall_statistic", "taxno", "91STAT1", "taxname", "甲公司", "createdate", yesterday,
                "reasoncode", "E2", "failcount", 1L, "issuechannel", "0");
        int before = OuterServers.httpCalls().size();

        // the task first waits a random while; the host cuts the wait short
        Thread.currentThread().interrupt();
        try {
            Driver.runTask("sim_issue_statistic", Collections.emptyMap());
        } finally {
            // Thread.interrupted clears the flag in finally, so the interrupt does not carry over
            // to later code on this thread even if the task throws.
            Thread.interrupted();
        }

        List<JSONObject> sent = OuterServers.httpCalls().subList(before, OuterServers.httpCalls().size());
        // Exactly two calls are expected, in this order: application statistics, then failure
        // statistics.
        assertEquals(List.of("sim_issue_apply_statistic", "sim_issue_fail_statistic"),
                sent.stream().map(c -> c.getString("url")).collect(Collectors.toList()));
        // successSize is 3, from yesterday's row only; today's row, with totalsize 9, is not part
        // of the report.
        assertEquals(3L, sent.get(0).getLongValue("successSize"));
        // Both of yesterday's failure rows, E1 and E2, go out in the one call as two failReasons.
        assertEquals(2, sent.get(1).getJSONArray("failReasons").size());
        assertEquals(1, MemStore.records("sim_bill_auto_statistic").size());
        assertEquals(0, MemStore.records("sim_issue_fall_statistic").size());
    }
}
