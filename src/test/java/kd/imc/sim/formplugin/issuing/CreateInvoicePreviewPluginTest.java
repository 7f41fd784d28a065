/*
 * Tests the invoice preview form opened with a PDF path and an optional page marker. With no
 * marker, the PDF is shown in the frame through the attachment download URL and the panel is
 * visible. With "rim", the form instead opens the file viewer as a child with the same path.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class CreateInvoicePreviewPluginTest {

    private static FormView open(String page) {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_create_invoice_preview");
        p.setCustomParam("page", page);
        p.setCustomParam("pdfUrl", "/invoice/20240101/24000000000000000053.pdf");
        return new FormView(p, null).open();
    }

    @Test
    void showsThePdfInTheFrame() {
        // The frame's src is the download endpoint with the given path appended unchanged as the
        // "path" query value.
        FormView view = open(null);
        assertEquals("http://localhost:8080/ierp/attachment/download.do?path=/invoice/20240101/24000000000000000053.pdf",
                view.getControl("iframeap").getState().get("src"));
        assertTrue(view.getControl("flexpanelap11").isVisible());
    }

    @Test
    void rimPageOpensTheFileViewer() {
        // For page "rim", the preview hands the path to the rim_file_view child instead of showing
        // the PDF itself.
        FormView view = open("rim");
        FormView viewer = view.getChildren().values().iterator().next();
        assertEquals("rim_file_view", viewer.getFormShowParameter().getFormId());
        assertEquals("/invoice/20240101/24000000000000000053.pdf", viewer.getFormShowParameter().getCustomParam("path"));
    }
}
