/*
 * Tests the red operation started on a negative bill rather than on its match bill. negativeBill
 * saves bill N1 with the given batchstatus, builds the matched bill from MatchBillRedOpPluginTest,
 * and links the two with a sim_matchbill_relation. The flush can then go from the bill to the
 * match bill to the blue invoice. Callers clear MemStore first, because negativeBill does not.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class NegativeBillRedOpPluginTest {

    private static DynamicObject negativeBill(String batchStatus) {
        DynamicObject bill = save("sim_original_bill", "billno", "N1", "batchstatus", batchStatus);
        // matchBill("0") gives a match bill that the red operation accepts, with 100 amount plus
        // 13 tax matched against the blue invoice.
        DynamicObject match = MatchBillRedOpPluginTest.matchBill("0");
        save("sim_matchbill_relation", "sbillid", bill.getPkValue(), "tbillid", match.getPkValue());
        return bill;
    }

    @Test
    void redFlushRunsOnLinkedMatchBillAndIssues() {
        MemStore.clear();
        DynamicObject bill = negativeBill("2");
        OperateOption option = OperateOption.create();
        option.setVariableValue("autoIssue", "1");

        // Passes autoIssue 1, as the match-bill test does, so the red invoice is expected to come
        // back issued.
        OperationResult r = OperationServiceHelper.executeOperate("red", "sim_original_bill", new Object[] {bill.getPkValue()}, option);

        assertTrue(r.isSuccess());
        DynamicObject red = MatchBillRedOpPluginTest.redInvoice();
        assertEquals(IssueStatusEnum.ok.getCode(), red.getString("issuestatus"), red.getString("result"));
        // The issued red invoice's number must also be found through OuterServers.getInvoice.
        assertNotNull(OuterServers.getInvoice(red.getString("invoiceno")));
        MatchBillRedOpPluginTest.assertBluePartRed();
        assertEquals("0", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill").getString("matchstatus"));
    }

    @Test
    void billInAsyncProcessingIsRefused() {
        MemStore.clear();
        // batchstatus 1 is refused with the message about asynchronous processing for N1, and no
        // red invoice is stored.
        DynamicObject bill = negativeBill("1");

        OperationResult r = Driver.runOperation("red", "sim_original_bill", bill.getPkValue());

        assertFalse(r.isSuccess());
        assertEquals("单据编号“N1”的单据异步处理状态为“处理中”,不支持红冲操作。", r.getMessage());
        assertNull(MatchBillRedOpPluginTest.redInvoice());
    }
}
