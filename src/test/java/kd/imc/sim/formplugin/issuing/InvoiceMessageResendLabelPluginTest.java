package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceMessageResendLabelPluginTest {

    private FormView open(DynamicObject... invoices) {
        JSONArray pks = new JSONArray();
        for (DynamicObject inv : invoices) {
            pks.add(inv.getPkValue());
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_msg_resend_label");
        p.setCustomParam("pks", pks.toJSONString());
        return new FormView(p, null).open();
    }

    private static DynamicObject invoice(String no) {
        return save("sim_vatinvoice", "invoiceno", no, "invoicetype", "026", "buyerphone", "13800000000");
    }

    @Test
    void mailsEverySelectedInvoiceToOneAddress() {
        MemStore.clear();
        DynamicObject a = invoice("24000000000000000581");
        DynamicObject b = invoice("24000000000000000582");
        FormView view = open(a, b);
        assertEquals("当前共计选择2张电子发票，将按照收票手机", ((Label) view.getControl("uplable")).getText());

        Driver.setValue(view, "sendway", "1");
        Driver.setValue(view, "buyeremail", "label058@example.com");
        Driver.click(view, "emailbutresend");

        assertTrue(view.isClosed());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "sim_vatinvoice");
        assertEquals("label058@example.com", stored.getString("buyeremail"));
        assertEquals("0", stored.getString("pushstatus"));
        assertEquals(2, OuterServers.sentMails().stream().filter(m -> "label058@example.com".equals(m.getString("to"))).count());
    }

    @Test
    void blankEmailIsRefused() {
        MemStore.clear();
        FormView view = open(invoice("24000000000000000583"));
        Driver.click(view, "emailbutresend");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("tip: 请输入要推送的邮箱号。"));
    }
}
