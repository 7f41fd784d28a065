/*
 * Checks that save on sim_lqpt_summary allows one summary per enterprise and month. The first save
 * of the helper's summary succeeds. A second one for the same org, enterprise and current month
 * fails with a message and leaves a single record. The helper is shared with the re-summary and
 * confirm tests.
 */
package kd.imc.sim.formplugin.lqpt.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimLqptSummarySaveOpTest {

    /** A summary of this month for an org on the direct lqpt channel (not saved). */
    static DynamicObject summary() {
        // The tax number here is the salertaxno the re-summary test gives its invoices, and the
        // issue channel is "4".
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91310000MA1K000001", "issuechannel", "4");
        DynamicObject org = save("bdm_org", "epinfo", ep);
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
        summary.set("org", org);
        summary.set("epinfo", ep);
        // summarymonth is the current moment, so two summaries built at different instants of this
        // month must still count as the same month.
        summary.set("summarymonth", new Date());
        return summary;
    }

    @Test
    void oneSummaryPerEnterpriseAndMonth() {
        MemStore.clear();
        DynamicObject first = summary();
        OperationResult result = Driver.runOperation("save", "sim_lqpt_summary", first);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(1, MemStore.records("sim_lqpt_summary").size());

        // The second summary is built by hand because calling summary() again would create a new
        // enterprise and org, and so no clash.
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
        second.set("org", first.get("org"));
        second.set("epinfo", first.get("epinfo"));
        second.set("summarymonth", new Date());
        result = Driver.runOperation("save", "sim_lqpt_summary", second);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("“汇总数据”，无法新增。"), result.getMessage());
        // The failed save leaves the store at one record.
        assertEquals(1, MemStore.records("sim_lqpt_summary").size());
    }
}
