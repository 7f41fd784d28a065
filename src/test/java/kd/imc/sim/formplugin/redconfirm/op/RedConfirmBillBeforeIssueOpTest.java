/*
 * Checks the pre-check that runs before red-flushing red confirmation bills, through the shared
 * run helper with operation key btn_red. Every bill comes from confirmed() and belongs to the org
 * returned by org(). One test expects success with a JSON message carrying taxNo, org and account.
 * The other expects a refusal when the bill's seller tax number differs from the org's linked one.
 * Each test clears MemStore first so that records from earlier tests do not leak in.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillBeforeIssueOpTest {

    /**
     * Builds a bill through the shared bill helper with confirm status 04, sets the given org and
     * applicant 0, and saves it so that the operation can reload it by primary key.
     */
    private static DynamicObject confirmed(long orgId, String salerTaxNo) {
        DynamicObject bill = bill(salerTaxNo, "04");
        bill.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bdm_org"));
        bill.set("applicant", "0");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    void sellerOrgMayRedFlushItsConfirmedBills() {
        MemStore.clear();
        long orgId = org();
        // Two bills with the same seller tax number are passed, so the whole batch passes only
        // when every bill matches.
        OperationResult result = run("btn_red", orgId, confirmed(orgId, "91310000MA1K000001"),
                confirmed(orgId, "91310000MA1K000001"));
        assertTrue(result.isSuccess(), result.getMessage());
        JSONObject json = JSONObject.parseObject(result.getMessage());
        assertEquals("91310000MA1K000001", json.getString("taxNo"));
        assertEquals(String.valueOf(orgId), json.getString("org"));
        assertEquals("acc1", json.getString("account"));
    }

    @Test
    void billOfAnotherTaxNumberIsRefused() {
        MemStore.clear();
        long orgId = org();
        // Seller tax number 91110000MA0000000X differs from the one the first test succeeds with,
        // which is what triggers the refusal.
        OperationResult result = run("btn_red", orgId, confirmed(orgId, "91110000MA0000000X"));
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("组织“关联税号”与“红字确认单税号”不一致，不能红冲。"), result.getMessage());
    }
}
