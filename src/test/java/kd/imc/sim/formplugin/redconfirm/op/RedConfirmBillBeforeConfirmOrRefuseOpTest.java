/*
 * Holds the fixtures shared by the red confirm bill operation tests and checks batch confirm and
 * batch refuse. org saves an enterprise with the seller tax number and an org linked to it. bill
 * saves an entered bill with a given seller and confirm status. run executes a list operation with
 * the org id in the option, as the list passes it. Confirming bills of the org's own seller
 * succeeds and returns JSON with taxNo and account, while a bill of another seller is refused.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class RedConfirmBillBeforeConfirmOrRefuseOpTest {

    /** An org bound to the enterprise of tax number 91310000MA1K000001; returns its id. */
    public static long org() {
        // Every call saves a new enterprise and org, so callers clear MemStore first.
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91310000MA1K000001", "name", "Seller Co");
        DynamicObject org = save("bdm_org", "name", "Seller Org", "epinfo", ep);
        return org.getLong("id");
    }

    static DynamicObject bill(String salerTaxNo, String confirmStatus) {
        // The number is "RC" plus the tax number's length, so tax numbers of equal length give
        // equal numbers, such as RC18 for the 18-character numbers used here. Every bill is saved
        // with uploadstatus "1" and account acc1.
        return save("sim_red_confirm_bill", "number", "RC" + salerTaxNo.length(), "uploadstatus", "1", "confirmstatus",
                confirmStatus, "salertaxno", salerTaxNo, "buyertaxno", "91440300MA5G000002", "account", "acc1");
    }

    /** Runs a list batch operation as the list does: the option carries the selected org. */
    static OperationResult run(String op, long orgId, DynamicObject... bills) {
        OperateOption option = OperateOption.create();
        // The org id is passed as a string under the variable name org.
        option.setVariableValue("org", String.valueOf(orgId));
        // Only the primary keys of the bills are passed to the operation.
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate(op, "sim_red_confirm_bill", ids, option);
    }

    @Test
    void sellerConfirmsBillsAwaitingIt() {
        MemStore.clear();
        long orgId = org();
        DynamicObject a = bill("91310000MA1K000001", "03");
        DynamicObject b = bill("91310000MA1K000001", "03");
        OperationResult result = run("batch_confirm", orgId, a, b);
        assertTrue(result.isSuccess(), result.getMessage());
        // Both bills have confirmstatus "03" and belong to the org's seller, so both ids must
        // succeed.
        assertEquals(2, result.getSuccessPkIds().size());
        JSONObject json = JSONObject.parseObject(result.getMessage());
        assertEquals("91310000MA1K000001", json.getString("taxNo"));
        assertEquals("acc1", json.getString("account"));
    }

    @Test
    void otherSellersBillIsRefused() {
        MemStore.clear();
        long orgId = org();
        // This tax number differs from the enterprise number bound to the org, so refuse must fail
        // with the seller-mismatch message.
        DynamicObject other = bill("91110000MA0000000X", "03");
        OperationResult result = run("batch_refuse", orgId, other);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("组织关联税号与红字确认单的“销方信息”不一致，不能进行“拒绝”操作。"), result.getMessage());
    }
}
