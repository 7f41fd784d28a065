/*
 * Opens the pre-issue preview form with a preview type and a buyer name, then checks what the form
 * hands to its HTML control. The control's content state is a JSON string whose fields echo the
 * custom parameters. A null preview type yields an error message instead.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoicePreIssuePluginTest {

    private FormView open(String previewType) {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_preissue_preview");
        p.setCustomParam("previewType", previewType);
        p.setCustomParam("buyername", "甲公司");
        return new FormView(p, null).open();
    }

    @Test
    void bindsTheInvoiceToThePreviewHtml() {
        FormView view = open("invoice");
        // Parsing the content state as JSON lets the test check individual fields rather than the
        // exact string layout.
        JSONObject shown = JSONObject.parseObject((String) view.getControl("invoicepreview").getState().get("content"));
        assertEquals("invoice", shown.getString("previewType"));
        assertEquals("甲公司", shown.getString("buyername"));
    }

    @Test
    void missingPreviewTypeIsReported() {
        // Passing null leaves previewType unset, which is the case the form reports as an error.
        FormView view = open(null);
        assertTrue(view.getMessages().contains("error: unknow previewtype"));
    }
}
