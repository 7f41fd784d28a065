/*
 * Opens the print-result form for a batch of saved invoices. The keys are passed as a JSON array
 * string, along with type, state and the failure details, and the summary labels are checked. Type
 * "1" with state true summarises the printed range; type "2" with state false names the failed
 * list print.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoicePrintSuccessPluginTest {

    /**
     * Clears the store, saves one type 007 invoice per number under a shared code, and passes the
     * last number as the failing invoice number.
     */
    private static FormView open(String type, boolean state, String... nos) {
        MemStore.clear();
        JSONArray keys = new JSONArray();
        for (String no : nos) {
            DynamicObject inv = save("sim_vatinvoice", "invoicetype", "007", "invoicecode", "011002000791", "invoiceno", no);
            keys.add(inv.getPkValue());
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_print_success");
        p.setCustomParam("keys", keys.toJSONString());
        p.setCustomParam("type", type);
        p.setCustomParam("state", state);
        p.setCustomParam("defeatNum", 2);
        p.setCustomParam("invoicecode", "011002000791");
        p.setCustomParam("invoiceno", nos[nos.length - 1]);
        return new FormView(p, null).open();
    }

    private static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void summarisesThePrintedRange() {
        // The numbers are given out of order, yet the expected range "00000791-00000793" joins the
        // lowest and highest. The count 3 equals the number of keys.
        FormView view = open("1", true, "00000793", "00000791", "00000792");
        assertEquals("本次共打印增值税纸质普通发票3张。", text(view, "successno"));
        assertEquals("00000791-00000793", text(view, "invoiceno"));
        // The invoice-code panel is hidden in this case.
        assertFalse(view.getControl("invcodeflex").isVisible());
    }

    @Test
    void namesTheFailedListPrint() {
        FormView view = open("2", false, "00000794", "00000795");
        // Both defeatNum and the key count are 2 here, so this assertion cannot tell which one the
        // message uses.
        assertEquals("第2张增值税纸质普通发票清单打印失败。", text(view, "successno"));
        // invno shows the last number, passed as invoiceno.
        assertEquals("00000795", text(view, "invno"));
    }
}
