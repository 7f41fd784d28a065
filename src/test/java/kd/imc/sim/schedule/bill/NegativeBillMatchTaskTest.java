/*
 * Provides ruleAndBlueInvoice, which the match-batch test also uses, and tests the negative-bill
 * match task when it is driven by a request map instead of a batch record. The red bill comes from
 * BillAsyncProcessTaskTest.bill with its item's remaining fields filled in. The request names the
 * bill by id, together with its org and the rule. The task is expected to create and match one
 * match bill, mark the blue invoice occupied and update the red bill's matchstatus.
 */
package kd.imc.sim.schedule.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class NegativeBillMatchTaskTest {

    /** A matching rule (by invoice type and buyer, items by goods name, on amounts) and a normal blue invoice of 200 + 26. */
    static DynamicObject ruleAndBlueInvoice() {
        // The rule is built with new DynamicObject instead of newDynamicObject and saved in the
        // same call as the invoice; callers use only its primary key.
        DynamicObject rule = new DynamicObject("bdm_match_ori_inv_setting");
        rule.set("matchbasis", "0");
        // Both fields are comma-separated field names, so fixtures meant to pair with this invoice
        // set the same invoicetype, buyername and goodsname values.
        rule.set("headfield", "invoicetype,buyername");
        rule.set("itemfield", "goodsname");
        DynamicObject blue = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The invoice's 200.00 exceeds the red bill's -100.00 in size, so this one invoice can
        // absorb the whole red amount.
        Object[] kv = {"invoicetype", "026", "buyername", "乙公司", "invoicestatus", "0", "issuestatus", "0", "invoicecode", "",
            "invoiceno", "24000000000000000888", "issuetime", new Date(), "invoiceamount", new BigDecimal("200.00"), "occupystatus", "0"};
        for (int i = 0; i < kv.length; i += 2) {
            blue.set((String) kv[i], kv[i + 1]);
        }
        DynamicObject item = blue.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "办公用品");
        item.set("taxrate", "0.13");
        item.set("amount", new BigDecimal("200.00"));
        item.set("tax", new BigDecimal("26.00"));
        SaveServiceHelper.save(new DynamicObject[] {rule, blue});
        return rule;
    }

    /** A red original bill of -100 - 13 still wholly to match. */
    static DynamicObject redBill(String billNo) {
        DynamicObject red = BillAsyncProcessTaskTest.bill(billNo, new BigDecimal("-100.00"), new BigDecimal("-13.00"));
        DynamicObject item = red.getDynamicObjectCollection("sim_original_bill_item").get(0);
        // The remaining amount is amount plus tax, -100.00 + -13.00 = -113.00, next to a remaining
        // tax of -13.00 and a remaining quantity of -1.
        item.set("remainvalidamount", new BigDecimal("-113.00"));
        item.set("remainvalidtax", new BigDecimal("-13.00"));
        item.set("remainvalidnum", BigDecimal.ONE.negate());
        // Saved again because bill had already saved the item without these remaining fields.
        SaveServiceHelper.save(new DynamicObject[] {red});
        return red;
    }

    @Test
    void redBillIsMatchedAgainstTheBlueInvoice() {
        MemStore.clear();
        DynamicObject rule = ruleAndBlueInvoice();
        DynamicObject red = redBill("NBM-001");
        Map<String, Object> request = new HashMap<>();
        // pks is a list of ids, here a single one; orgId must be this bill's own org, because bill
        // gives every bill a new org.
        request.put("pks", List.of(red.getLong("id")));
        request.put("orgId", red.getDynamicObject("orgid").getPkValue());
        request.put("matchRule", rule.getPkValue());
        request.put("mergeBill", false);
        request.put("mergeBillDetail", false);
        request.put("redreason", "01");

        // The request reaches the task under the key "request" in its parameter map.
        Driver.runTask("sim_negative_bill_match", Map.of("request", request));

        List<DynamicObject> matchBills = MemStore.records("sim_match_bill");
        assertEquals(1, matchBills.size());
        DynamicObject matchBill = matchBills.get(0);
        assertEquals("0", matchBill.getString("matchstatus"));
        // The match bill was created by the task, not the test; its matched amount is again the
        // item amount without tax.
        assertEquals(0, new BigDecimal("-100.00").compareTo(matchBill.getBigDecimal("matchamount")));
        DynamicObject blue = MemStore.records("sim_vatinvoice").get(0);
        assertEquals("1", blue.getString("occupystatus"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(red.getPkValue(), "sim_original_bill").getString("matchstatus"));
    }
}
