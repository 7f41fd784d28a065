/*
 * Tests the list of negative bills waiting for matching, sim_negative_bill_match. The first test
 * checks that red-flushing a negative bill that already has a match bill issues the red invoice
 * and partly reds the blue one. The second checks that matching creates one batch task, and that a
 * bill with an info code is refused as already bound to a red confirmation bill. negativeBill
 * saves one negative bill plus one blue bill per call.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.bill.matchbill.op.MatchBillRedOpPluginTest;
import org.junit.jupiter.api.Test;

class NegativeBillMatchListPluginTest {

    /**
     * Each call saves a negative bill (billproperties "-1", number N1, organisation 1, type "026")
     * and an unlinked blue bill (billproperties "1"), both with confirmstate "0".
     */
    private static DynamicObject negativeBill(String infoCode) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "N1");
        bill.set("orgid", 1L);
        bill.set("billproperties", "-1");
        bill.set("confirmstate", "0");
        bill.set("invoicetype", "026");
        // A non-empty infocode is what marks the bill as bound to a red confirmation bill.
        bill.set("infocode", infoCode);
        DynamicObject blue = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        blue.set("billproperties", "1");
        blue.set("confirmstate", "0");
        SaveServiceHelper.save(new DynamicObject[] {bill, blue});
        return bill;
    }

    @Test
    void redOfMatchedNegativeBillFlushesItsMatchBill() {
        MemStore.clear();
        DynamicObject match = MatchBillRedOpPluginTest.matchBill("0");
        DynamicObject bill = negativeBill("");
        // The relation links the negative bill to the match bill, and that is how the red action
        // finds the match bill to flush.
        save("sim_matchbill_relation", "sbillid", bill.getPkValue(), "tbillid", match.getPkValue());
        FormView list = Driver.openList("sim_negative_bill_match");
        // Two bills are saved, but only the negative one is listed.
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, bill.getPkValue());

        Driver.click(list, "red");
        // The red action asks first; confirming Yes goes on with the red-flush.
        Driver.confirm(list, MessageBoxResult.Yes);

        assertTrue(list.getMessages().contains("success: 红冲提交成功。"));
        // issuestatus "0" is the expected status of the created red invoice.
        assertEquals("0", MatchBillRedOpPluginTest.redInvoice().getString("issuestatus"));
        MatchBillRedOpPluginTest.assertBluePartRed();
    }

    @Test
    void matchCreatesTaskButBillWithRedConfirmNeedsNone() {
        MemStore.clear();
        DynamicObject bill = negativeBill("");
        // Both bills carry number N1, so the refusal message names N1 for the bound one.
        DynamicObject bound = negativeBill("RC001");
        save("bdm_match_ori_inv_setting", "createorg", 1L);
        FormView list = Driver.openList("sim_negative_bill_match");
        Driver.selectRows(list, bill.getPkValue());

        Driver.click(list, "match");
        Driver.click(list.getChildren().values().iterator().next(), "btnok");

        assertEquals(1, MemStore.records("sim_bill_batch").size());
        Driver.selectRows(list, bound.getPkValue());
        Driver.click(list, "match");
        // The bound bill is refused with a tip and no match is attempted.
        assertEquals("tip: 开票申请单N1已绑定红字确认单，无需进行匹配。", list.getMessages().get(list.getMessages().size() - 1));
        // No dialog opens for the refused bill.
        assertTrue(list.getChildren().isEmpty());
    }
}
