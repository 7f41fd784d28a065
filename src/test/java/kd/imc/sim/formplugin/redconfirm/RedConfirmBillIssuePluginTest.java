/*
 * Tests the issue page of an entered red confirm bill. The bill from newBill gets invoice type
 * 10xdp, is submitted through btn_submit, and then sim_red_confirmbill_issue is opened with the
 * bill id, the seller org and the account. The page must show the buyer, a remark with the
 * expected prefix and a total ending in -113.00. btn_openinvoice must then store an invoice number
 * on the bill and open sim_show_invoice_dialog for that number.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillUploadOpTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillIssuePluginTest {

    @Test
    void issuePageIssuesTheRedInvoiceOfTheEnteredBill() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        // The type is saved before the submit, so the submit and the page both read 10xdp.
        bill.set("invoicetype", "10xdp");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertTrue(Driver.runOperation("btn_submit", "sim_red_confirm_bill", bill.getPkValue()).isSuccess());
        // The login comes after the submit and before the page opens, so the page's outer calls go
        // through acc1.
        OuterServers.login("91310000MA1K000001", "acc1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_red_confirmbill_issue");
        p.setCustomParam("id", bill.getPkValue());
        p.setCustomParam("sellerOrgPk", bill.getDynamicObject("org").getPkValue());
        p.setCustomParam("account", "acc1");
        FormView page = new FormView(p, null).open();
        assertEquals("Buyer Co", page.getModel().getValue("buyername"));
        assertTrue(String.valueOf(page.getModel().getValue("remark")).startsWith("被红冲蓝字数电发票号码："));
        assertTrue(String.valueOf(page.getModel().getValue("text_total_amount")).endsWith("-113.00"),
                String.valueOf(page.getModel().getValue("text_total_amount")));

        Driver.click(page, "btn_openinvoice");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        // If no number was stored, the page messages are shown to explain why.
        assertNotNull(stored.getString("invoiceno"), page.getMessages().toString());
        FormView shown = page.getChildren().values().iterator().next();
        assertEquals("sim_show_invoice_dialog", shown.getFormShowParameter().getFormId());
        // The dialog must receive the same invoice number that was stored on the bill.
        assertEquals(stored.getString("invoiceno"), shown.getFormShowParameter().getCustomParam("invoiceno"));
    }
}
