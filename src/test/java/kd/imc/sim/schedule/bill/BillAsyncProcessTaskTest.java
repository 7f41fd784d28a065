/*
 * Holds the fixture builders that the other schedule tests share. bill saves an original bill with
 * one item, and batch saves a sim_bill_batch whose entry rows point at given bills. Both builders
 * save before they return, so callers get records that already have primary keys. The test runs
 * the asynchronous bill task on an "issue" batch of one valid and one invalid bill, then checks
 * the result of each row, the good bill's batch state and the single invoice issued.
 */
package kd.imc.sim.schedule.bill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class BillAsyncProcessTaskTest {

    /** A blue original bill that passes BillValidaterHelper: seller, buyer, one item whose sums match. */
    public static DynamicObject bill(String billNo, BigDecimal amount, BigDecimal tax) {
        // Every call saves a new bdm_org, so two bills built in one test belong to different orgs
        // unless the caller reassigns orgid, as BillAutoIssueTaskTest does.
        DynamicObject org = save("bdm_org", "name", "甲公司");
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // Flat name/value pairs applied by the loop below. billproperties follows the sign of
        // amount, so a negative amount gives "-1", and totalamount is amount + tax, e.g. 100.00 +
        // 13.00 = 113.00.
        Object[] kv = {"billno", billNo, "orgid", org, "invoicetype", "026", "billproperties", amount.signum() < 0 ? "-1" : "1",
            "salertaxno", "91310000BILL001", "salername", "甲公司", "buyername", "乙公司", "jqbh", "499000000002",
            "invoiceamount", amount, "totaltax", tax, "totalamount", amount.add(tax), "closestatus", "0",
            "confirmstate", "0", "validstate", "0", "billstatus", "C", "specialtype", "", "createdate", new Date()};
        // Steps by two: index i holds the field name and i + 1 its value, so an odd-length array
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            b.set((String) kv[i], kv[i + 1]);
        }
        DynamicObject item = b.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("goodsname", "办公用品");
        item.set("goodscode", "1060201070000000000");
        item.set("taxrate", "0.13");
        item.set("num", BigDecimal.ONE);
        // With quantity one, price equals amount, and the item's amount and tax equal the header's
        // invoiceamount and totaltax.
        item.set("price", amount);
        item.set("amount", amount);
        item.set("tax", tax);
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /**
     * Builds a batch of the given operate and JSON config over sim_original_bill, with one entry
     * row per bill in argument order. Each row stores the bill's primary key, so callers pass
     * bills returned by bill. batchno is "PC-" plus operate, so two batches with the same operate
     * in one test share a number.
     */
    static DynamicObject batch(String operate, String config, DynamicObject... bills) {
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("sim_bill_batch");
        batch.set("batchno", "PC-" + operate);
        batch.set("operate", operate);
        batch.set("batchstatus", "0");
        batch.set("billformid", "sim_original_bill");
        batch.set("jsonconfig", config);
        batch.set("createdate", new Date());
        for (DynamicObject b : bills) {
            DynamicObject row = batch.getDynamicObjectCollection("entryentity").addNew();
            row.set("billid", b.getPkValue());
            row.set("billno", b.getString("billno"));
            row.set("processstatus", "0");
        }
        SaveServiceHelper.save(new DynamicObject[] {batch});
        return batch;
    }

    @Test
    void issueBatchIssuesItsBillsThroughTheDevice() {
        MemStore.clear();
        DynamicObject good = bill("ASYNC-001", new BigDecimal("100.00"), new BigDecimal("13.00"));
        DynamicObject bad = bill("ASYNC-002", new BigDecimal("50.00"), new BigDecimal("6.50"));
        // Blanking the buyer name after the first save makes this bill fail validation, and the
        // second save makes the task read the blank.
        bad.set("buyername", "");
        SaveServiceHelper.save(new DynamicObject[] {bad});
        // Rows follow the argument order: row 0 is the good bill and row 1 the bad one.
        DynamicObject batch = batch("issue", "{\"mergeBill\":false,\"mergeBillDetail\":false,\"autoIssue\":true}", good, bad);

        Driver.runTask("sim_bill_async_process", Collections.emptyMap());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(batch.getPkValue(), "sim_bill_batch");
        // With one passing and one failing row the batch ends at "3", whereas the all-passing
        // batches in the other tests end at "2".
        assertEquals("3", stored.getString("batchstatus"));
        List<DynamicObject> rows = stored.getDynamicObjectCollection("entryentity");
        assertEquals("1", rows.get(0).getString("processstatus"));
        assertEquals("-1", rows.get(1).getString("processstatus"));
        // The failing row carries the validation message for the empty buyer name.
        assertEquals("“购方名称”不能为空。", rows.get(1).getString("result"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(good.getPkValue(), "sim_original_bill").getString("batchstatus"));
        List<DynamicObject> invoices = MemStore.records("sim_vatinvoice");
        assertEquals(1, invoices.size());
        // The invoice's result field serves as the assertion message, so a failed issue shows its
        // reason.
        assertEquals("0", invoices.get(0).getString("issuestatus"), invoices.get(0).getString("result"));
        // Only the good bill was issued, 100.00 + 13.00 = 113.00; the bad bill's 56.50 is not
        // included.
        assertEquals(0, new BigDecimal("113.00").compareTo(invoices.get(0).getBigDecimal("totalamount")));
    }
}
