/*
 * Tests the single-invoice resend dialog. open stores one invoice with a buyer email, an optional
 * phone and a file URL, then opens the dialog with the invoice's primary key as the pks parameter.
 * With an empty phone, the resend goes out by mail and the dialog closes with a push status of 0.
 * With a phone number, the resend takes the SMS path, which the stub refuses for lack of quota.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceMessageResendPluginTest {

    private FormView open(String no, String phone) {
        MemStore.clear();
        DynamicObject inv = save("sim_vatinvoice", "invoiceno", no, "salername", "甲公司", "buyeremail", "buyer059@example.com",
                "buyerphone", phone, "fileurl", "/invoice/" + no + ".pdf");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_msg_resend");
        // The key travels as a string built from the primary key value, not as the raw key object.
        p.setCustomParam("pks", String.valueOf(inv.getPkValue()));
        return new FormView(p, null).open();
    }

    @Test
    void resendMailsTheInvoiceToTheBuyer() {
        FormView view = open("24000000000000000059", "");
        assertEquals("24000000000000000059", view.getModel().getValue("invoiceno"));
        Driver.click(view, "butresend");

        assertTrue(view.isClosed());
        assertEquals("0", ((Map<?, ?>) view.getReturnData()).get("pushStatus"));
        // The matching mail must both go to the stored buyer email and carry the invoice number in
        // its subject.
        assertTrue(OuterServers.sentMails().stream().anyMatch(m -> "buyer059@example.com".equals(m.getString("to"))
                && m.getString("subject").contains("24000000000000000059")));
    }

    @Test
    void phoneIsRefusedWithoutSmsQuota() {
        // A non-empty phone is the only difference from the mail test, and it is what leads to the
        // SMS quota refusal.
        FormView view = open("24000000000000000060", "13800000000");
        Driver.click(view, "butresend");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("error: 当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送"));
    }
}
