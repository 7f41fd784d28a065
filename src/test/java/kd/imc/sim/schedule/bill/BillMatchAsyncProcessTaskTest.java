/*
 * Exercises the match-batch task on sim_bill_batch records with operate "match" that point at a
 * match bill through matchbillid. The happy path chains the fixtures in order: the rule and the
 * 200 + 26 blue invoice from NegativeBillMatchTaskTest, a red original bill, a -113.00 match bill
 * linked to that red bill by a sim_matchbill_relation row, and then the batch. Two further tests
 * break the chain, once at the match bill and once at its rule, and expect the batch to end at
 * "-1".
 */
package kd.imc.sim.schedule.bill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class BillMatchAsyncProcessTaskTest {

    /**
     * Unlike BillAsyncProcessTaskTest.batch, the entry row has no billid; the batch reaches its
     * bill only through matchbillid, which may name a record that does not exist.
     */
    private static DynamicObject matchBatch(Object matchBillId) {
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("sim_bill_batch");
        batch.set("batchno", "PC-MATCH");
        batch.set("billformid", "sim_match_bill");
        batch.set("operate", "match");
        batch.set("batchstatus", "0");
        batch.set("matchbillid", matchBillId);
        batch.getDynamicObjectCollection("entryentity").addNew().set("processstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {batch});
        return batch;
    }

    @Test
    void matchBatchMatchesItsMatchBillAgainstTheBlueInvoice() {
        MemStore.clear();
        DynamicObject rule = NegativeBillMatchTaskTest.ruleAndBlueInvoice();
        DynamicObject red = BillAsyncProcessTaskTest.bill("BMA-001", new BigDecimal("-100.00"), new BigDecimal("-13.00"));
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // The match bill carries the same invoicetype and buyername as the blue invoice, and its
        // item the same goodsname, because those are the fields the rule lists.
        Object[] kv = {"billno", "BMA-001", "invoicetype", "026", "buyername", "乙公司", "salertaxno", "91310000BILL001",
            "matchrule", rule.getPkValue(), "matchstatus", "-1", "totalamount", new BigDecimal("-113.00")};
        for (int i = 0; i < kv.length; i += 2) {
            matchBill.set((String) kv[i], kv[i + 1]);
        }
        DynamicObject item = matchBill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("goodsname", "办公用品");
        item.set("amount", new BigDecimal("-100.00"));
        item.set("tax", new BigDecimal("-13.00"));
        item.set("num", BigDecimal.ONE.negate());
        SaveServiceHelper.save(new DynamicObject[] {matchBill});
        // The relation row links the red original bill (sbillid) to the match bill (tbillid). The
        // red bill's states are asserted after the run, and this row is the only link between the
        // two bills in the fixtures.
        save("sim_matchbill_relation", "sbillid", red.getPkValue(), "tbillid", matchBill.getPkValue());
        DynamicObject batch = matchBatch(matchBill.getPkValue());

        Driver.runTask("sim_bill_match_async_process", Collections.emptyMap());

        DynamicObject storedBatch = BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "sim_bill_batch");
        // batchresult serves as the failure message, so a failed match shows its reason.
        assertEquals("2", storedBatch.getString("batchstatus"), storedBatch.getString("batchresult"));
        assertEquals("1", storedBatch.getDynamicObjectCollection("entryentity").get(0).getString("processstatus"));
        DynamicObject matched = BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(), "sim_match_bill");
        assertEquals("0", matched.getString("matchstatus"));
        // The matched amount of -100.00 is the item amount without the -13.00 tax; it stays within
        // the blue invoice's 200.00.
        assertEquals(0, new BigDecimal("-100.00").compareTo(matched.getBigDecimal("matchamount")));
        // The blue invoice is the only sim_vatinvoice record, so index 0 is that invoice; its
        // occupystatus was saved as "0".
        assertEquals("1", MemStore.records("sim_vatinvoice").get(0).getString("occupystatus"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(red.getPkValue(), "sim_original_bill");
        assertEquals("0", bill.getString("matchstatus"));
        assertEquals("2", bill.getString("batchstatus"));
    }

    @Test
    void batchOfAMissingMatchBillFails() {
        MemStore.clear();
        // The store has just been cleared, and no match bill is saved before the batch names id
        // 999L.
        DynamicObject batch = matchBatch(999L);

        Driver.runTask("sim_bill_match_async_process", Collections.emptyMap());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "sim_bill_batch");
        assertEquals("-1", stored.getString("batchstatus"));
        assertEquals("未查寻到匹配单", stored.getString("batchresult"));
    }

    @Test
    void batchOfAMatchBillWhoseRuleIsGoneFails() {
        MemStore.clear();
        // Here the match bill exists, but its matchrule of 999L names no rule saved in this test.
        DynamicObject matchBill = save("sim_match_bill", "billno", "BMA-002", "matchrule", 999L, "matchstatus", "-1");
        DynamicObject batch = matchBatch(matchBill.getPkValue());

        Driver.runTask("sim_bill_match_async_process", Collections.emptyMap());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "sim_bill_batch");
        assertEquals("-1", stored.getString("batchstatus"));
        assertEquals("-1", stored.getDynamicObjectCollection("entryentity").get(0).getString("processstatus"));
    }
}
