/*
 * Tests the red operation on sim_match_bill, which issues a red invoice against the blue invoice
 * that a match bill points at. matchBill stores a seller, an issued blue invoice of 200 whose one
 * item has num 2, and a match bill whose single subentry matched 100 amount plus 13 tax of that
 * item. NegativeBillRedOpPluginTest reuses it. redInvoice finds the red invoice among the stored
 * invoices, and assertBluePartRed checks the blue invoice after a flush. Callers must clear
 * MemStore first, because matchBill does not and both lookups take the first record that matches.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

public class MatchBillRedOpPluginTest {

    /** A match bill (status {@code matchStatus}) whose one detail matched 100 + 13 of a stored, issued blue invoice. */
    public static DynamicObject matchBill(String matchStatus) {
        // Registers the seller under the same tax number that the blue invoice carries in
        // salertaxno below.
        CreateInvoicePluginNewTest.seller("91110000000000007A");
        DynamicObject blue = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        blue.set("invoicecode", "011");
        blue.set("invoiceno", "0001");
        blue.set("issuetype", "0");
        blue.set("orderno", "BLUE007");
        blue.set("issuestatus", IssueStatusEnum.ok.getCode());
        blue.set("invoicetype", "10xdp");
        blue.set("salertaxno", "91110000000000007A");
        blue.set("orgid", RequestContext.get().getOrgId());
        blue.set("invoicestatus", "0");
        blue.set("invoiceamount", new BigDecimal("200"));
        // remainredamount starts equal to invoiceamount, so flushing the matched 100 should leave
        // 100, which is what assertBluePartRed expects.
        blue.set("remainredamount", new BigDecimal("200"));
        DynamicObject blueItem = blue.getDynamicObjectCollection("items").addNew();
        blueItem.set("goodsname", "paper");
        blueItem.set("amount", new BigDecimal("200"));
        blueItem.set("num", new BigDecimal("2"));
        SaveServiceHelper.save(new DynamicObject[] {blue});
        DynamicObject match = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        match.set("billno", "M1");
        match.set("matchstatus", matchStatus);
        // The subentry sits under the first sim_original_bill_item row of the match bill. Its keys
        // are set only after the blue invoice is saved, so they point at a stored invoice and
        // item.
        DynamicObject sub = match.getDynamicObjectCollection("sim_original_bill_item").addNew()
                .getDynamicObjectCollection("subentryentity").addNew();
        sub.set("oriinvoiceid", blue.getPkValue());
        sub.set("oriitemid", blueItem.getPkValue());
        sub.set("oriitemamount", new BigDecimal("100"));
        sub.set("oriitemtax", new BigDecimal("13"));
        sub.set("pushstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {match});
        return match;
    }

    /** The stored blue invoice, part red: 100 of its 200 left. */
    public static void assertBluePartRed() {
        // Finds the blue invoice by its number 0001 rather than by key, so callers don't need to
        // keep the object.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", new QFilter("invoiceno", "=", "0001").toArray());
        assertEquals("2", blue.getString("invoicestatus"));
        // compareTo is used instead of equals so that a difference in scale, such as 100 against
        // 100.00, doesn't fail the check.
        assertEquals(0, new BigDecimal("100").compareTo(blue.getBigDecimal("remainredamount")));
    }

    public static DynamicObject redInvoice() {
        // Red invoices are told apart from the blue one by issuetype 1, since the blue one is
        // saved with 0. Returns null when none was stored, which unmatchedBillIsNotFlushed relies
        // on.
        List<DynamicObject> reds = MemStore.records("sim_vatinvoice");
        return reds.stream().filter(i -> "1".equals(i.getString("issuetype"))).findFirst().orElse(null);
    }

    @Test
    void redFlushIssuesRedInvoiceOfMatchedAmount() {
        MemStore.clear();
        DynamicObject match = matchBill("0");
        OperateOption option = OperateOption.create();
        // Passes autoIssue 1 as an operation variable. The test then expects the red invoice to be
        // already issued, not just created.
        option.setVariableValue("autoIssue", "1");

        OperationResult r = OperationServiceHelper.executeOperate("red", "sim_match_bill", new Object[] {match.getPkValue()}, option);

        assertTrue(r.isSuccess());
        DynamicObject red = redInvoice();
        assertEquals("0001", red.getString("blueinvoiceno"));
        // The red invoice must get its own order number and not reuse the blue invoice's BLUE007.
        assertNotEquals("BLUE007", red.getString("orderno"));
        // result is passed as the assertion message, so a failed issue shows its own text.
        assertEquals(IssueStatusEnum.ok.getCode(), red.getString("issuestatus"), red.getString("result"));
        assertBluePartRed();
        // The matched 100 amount plus 13 tax gives a red total of -113. The blue item's 200 covers
        // num 2, so 100 is one unit, hence num -1.
        assertEquals(0, new BigDecimal("-113").compareTo(red.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("-1").compareTo(red.getDynamicObjectCollection("items").get(0).getBigDecimal("num")));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(match.getPkValue(), "sim_match_bill");
        // After the flush, the matched subentry's pushstatus goes from 0 to 1, and exactly one
        // sim_match_inv_relation record exists.
        assertEquals("1", stored.getDynamicObjectCollection("sim_original_bill_item").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getString("pushstatus"));
        assertEquals(1, MemStore.records("sim_match_inv_relation").size());
    }

    @Test
    void unmatchedBillIsNotFlushed() {
        MemStore.clear();
        // With matchstatus 1 instead of 0, the operation refuses with the message naming bill M1
        // and stores no red invoice.
        DynamicObject match = matchBill("1");

        OperationResult r = Driver.runOperation("red", "sim_match_bill", match.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("匹配单“M1”未匹配到蓝票，不能红冲。", r.getMessage());
        assertEquals(null, redInvoice());
    }
}
