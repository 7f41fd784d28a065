/*
 * Runs save on a bill built by bill(), which also resets the store. The bill has one row of 100
 * plus 13 tax and one deduction row of 5. When the header total matches the row's 113, the save
 * succeeds and fills in derived fields. When the total is 120, the save is refused with a message
 * quoting the header values, and nothing is stored.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillSavePluginTest {

    /** A bill whose one row is 100 + 13 = 113 and whose header total is {@code total}; goods matching is not forced. */
    private static DynamicObject bill(String total) {
        MemStore.clear();
        save("imc_config", "configtype", "sim_original_bill", "configkey", "forceGoodsMatch", "configvalue", "0");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "B1");
        bill.set("billstatus", "A");
        bill.set("taxationstyle", "0");
        bill.set("invoiceamount", new BigDecimal("100"));
        bill.set("totaltax", new BigDecimal("13"));
        bill.set("totalamount", new BigDecimal(total));
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("amount", new BigDecimal("100"));
        item.set("tax", new BigDecimal("13"));
        item.set("taxamount", new BigDecimal("113"));
        item.set("taxrate", "0.13");
        // A deduction row that the save is expected to drop, as the first test asserts.
        bill.getDynamicObjectCollection("deductions").addNew().set("deductionamount", new BigDecimal("5"));
        return bill;
    }

    @Test
    void consistentBillIsSavedWithDerivedFields() {
        DynamicObject bill = bill("113");
        // The spaces in the phone number are expected to be stripped on save, leaving 13800000000.
        bill.set("buyerphone", "138 0000 0000");

        OperationResult r = Driver.runOperation("save", "sim_original_bill", bill);

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        // itemcount is the number of item rows, 1 here, and billtaxrate takes the single row's
        // rate of 0.13.
        assertEquals(1, stored.getInt("itemcount"));
        assertEquals("0.13", stored.getString("billtaxrate"));
        assertEquals("13800000000", stored.getString("buyerphone"));
        // Deductions are emptied on save even though one row was added.
        assertTrue(stored.getDynamicObjectCollection("deductions").isEmpty());
    }

    @Test
    void headerTotalDifferentFromRowsIsRefused() {
        DynamicObject bill = bill("120");

        OperationResult r = Driver.runOperation("save", "sim_original_bill", bill);

        assertFalse(r.isSuccess());
        // Only totalamount differs, 120 against the row's 113; the message reports the header's
        // 120.00, 13.00 and 100.00 with two decimals.
        assertEquals("当前明细总价税合计、总税额、总金额不等于单据头价税合计、税额、金额，请修改。单据价税合计120.00元，税额13.00元，不含税金额100.00元。",
                r.getMessage());
        // A refused save stores no bill.
        assertTrue(MemStore.records("sim_original_bill").isEmpty());
    }
}
