/*
 * Checks rollback on bills built by fromBill with source 5 and number 00000000000000000007. A bill
 * with upload status 0 and no confirm status is deleted by rollback. A bill with upload status 1
 * and confirm status 04 is refused with a message naming the bill number, and it stays stored.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillRollbackOpTest {

    /**
     * Starts from newBill, sets source, number and the two statuses, then saves again so that
     * rollback reads these values.
     */
    private static DynamicObject fromBill(String uploadStatus, String confirmStatus) {
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        bill.set("source", "5");
        bill.set("number", "00000000000000000007");
        bill.set("uploadstatus", uploadStatus);
        bill.set("confirmstatus", confirmStatus);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    void notUploadedBillMadeFromOriginalBillIsRemoved() {
        MemStore.clear();
        // Confirm status is passed as null, so only upload status 0 describes this bill's state.
        DynamicObject bill = fromBill("0", null);
        OperationResult result = Driver.runOperation("rollback", "sim_red_confirm_bill", bill.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill"));
    }

    @Test
    void enteredBillCannotBeRolledBack() {
        MemStore.clear();
        DynamicObject bill = fromBill("1", "04");
        OperationResult result = Driver.runOperation("rollback", "sim_red_confirm_bill", bill.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("红字确认单00000000000000000007为匹配蓝票生成，且红字确认单状态为已录入，不允许回退。"), result.getMessage());
        // A non-null load shows that a refused rollback leaves the record in place.
        assertNotNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill"));
    }
}
