/*
 * Opens the sync result form with a title and an HTML error message, then checks that the label
 * shows the title and the content control receives the message unchanged.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceStatusSyncResultPluginTest {

    @Test
    void showsTitleAndFailures() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_status_sync");
        p.setCustomParam("title", "同步3张，成功2张，失败1张");
        p.setCustomParam("errorMsg", "<br>发票号码24000000000000000066:未查询到发票</br>");
        FormView view = new FormView(p, null).open();

        assertEquals("同步3张，成功2张，失败1张", ((Label) view.getControl("ftitle")).getText());
        // The break tags are kept as written, so the content control receives markup rather than
        // escaped text.
        assertEquals("<br>发票号码24000000000000000066:未查询到发票</br>", view.getControl("fcontent").getState().get("content"));
    }
}
