/*
 * Covers btn_revoke in two ways. A bill entered with btn_submit and then revoked ends with confirm
 * status 08. A bill marked as uploaded with govuuid nosuchuuid fails: the message names ORD1 and
 * the reason, the status stays 02, and failreason keeps the reason.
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

class RedConfirmBillRevokeOpTest {

    @Test
    void sellerRevokesItsEnteredBill() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        // Submitting first gives the bill the number and govuuid that the upload test shows
        // btn_submit sets, so revoke acts on an entered bill.
        assertTrue(Driver.runOperation("btn_submit", "sim_red_confirm_bill", bill.getPkValue()).isSuccess());
        OperationResult result = Driver.runOperation("btn_revoke", "sim_red_confirm_bill", bill.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("08", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill").getString("confirmstatus"));
    }

    @Test
    void billUnknownToTaxBureauStaysAndKeepsReason() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        bill.set("uploadstatus", "1");
        bill.set("confirmstatus", "02");
        // govuuid nosuchuuid matches no entry, which drives the failure about the bill not
        // existing.
        bill.set("govuuid", "nosuchuuid");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        OperationResult result = Driver.runOperation("btn_revoke", "sim_red_confirm_bill", bill.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("流水号ORD1撤销操作失败：红字确认单不存在。"), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        // A failed revoke leaves the confirm status unchanged, so 02 is expected to remain.
        assertEquals("02", stored.getString("confirmstatus"));
        assertEquals("红字确认单不存在", stored.getString("failreason"));
    }
}
