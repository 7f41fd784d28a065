/*
 * Opens the import result dialog directly with counts, an error map and an error-file URL. It
 * checks that the title is built from the three counts, that each map entry becomes an "errorlist"
 * row and that the link control carries the URL. It also checks that the content panel is
 * disabled, so it is shown read-only.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceBatchImportInfoPluginTest {

    @Test
    void showsCountsErrorRowsAndTheErrorFileLink() {
        MemStore.clear();
        // Insertion order is "5" then "3", yet row 0 holds line "3". The dialog therefore orders
        // error rows by line number, not by the map's iteration order.
        Map<String, String> errors = new LinkedHashMap<>();
        errors.put("5", "购方名称为空");
        errors.put("3", "税率不合法");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_batch_import_info");
        p.setCustomParam("totalline", 10);
        p.setCustomParam("successline", 8);
        p.setCustomParam("failline", 2);
        p.setCustomParam("errMap", errors);
        p.setCustomParam("url", "/tempfile/errors.xlsx");
        FormView view = new FormView(p, null).open();

        // The title places totalline, successline and failline in that order: 10, 8 and 2.
        assertEquals("本次共计导入10条数据,成功8条,失败2条。", ((Label) view.getControl("title")).getText());
        assertEquals(2, view.getModel().getEntryRowCount("errorlist"));
        assertEquals("3", view.getModel().getValue("fileline", 0));
        assertEquals("税率不合法", view.getModel().getValue("failmsg", 0));
        assertEquals("/tempfile/errors.xlsx", view.getControl("errorfilelink").getState().get("url"));
        assertFalse(view.getControl("contentflex").isEnable());
    }
}
