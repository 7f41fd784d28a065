/*
 * newBill is the shared starting bill for the red confirmation bill operation tests. It builds and
 * saves a bill for the org from RedConfirmBillBeforeConfirmOrRefuseOpTest.org(), with seller
 * 91310000MA1K000001, buyer 91440300MA5G000002, order ORD1, upload status 0 and one row. The tests
 * here run btn_submit. A fresh bill ends with upload status 1, confirm status 01, a number and a
 * govuuid, while a bill with returnstatus 1 is refused.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class RedConfirmBillUploadOpTest {

    /**
     * Does not clear MemStore, so callers clear it first. Other tests change fields and save
     * again, relying on the primary key set by the save here.
     */
    public static DynamicObject newBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        bill.set("billno", "HZ001");
        bill.set("orderno", "ORD1");
        // Loads the org record by the id from org(), so the bill points to the stored org.
        bill.set("org", BusinessDataServiceHelper.loadSingle(RedConfirmBillBeforeConfirmOrRefuseOpTest.org(), "bdm_org"));
        bill.set("applicant", "2");
        bill.set("enteridentity", "0");
        bill.set("uploadstatus", "0");
        bill.set("salertaxno", "91310000MA1K000001");
        bill.set("salername", "Seller Co");
        bill.set("buyertaxno", "91440300MA5G000002");
        bill.set("buyername", "Buyer Co");
        bill.set("originalinvoiceno", "24000000000000000001");
        bill.set("redreason", "01");
        // Head amounts agree with the single row: amount -100 plus tax -13 gives a total of -113.
        bill.set("invoiceamount", new BigDecimal("-100"));
        bill.set("totaltax", new BigDecimal("-13"));
        bill.set("totalamount", new BigDecimal("-113"));
        DynamicObject item = bill.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "*服务*咨询费");
        item.set("goodscode", "3040000000000000000");
        item.set("taxrate", "0.13");
        item.set("amount", new BigDecimal("-100"));
        item.set("tax", new BigDecimal("-13"));
        // Saving gives the bill its primary key, which the operations and later loads use.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    void submitEntersTheBillAtTheTaxBureau() {
        MemStore.clear();
        DynamicObject bill = newBill();
        OperationResult result = Driver.runOperation("btn_submit", "sim_red_confirm_bill", bill.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        assertEquals("1", stored.getString("uploadstatus"));
        assertEquals("01", stored.getString("confirmstatus"));
        // number and govuuid are only checked for presence, because their values come from the
        // entry step.
        assertNotNull(stored.getString("number"));
        assertNotNull(stored.getString("govuuid"));
    }

    @Test
    void returnedBillIsNotSubmitted() {
        MemStore.clear();
        DynamicObject bill = newBill();
        bill.set("returnstatus", "1");
        // returnstatus is saved before the operation so that the operation reads the changed
        // record.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        OperationResult result = Driver.runOperation("btn_submit", "sim_red_confirm_bill", bill.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("已被回退，不支持“录入”"), result.getMessage());
    }
}
