/*
 * Tests cancel_match on sim_match_bill and provides the setup shared by the other match-bill
 * tests. matched clears the store, then saves an occupied invoice, a negative bill N1 with one
 * item of -113, a match bill whose subentry points at the invoice, and a sim_matchbill_relation
 * from the bill to the match bill. It returns them as bill, match bill, invoice, the order callers
 * index by. assertRevoked checks that every part of that setup is undone: the bill's statuses and
 * item amount are restored, the match bill and the relation are deleted, and the invoice is
 * released.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class MatchBillRevokeOpPluginTest {

    /** A negative bill (match status 0) matched to an occupied blue invoice by an unpushed match bill (target {@code target}). */
    public static DynamicObject[] matched(String target) {
        // Clears the store here so callers don't have to. As a result, anything a caller saved
        // before calling it is lost.
        MemStore.clear();
        DynamicObject invoice = save("sim_vatinvoice", "invoiceno", "0001", "occupystatus", "1");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "N1");
        bill.set("matchstatus", "0");
        bill.set("confirmstate", "1");
        bill.set("hsbz", "1");
        DynamicObject item = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        item.set("taxamount", new BigDecimal("-113"));
        // remainvalidamount starts at 0 while taxamount is -113. assertRevoked expects a cancel to
        // restore it to the full -113.
        item.set("remainvalidamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject match = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        match.set("pushdownstatus", "0");
        // Tests pass 0, or pass 1 where red confirm bills are attached to the match.
        match.set("matchtarget", target);
        DynamicObject sub = match.getDynamicObjectCollection("sim_original_bill_item").addNew()
                .getDynamicObjectCollection("subentryentity").addNew();
        sub.set("oriinvoiceid", invoice.getPkValue());
        sub.set("pushstatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {match});
        // This relation row is the only stored link from the bill to the match bill, and
        // assertRevoked expects it removed.
        save("sim_matchbill_relation", "sbillid", bill.getPkValue(), "tbillid", match.getPkValue());
        return new DynamicObject[] {bill, match, invoice};
    }

    /** Asserts the match of {@link #matched} is undone. */
    static void assertRevoked(DynamicObject[] m) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(m[0].getPkValue(), "sim_original_bill");
        assertEquals("-1", bill.getString("matchstatus"));
        assertEquals("0", bill.getString("confirmstate"));
        assertEquals(0, new BigDecimal("-113").compareTo(bill.getDynamicObjectCollection("sim_original_bill_item").get(0)
                .getBigDecimal("remainvalidamount")));
        // The match bill must be deleted outright, which shows up as a null load by its key.
        assertNull(BusinessDataServiceHelper.loadSingle(m[1].getPkValue(), "sim_match_bill"));
        assertTrue(MemStore.records("sim_matchbill_relation").isEmpty());
        assertEquals("0", BusinessDataServiceHelper.loadSingle(m[2].getPkValue(), "sim_vatinvoice").getString("occupystatus"));
    }

    @Test
    void cancelMatchRestoresBillAndReleasesInvoice() {
        DynamicObject[] m = matched("0");

        OperationResult r = Driver.runOperation("cancel_match", "sim_match_bill", m[1].getPkValue());

        assertTrue(r.isSuccess());
        assertRevoked(m);
    }

    @Test
    void issuedRedConfirmBlocksCancel() {
        DynamicObject[] m = matched("1");
        // The refusal message names RC1, so the subentry below must link to this confirm bill
        // through redconfirmpk and carry confirmissuestatus 1.
        DynamicObject confirm = save("sim_red_confirm_bill", "number", "RC1", "issuestatus", "0");
        DynamicObject sub = m[1].getDynamicObjectCollection("sim_original_bill_item").get(0)
                .getDynamicObjectCollection("confirmsubentryentity").addNew();
        sub.set("redconfirmpk", confirm.getPkValue());
        sub.set("confirmissuestatus", "1");
        // m[1] is saved again so the added confirm subentry is stored before the operation loads
        // the match bill by key.
        SaveServiceHelper.save(new DynamicObject[] {m[1]});

        OperationResult r = Driver.runOperation("cancel_match", "sim_match_bill", m[1].getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("已存在匹配的红字确认单RC1已经开具发票，不能取消。", r.getMessage());
        // After the refused cancel, the match bill must still be stored.
        assertNotNull(BusinessDataServiceHelper.loadSingle(m[1].getPkValue(), "sim_match_bill"));
    }
}
