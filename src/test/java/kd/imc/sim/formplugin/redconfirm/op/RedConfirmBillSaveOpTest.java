/*
 * Checks the save operation on sim_red_confirm_bill. bill() clears the store and saves a blue
 * invoice with amount 100 and tax 13. It then builds an unsaved bill against that invoice with two
 * rows, whose originseq runs 2 then 1, each with amount -30 and tax -3.9. The first test expects
 * save to sort the rows by originseq, renumber seq and fill taxamount. The second expects a tax
 * mismatch and a bad email to be reported in one run, with nothing stored.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillSaveOpTest {

    private static DynamicObject bill(String headTax) {
        // Clearing here rather than in each test keeps the single blue invoice as the only
        // sim_vatinvoice record for both tests.
        MemStore.clear();
        save("sim_vatinvoice", "invoicecode", "", "invoiceno", "24000000000000000001", "invoiceamount", new BigDecimal("100"),
                "totaltax", new BigDecimal("13"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        bill.set("billno", "HZ001");
        bill.set("status", "A");
        bill.set("applicant", "2");
        bill.set("redreason", "01");
        bill.set("originalinvoicecode", "");
        bill.set("originalinvoiceno", "24000000000000000001");
        bill.set("invoiceamount", new BigDecimal("-60"));
        // Head tax is a parameter. The rows sum to -3.9 + -3.9 = -7.8, so -7.8 matches them and -7
        // does not.
        bill.set("totaltax", new BigDecimal(headTax));
        // Total is the head amount plus the matching tax: -60 + -7.8 = -67.8.
        bill.set("totalamount", new BigDecimal("-67.8"));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        // Rows are added in descending originseq, so the save has to reorder them for the
        // assertions to hold.
        for (int seq = 2; seq >= 1; seq--) {
            DynamicObject item = items.addNew();
            item.set("originseq", seq);
            item.set("goodsname", "*服务*咨询费" + seq);
            item.set("goodscode", "3040000000000000000");
            item.set("taxrate", "0.13");
            item.set("amount", new BigDecimal("-30"));
            item.set("tax", new BigDecimal("-3.9"));
        }
        return bill;
    }

    @Test
    void saveSortsRowsByOriginalLineAndStores() {
        DynamicObject bill = bill("-7.8");
        // The unsaved object itself is passed to the operation, not a primary key.
        OperationResult result = Driver.runOperation("save", "sim_red_confirm_bill", bill);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        DynamicObjectCollection items = stored.getDynamicObjectCollection("items");
        assertEquals(2, items.size());
        assertEquals(1, items.get(0).getInt("originseq"));
        // After sorting, seq is renumbered 1 and 2 in row order.
        assertEquals(1, items.get(0).getInt("seq"));
        assertEquals(2, items.get(1).getInt("seq"));
        // A row's taxamount is amount plus tax: -30 + -3.9 = -33.9. compareTo is used so that a
        // difference in scale does not fail the check.
        assertEquals(0, new BigDecimal("-33.9").compareTo(items.get(0).getBigDecimal("taxamount")));
    }

    @Test
    void badEmailAndHeadTaxNotMatchingRowsAreBothRefused() {
        DynamicObject bill = bill("-7");
        // An address without an at sign adds a second error alongside the tax mismatch.
        bill.set("buyeremail", "no-at-sign");
        OperationResult result = Driver.runOperation("save", "sim_red_confirm_bill", bill);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("明细税额之和应与单据头税额一致"), result.getMessage());
        assertTrue(result.getMessage().contains("交付邮箱“no-at-sign”格式不正确"), result.getMessage());
        // With either error present, the bill is not stored at all.
        assertTrue(MemStore.records("sim_red_confirm_bill").isEmpty());
    }
}
