/*
 * Tests cancel_match started on the negative bill from MatchBillRevokeOpPluginTest.matched. It
 * must undo the same match that cancelling the match bill undoes, and it is refused when the
 * bill's matchstatus is -1.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import org.junit.jupiter.api.Test;

class NegativeBillRevokeOpPluginTest {

    @Test
    void cancelMatchOfNegativeBillRevokesItsMatchBill() {
        DynamicObject[] m = MatchBillRevokeOpPluginTest.matched("0");

        OperationResult r = Driver.runOperation("cancel_match", "sim_original_bill", m[0].getPkValue());

        assertTrue(r.isSuccess());
        MatchBillRevokeOpPluginTest.assertRevoked(m);
    }

    @Test
    void unprocessedBillCannotBeCancelled() {
        DynamicObject[] m = MatchBillRevokeOpPluginTest.matched("0");
        // -1 is the matchstatus that assertRevoked expects after a cancel, so a bill already at -1
        // is refused with the message below.
        m[0].set("matchstatus", "-1");
        SaveServiceHelper.save(new DynamicObject[] {m[0]});

        OperationResult r = Driver.runOperation("cancel_match", "sim_original_bill", m[0].getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("未处理的负数开票申请单不支持取消匹配。", r.getMessage());
    }
}
