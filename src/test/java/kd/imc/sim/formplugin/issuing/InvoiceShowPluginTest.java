/*
 * Tests the invoice display form. Clicking an invoice number in the list opens the form, which
 * then opens the full display form inside its flex panel with the invoice's key and hides its
 * iframe. Opening the form directly with a number that is not in the store reports an error and
 * opens nothing.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceShowPluginTest {

    /**
     * Opens the form without a parent view, passing only the number and an empty code.
     */
    private static FormView show(String invoiceNo) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_vatinvoice");
        p.setCustomParam("invoiceno", invoiceNo);
        p.setCustomParam("invoicecode", "");
        return new FormView(p, null).open();
    }

    @Test
    void showsTheInvoiceClickedInTheList() {
        MemStore.clear();
        DynamicObject inv = CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoiceno", "26000000000000000064",
            "invoicecode", "", "invoicetype", "10xdp");
        FormView list = Driver.openList("sim_vatinvoice");
        list.getBillList().hyperLinkClick("invoiceno", inv.getPkValue());
        FormView view = list.getChildren().values().iterator().next();

        // The shown form is a grandchild of the list: the list opens view, and view opens the
        // display form.
        FormView shown = view.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice_show_all", shown.getFormShowParameter().getFormId());
        assertEquals(inv.getPkValue(), shown.getFormShowParameter().getCustomParam("id"));
        assertEquals("flexpanelap", shown.getFormShowParameter().getOpenStyle().getTargetKey());
        // The iframe is expected to be hidden while the embedded display form is shown.
        assertTrue(!view.getControl("iframeap").isVisible());
    }

    @Test
    void unknownInvoiceIsReported() {
        MemStore.clear();
        FormView view = show("26000000000000009999");
        assertTrue(view.getMessages().contains("error: “发票”不存在。"));
        assertTrue(view.getChildren().isEmpty());
    }
}
