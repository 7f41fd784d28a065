/*
 * Opens the print-failure form with a failure count and an invoice code and number as custom
 * parameters. It checks that the three labels show them: defeatNum 3 is placed inside the message
 * text, and code and number appear exactly as passed. No stored records are needed.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoicePrintFailPluginTest {

    @Test
    void namesTheInvoiceThatFailedToPrint() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_print_fail");
        p.setCustomParam("defeatNum", 3);
        p.setCustomParam("invoicecode", "011002000111");
        p.setCustomParam("invoiceno", "00000078");
        FormView view = new FormView(p, null).open();

        assertEquals("本次打印第3张失败，请重新打印。", ((Label) view.getControl("defeatinfo")).getText());
        assertEquals("011002000111", ((Label) view.getControl("invoicecode")).getText());
        assertEquals("00000078", ((Label) view.getControl("invoiceno")).getText());
    }
}
