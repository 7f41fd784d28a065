/*
 * Exercises the batch resend dialog reached from the invoice list. Invoices are stored through the
 * shared save helper, selected in the list, and the resend button opens the dialog as the list's
 * only child view. One test mails every selected invoice to a single typed address and checks the
 * stored email, the push status and the outgoing mails. The other checks the refusals for a blank
 * address and for SMS without the service.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceMessageResendLabelPluginTest {

    /** The batch resend dialog opened from the invoice list for the selected invoices. */
    private FormView open(DynamicObject... invoices) {
        FormView list = Driver.openList("sim_vatinvoice");
        // Rows are selected by primary key, so the invoices must be saved before the list is
        // driven.
        Driver.selectRows(list, Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray());
        Driver.click(list, "btn_re_send");
        // Taking the first child view assumes the click opened exactly one dialog.
        return list.getChildren().values().iterator().next();
    }

    /**
     * Every invoice shares the same type, buyer phone, issue status and seller tax number, so all
     * selected rows qualify for the same dialog and only the number differs.
     */
    private static DynamicObject invoice(String no) {
        return save("sim_vatinvoice", "invoiceno", no, "invoicetype", "026", "buyerphone", "13800000000",
            "issuestatus", IssueStatusEnum.ok.getCode(), "salertaxno", "91110000000000058A");
    }

    @Test
    void mailsEverySelectedInvoiceToOneAddress() {
        MemStore.clear();
        DynamicObject a = invoice("24000000000000000581");
        DynamicObject b = invoice("24000000000000000582");
        FormView view = open(a, b);
        // With two rows selected, the label counts 2.
        assertEquals("当前共计选择2张电子发票，将按照收票手机", ((Label) view.getControl("uplable")).getText());

        Driver.setValue(view, "sendway", "1");
        Driver.setValue(view, "buyeremail", "label058@example.com");
        Driver.click(view, "emailbutresend");

        assertTrue(view.isClosed());
        // Reloading from the store shows that the dialog wrote the typed address and the push
        // status back to the saved invoice, not just to the form.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "sim_vatinvoice");
        assertEquals("label058@example.com", stored.getString("buyeremail"));
        assertEquals("0", stored.getString("pushstatus"));
        // Only mails to the typed address are counted, one per selected invoice, so 2 matches the
        // two selected rows.
        assertEquals(2, OuterServers.sentMails().stream().filter(m -> "label058@example.com".equals(m.getString("to"))).count());
    }

    @Test
    void blankEmailAndSmsWithoutServiceAreRefused() {
        MemStore.clear();
        FormView view = open(invoice("24000000000000000583"), invoice("24000000000000000584"));
        // No send way or address has been set yet, so the email button meets the blank-address
        // check.
        Driver.click(view, "emailbutresend");
        assertTrue(view.getMessages().contains("tip: 请输入要推送的邮箱号。"));
        Driver.click(view, "phonebutresend");
        assertFalse(view.isClosed());
        // Only the last message is checked, because the earlier tip is still in the list;
        // startsWith leaves the rest of the error text free.
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).startsWith("error: 当前还未开通发票云短信服务"));
    }
}
