/*
 * Runs the save operation on a gift receipt and checks its validator against the receipt-code
 * limit configured for the receipt's org in bdm_st_qr_code_manage. The receipt helper saves a
 * limit for org 7 and builds an unsaved receipt. That receipt has a goods row of 113 including 13
 * tax and a discount row of -11.3 including -1.3 tax.
 */
package kd.imc.sim.formplugin.giftreceipt.op.validater;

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

class GiftReceiptSaveValidatorTest {

    private static DynamicObject receipt(String limit) {
        // The limit row is keyed by orgid 7, the same value the receipt's org is set to.
        save("bdm_st_qr_code_manage", "orgid", 7L, "limit", new BigDecimal(limit));
        DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("sim_gift_receipt");
        receipt.set("org", 7L);
        receipt.set("source", "pos");
        receipt.set("invoicetype", "026");
        receipt.set("jqbh", "499000000001");
        DynamicObject goods = receipt.getDynamicObjectCollection("items").addNew();
        goods.set("rowtype", "2");
        goods.set("taxamount", new BigDecimal("113"));
        goods.set("tax", new BigDecimal("13"));
        DynamicObject discount = receipt.getDynamicObjectCollection("items").addNew();
        discount.set("rowtype", "1");
        discount.set("taxamount", new BigDecimal("-11.3"));
        discount.set("tax", new BigDecimal("-1.3"));
        return receipt;
    }

    @Test
    void receiptWithinLimitIsSaved() {
        MemStore.clear();
        // Net of tax the receipt comes to (113 - 11.3) - (13 - 1.3) = 101.7 - 11.7 = 90, which a
        // limit of 90 allows, so both rows are stored.
        DynamicObject receipt = receipt("90");

        OperationResult r = Driver.runOperation("save", "sim_gift_receipt", receipt);

        assertTrue(r.isSuccess());
        assertEquals(2, BusinessDataServiceHelper.loadSingle(receipt.getPkValue(), "sim_gift_receipt")
                .getDynamicObjectCollection("items").size());
    }

    @Test
    void receiptAboveLimitIsRefused() {
        MemStore.clear();
        // With a limit of 89.996, the 90 is over the limit, so save fails and nothing is stored.
        // The message shows the limit rounded to two places as 90.00.
        DynamicObject receipt = receipt("89.996");

        OperationResult r = Driver.runOperation("save", "sim_gift_receipt", receipt);

        assertFalse(r.isSuccess());
        assertEquals("超过小票码限额，小票码限额为“90.00”。", r.getMessage());
        assertTrue(MemStore.records("sim_gift_receipt").isEmpty());
    }
}
