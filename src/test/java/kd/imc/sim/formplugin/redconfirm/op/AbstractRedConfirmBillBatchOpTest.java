/*
 * Runs batch_revoke through the run helper of RedConfirmBillBeforeConfirmOrRefuseOpTest to check
 * two shared batch rules. When bills belong to different accounts, the operation still succeeds
 * but the account in its JSON message is empty. A bill whose batchstatus shows another batch run
 * is refused.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest.bill;
import static kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest.org;
import static kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

/** The shared batch checks, through the batch revoke that uses them. */
class AbstractRedConfirmBillBatchOpTest {

    @Test
    void billsOfTwoAccountsGiveNoCommonAccount() {
        MemStore.clear();
        long orgId = org();
        DynamicObject a = bill("91310000MA1K000001", "01");
        // Both bills get the same number, RC plus the tax number's length of 18, so only their
        // primary keys differ.
        DynamicObject b = bill("91310000MA1K000001", "01");
        // a keeps acc1 and b moves to acc2, so the selection has no single account.
        b.set("account", "acc2");
        SaveServiceHelper.save(new DynamicObject[] {b});
        OperationResult result = run("batch_revoke", orgId, a, b);
        assertTrue(result.isSuccess(), result.getMessage());
        // The result message is JSON, and its account is expected to be the empty string.
        assertEquals("", JSONObject.parseObject(result.getMessage()).getString("account"));
    }

    @Test
    void billInAnotherBatchRunIsLeftOut() {
        MemStore.clear();
        long orgId = org();
        DynamicObject bill = bill("91310000MA1K000001", "01");
        // This batchstatus value is the one that the expected refusal message quotes.
        bill.set("batchstatus", "确认中");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        OperationResult result = run("batch_revoke", orgId, bill);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("正在“确认中”，请稍后进行“撤销”。"), result.getMessage());
    }
}
