/*
 * Checks the pre-check of batch_submit. A bill from RedConfirmBillUploadOpTest.newBill, with
 * enteridentity 0, passes and its message JSON carries the seller tax number. The same bill
 * switched to enteridentity 1 is refused with the message that a buyer-entered bill cannot be
 * entered by the seller.
 */
package kd.imc.sim.formplugin.redconfirm.op;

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

class RedConfirmBillBeforeUploadOpTest {

    @Test
    void sellerMaySubmitItsOwnEntry() {
        MemStore.clear();
        long orgId = org();
        // newBill has already saved the record, so no extra save is needed before running the
        // operation.
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        OperationResult result = run("batch_submit", orgId, bill);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("91310000MA1K000001", JSONObject.parseObject(result.getMessage()).getString("taxNo"));
    }

    @Test
    void buyerEntryCannotBeSubmittedBySeller() {
        MemStore.clear();
        long orgId = org();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        // Changing enteridentity after newBill needs a second save, because the operation reads
        // the stored record.
        bill.set("enteridentity", "1");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        OperationResult result = run("batch_submit", orgId, bill);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("红字确认单为“购方录入”，销方不能进行“录入”操作。"), result.getMessage());
    }
}
