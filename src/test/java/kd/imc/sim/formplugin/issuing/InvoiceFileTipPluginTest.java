/*
 * Drives the missing-PDF tip dialog through the in-memory form stub. Each test opens it with one
 * invoice number that lacks a PDF and a list of sendable ids, then clicks the continue-push
 * button. A non-empty list lets the dialog close and hand the chosen way back to its caller. An
 * empty list keeps the dialog open and shows a tip.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceFileTipPluginTest {

    /**
     * Clearing the in-memory store first makes every test start from empty data; the fixed number
     * under noPdf is the one the check message must echo.
     */
    private FormView open(JSONArray canSend) {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_file_tip");
        p.setCustomParam("noPdf", "24000000000000000001");
        p.setCustomParam("canSendInvoice", canSend);
        return new FormView(p, null).open();
    }

    @Test
    void continuePushHandsTheChoiceBack() {
        JSONArray canSend = new JSONArray();
        canSend.add(1001L);
        FormView view = open(canSend);
        // The message ends with the platform line separator, so the expected text uses
        // System.lineSeparator() rather than a literal newline, which would fail on other systems.
        assertEquals("缺失PDF文件发票号码：24000000000000000001" + System.lineSeparator(),
                view.getModel().getValue("checkmessage"));
        Driver.click(view, "continuepush");
        assertTrue(view.isClosed());
        assertEquals("continuepush", ((Map<?, ?>) view.getReturnData()).get("way"));
    }

    @Test
    void continuePushWithNothingToSendIsRefused() {
        FormView view = open(new JSONArray());
        Driver.click(view, "continuepush");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("tip: 所选数电发票OFD格式的版式文件都缺失，请下载后推送。"));
    }
}
