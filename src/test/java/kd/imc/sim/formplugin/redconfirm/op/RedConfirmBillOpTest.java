/*
 * Checks a failed btn_confirm. A bill with upload status 1, confirm status 03 and number
 * 00000000000000000009 is rejected. The message names serial number ORD1 and the reason that the
 * red confirmation bill does not exist, and that reason is kept in failreason on the stored bill.
 */
package kd.imc.sim.formplugin.redconfirm.op;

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

class RedConfirmBillOpTest {

    @Test
    void confirmNotAcceptedByTaxBureauIsReportedAndKept() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        bill.set("uploadstatus", "1");
        bill.set("confirmstatus", "03");
        bill.set("number", "00000000000000000009");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The message takes its serial number from orderno ORD1, set by newBill, not from the bill
        // number.
        OperationResult result = Driver.runOperation("btn_confirm", "sim_red_confirm_bill", bill.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("流水号ORD1确认操作失败：红字确认单不存在。"), result.getMessage());
        assertEquals("红字确认单不存在", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill").getString("failreason"));
    }
}
