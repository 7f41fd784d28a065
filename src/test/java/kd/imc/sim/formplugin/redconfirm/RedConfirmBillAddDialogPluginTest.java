/*
 * Drives the add dialog of the red confirm bill list. The helper dialog makes the blue invoice's
 * org current, clicks btn_add, and fills applicant and original invoice type. The first test picks
 * the invoice number in a child picker and confirms; it expects the dialog to close and the list
 * to open a sim_red_confirm_bill form filled from the invoice. The second test confirms with no
 * number and expects the dialog to stay open with an error. dialog changes the shared
 * RequestContext, so each test saves the org first and restores it in finally.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.qr.op.QrRenewInvoiceAuditOpTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillAddDialogPluginTest {

    /** The list's "add" dialog, opened for the org of {@code blue}. */
    private static FormView dialog(FormView list, DynamicObject blue) {
        // The org is set before the click so that the dialog opens for the invoice's org.
        RequestContext.get().setOrgId(blue.getLong("orgid"));
        Driver.click(list, "btn_add");
        // The list is freshly opened and has no other child, so its first child is the dialog.
        FormView dialog = list.getChildren().values().iterator().next();
        assertEquals("sim_red_confirm_bill_add", dialog.getFormShowParameter().getFormId());
        Driver.setValue(dialog, "applicant", "2");
        Driver.setValue(dialog, "originalinvoicetype", "026");
        return dialog;
    }

    @Test
    void okOpensTheEnteringFormFilledFromTheBlueInvoice() {
        MemStore.clear();
        long org = RequestContext.get().getOrgId();
        try {
            DynamicObject blue = QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000041");
            FormView list = Driver.openList("sim_red_confirm_bill");
            FormView dialog = dialog(list, blue);
            // Clicking the number field opens a picker as the dialog's child, and its first row is
            // the only invoice saved since the clear.
            Driver.click(dialog, "originalinvoiceno");
            FormView picker = dialog.getChildren().values().iterator().next();
            Driver.selectRows(picker, picker.getBillList().getRows().get(0).getPkValue());
            Driver.click(picker, "btnok");
            assertEquals("24000000000000000041", dialog.getModel().getValue("originalinvoiceno"));
            Driver.setValue(dialog, "redreason", "01");
            Driver.click(dialog, "btnok");
            assertTrue(dialog.isClosed(), dialog.getMessages().toString());
            // Once the dialog has closed, the entering form is expected as the list's first child.
            FormView form = list.getChildren().values().iterator().next();
            assertEquals("sim_red_confirm_bill", form.getFormShowParameter().getFormId());
            DynamicObject bill = form.getModel().getDataEntity();
            assertEquals("24000000000000000041", bill.getString("originalinvoiceno"));
            assertEquals("01", bill.getString("redreason"));
            // One item is expected, matching the single line that blueInvoice saves.
            assertEquals(1, bill.getDynamicObjectCollection("items").size());
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }

    @Test
    void missingInvoiceNumberIsRefused() {
        MemStore.clear();
        long org = RequestContext.get().getOrgId();
        try {
            // The blue invoice exists, but originalinvoiceno is never set, so btnok has to refuse.
            FormView dialog = dialog(Driver.openList("sim_red_confirm_bill"), QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000042"));
            Driver.click(dialog, "btnok");
            assertFalse(dialog.isClosed());
            assertTrue(dialog.getMessages().contains("error: “对应蓝票号码”不能为空。"), dialog.getMessages().toString());
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }
}
