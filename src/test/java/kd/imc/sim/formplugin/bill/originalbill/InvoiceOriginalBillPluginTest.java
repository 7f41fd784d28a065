/*
 * Tests the closebill action of the sim_original_bill list. seller stores an enterprise and an org
 * record for the current org, and other form tests reuse it. Closing takes two steps: the click
 * only asks for confirmation, and closestatus turns from 0 to 1 only after Yes is confirmed. With
 * no row selected, the click throws instead.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillPluginTest {

    /** The current org with its seller enterprise, as the list needs. */
    static void seller() {
        DynamicObject ep = CreateInvoicePluginNewTest.save("bdm_enterprise_baseinfo", "number", "91110000000000012A", "name", "甲公司");
        // The org id is the request context's org, so forms opened in this context can reach the
        // enterprise through epinfo.
        CreateInvoicePluginNewTest.save("bdm_org", "id", RequestContext.get().getOrgId(), "epinfo", ep, "name", "甲公司");
    }

    @Test
    void closeBillAfterConfirm() {
        MemStore.clear();
        seller();
        DynamicObject bill = save("sim_original_bill", "billno", "AR1", "billproperties", "1", "invoicetype", "026",
                "systemsource", "AR_FINARBILL", "closestatus", "0");
        FormView list = Driver.openList("sim_original_bill");
        Driver.selectRows(list, bill.getPkValue());

        Driver.click(list, "closebill");
        // The confirmation is the latest message. startsWith is used because its text goes on past
        // this prefix.
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).startsWith("confirm: 关闭开票申请单，将释放上游单据的关联下推金额"));
        Driver.confirm(list, MessageBoxResult.Yes);

        assertTrue(list.getMessages().contains("success: 关闭成功"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill").getString("closestatus"));
    }

    @Test
    void closeNeedsSelection() {
        MemStore.clear();
        seller();
        FormView list = Driver.openList("sim_original_bill");

        // A missing selection surfaces as a thrown KDBizException rather than as a view message.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(list, "closebill"));

        assertEquals("请先选择需要关闭的“单据”。", e.getMessage());
    }
}
