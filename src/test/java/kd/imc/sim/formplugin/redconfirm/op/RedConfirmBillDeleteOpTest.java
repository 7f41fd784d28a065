/*
 * Runs the delete operation on a bill saved by newBill with upload status 0, and checks that the
 * record is gone from the store afterwards.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillDeleteOpTest {

    @Test
    void notUploadedBillIsDeleted() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        OperationResult result = Driver.runOperation("delete", "sim_red_confirm_bill", bill.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        // loadSingle returning null for the same primary key is the evidence that the record was
        // removed.
        assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill"));
    }
}
