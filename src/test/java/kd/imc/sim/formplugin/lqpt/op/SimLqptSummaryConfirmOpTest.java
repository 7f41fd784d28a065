/*
 * Runs summary_confirm on a saved summary and checks the stored status and result. It also checks
 * that a summary already at status "1" is refused with a message. The save-op helper does not save
 * its summary, so each test saves it first.
 */
package kd.imc.sim.formplugin.lqpt.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimLqptSummaryConfirmOpTest {

    @Test
    void confirmSendsTheSummaryAndStoresTheOutcome() {
        MemStore.clear();
        DynamicObject summary = SimLqptSummarySaveOpTest.summary();
        SaveServiceHelper.save(new DynamicObject[] {summary});
        OperationResult result = Driver.runOperation("summary_confirm", "sim_lqpt_summary", summary.getPkValue());
        // The result message is passed so that a failure shows its cause.
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(summary.getPkValue(), "sim_lqpt_summary");
        assertEquals("1", stored.getString("summarystatus"));
        // A successful confirm stores status "1" and leaves summaryresult empty.
        assertEquals("", stored.getString("summaryresult"));
    }

    @Test
    void confirmedSummaryIsNotConfirmedAgain() {
        MemStore.clear();
        DynamicObject summary = SimLqptSummarySaveOpTest.summary();
        // "1" is the status a successful confirm sets, so this models an already confirmed
        // summary.
        summary.set("summarystatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {summary});
        OperationResult result = Driver.runOperation("summary_confirm", "sim_lqpt_summary", summary.getPkValue());
        // The refusal comes back in the result rather than as an exception.
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("已确认的数据无需再次汇总确认。"), result.getMessage());
    }
}
