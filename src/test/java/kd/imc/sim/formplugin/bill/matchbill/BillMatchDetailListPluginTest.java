/*
 * Tests two list actions on sim_match_bill. The red action on an invoice of type "026" must ask
 * for confirmation, then issue the red invoice against the stub outer server and partly red the
 * blue one. The match action must create one batch task, mark the match bill pending and refuse a
 * second match while it is pending. Fixtures come from MatchBillRedOpPluginTest and the shared
 * save helper over an in-memory store.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.bill.matchbill.op.MatchBillRedOpPluginTest;
import org.junit.jupiter.api.Test;

class BillMatchDetailListPluginTest {

    @Test
    void redOfNormalInvoiceAsksThenIssues() {
        MemStore.clear();
        DynamicObject match = MatchBillRedOpPluginTest.matchBill("0");
        // Type "026" is what triggers the confirmation prompt about tax-control ordinary invoices.
        match.set("invoicetype", "026");
        SaveServiceHelper.save(new DynamicObject[] {match});
        FormView list = Driver.openList("sim_match_bill");
        Driver.selectRows(list, match.getPkValue());

        Driver.click(list, "red");
        // Only the latest message is checked, since the prompt must be the last thing shown before
        // confirming.
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).startsWith("confirm: 当前所选单据包含税控普票，确认提交？"));
        Driver.confirm(list, MessageBoxResult.Yes);

        assertTrue(list.getMessages().contains("success: 红冲提交成功。"));
        DynamicObject red = MatchBillRedOpPluginTest.redInvoice();
        // The red invoice's result field is the assertion message, so a failed issue shows its
        // reason.
        assertEquals(IssueStatusEnum.ok.getCode(), red.getString("issuestatus"), red.getString("result"));
        // The issued red invoice must exist in the stub outer server under its invoice number.
        assertNotNull(OuterServers.getInvoice(red.getString("invoiceno")));
        MatchBillRedOpPluginTest.assertBluePartRed();
    }

    @Test
    void matchCreatesTaskThenBillInProcessingIsCancelled() {
        MemStore.clear();
        DynamicObject match = MatchBillRedOpPluginTest.matchBill("0");
        // Relation, organisation 9 and a match setting for organisation 9 are the data that the
        // match dialog needs to open and confirm.
        DynamicObject bill = save("sim_original_bill", "billno", "N1", "orgid", 9L);
        save("sim_matchbill_relation", "sbillid", bill.getPkValue(), "tbillid", match.getPkValue(), "tbillno", "M1");
        save("bdm_match_ori_inv_setting", "createorg", 9L);
        FormView list = Driver.openList("sim_match_bill");
        Driver.selectRows(list, match.getPkValue());

        Driver.click(list, "match");
        // The match click opens one child dialog; its btnok is clicked to confirm.
        Driver.click(list.getChildren().values().iterator().next(), "btnok");

        assertEquals(1, MemStore.records("sim_bill_batch").size());
        // batchstatus "0" is the pending state that blocks the second match below.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(match.getPkValue(), "sim_match_bill").getString("batchstatus"));
        Driver.click(list, "match");
        assertEquals("tip: 单据编号“M1”的单据异步处理状态为“待处理”,不能“自动匹配”。", list.getMessages().get(list.getMessages().size() - 1));
        // The refused second match opens no dialog.
        assertTrue(list.getChildren().isEmpty());
    }
}
