/*
 * Checks the pre-check of batch_revoke on red confirmation bills. A bill whose seller tax number
 * matches the org and whose enteridentity is 0 passes, and the message names that tax number. A
 * bill whose seller and buyer tax numbers both differ from the org's is refused.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest.bill;
import static kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest.org;
import static kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillBeforeConfirmOrRefuseOpTest.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillBeforeRevokeOpTest {

    @Test
    void sellerRevokesItsUnconfirmedEntry() {
        MemStore.clear();
        long orgId = org();
        DynamicObject bill = bill("91310000MA1K000001", "02");
        // enteridentity is set before saving so that the stored record carries it when the
        // operation reloads the bill.
        bill.set("enteridentity", "0");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        OperationResult result = run("batch_revoke", orgId, bill);
        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(result.getMessage().contains("91310000MA1K000001"), result.getMessage());
    }

    @Test
    void billOfNeitherPartyCannotBeRevoked() {
        MemStore.clear();
        long orgId = org();
        DynamicObject bill = bill("91110000MA0000000X", "02");
        // The buyer tax number is changed as well, so neither party matches, which is the case the
        // refusal message names.
        bill.set("buyertaxno", "91110000MA0000000Y");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        OperationResult result = run("batch_revoke", orgId, bill);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("组织关联税号与红字确认单购方、销方信息不一致，不能“撤销”。"), result.getMessage());
    }
}
