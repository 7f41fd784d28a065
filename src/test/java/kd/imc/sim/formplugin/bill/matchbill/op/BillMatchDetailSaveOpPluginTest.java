/*
 * Exercises the save operation of sim_match_bill on the setup from
 * MatchBillRevokeOpPluginTest.matched, which clears the store and returns the negative bill, the
 * match bill and the occupied invoice in that order. One test points the match detail at a second
 * invoice and expects occupation to move to it, the source bill's statuses to change and the match
 * bill's pushstatus to be reset. The other attaches a red confirm bill that is already occupied
 * and expects the save to be refused. occupy rereads each invoice from the store, so the checks
 * see what the operation persisted.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import org.junit.jupiter.api.Test;

class BillMatchDetailSaveOpPluginTest {

    /**
     * Reloads by primary key and reads occupystatus from that load, because the instance passed in
     * need not reflect what the operation wrote.
     */
    private static String occupy(DynamicObject invoice) {
        return BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice").getString("occupystatus");
    }

    @Test
    void rematchMovesOccupationAndUpdatesSourceBill() {
        DynamicObject[] m = MatchBillRevokeOpPluginTest.matched("0");
        DynamicObject other = save("sim_vatinvoice", "invoiceno", "0002", "occupystatus", "0");
        // Loads the match bill anew, so the save runs on the stored state plus only the edits made
        // below.
        DynamicObject match = BusinessDataServiceHelper.loadSingle(m[1].getPkValue(), "sim_match_bill");
        match.set("matchstatus", "5");
        match.getDynamicObjectCollection("sim_original_bill_item").get(0).getDynamicObjectCollection("subentryentity").get(0)
                .set("oriinvoiceid", other.getPkValue());

        OperationResult r = Driver.runOperation("save", "sim_match_bill", match);

        assertTrue(r.isSuccess());
        // The one save must both release the first invoice, back to 0, and occupy the new one, at
        // 1.
        assertEquals("0", occupy(m[2]));
        assertEquals("1", occupy(other));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(m[0].getPkValue(), "sim_original_bill");
        assertEquals("5", bill.getString("matchstatus"));
        assertEquals("01", bill.getString("comprehensivestatus"));
        // pushstatus is read from a fresh load of the match bill and must be -1 after the save.
        assertEquals("-1", BusinessDataServiceHelper.loadSingle(match.getPkValue(), "sim_match_bill").getString("pushstatus"));
    }

    @Test
    void redConfirmBillOccupiedElsewhereIsRefused() {
        DynamicObject[] m = MatchBillRevokeOpPluginTest.matched("1");
        DynamicObject confirm = save("sim_red_confirm_bill", "number", "RC1", "occupystatus", "1");
        DynamicObject match = BusinessDataServiceHelper.loadSingle(m[1].getPkValue(), "sim_match_bill");
        match.getDynamicObjectCollection("sim_original_bill_item").get(0).getDynamicObjectCollection("confirmsubentryentity")
                .addNew().set("redconfirmpk", confirm.getPkValue());

        OperationResult r = Driver.runOperation("save", "sim_match_bill", match);

        assertFalse(r.isSuccess());
        assertEquals("确认单“[RC1]”已占用，请选择其他确认单。", r.getMessage());
    }
}
