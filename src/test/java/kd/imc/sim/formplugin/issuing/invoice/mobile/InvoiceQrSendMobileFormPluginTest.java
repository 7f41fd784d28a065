/*
 * Opens the mobile QR send form with an order number and invoice form id, the same values the QR
 * URL carries. It checks that the invoice loads and that its PDF button queues a download. An
 * unknown order adds a tip message instead of throwing.
 */
package kd.imc.sim.formplugin.issuing.invoice.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.issuing.invoice.InvoiceSendAndPrintListPluginTest;
import org.junit.jupiter.api.Test;

class InvoiceQrSendMobileFormPluginTest {

    private static FormView open(String orderNo) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_inv_mob_qrcode_send");
        p.setCustomParam("orderNo", orderNo);
        // invoiceForm matches the invoiceForm value the QR URL carries.
        p.setCustomParam("invoiceForm", "sim_vatinvoice");
        return new FormView(p, null).open();
    }

    @Test
    void showsTheInvoiceAndOffersItsPdf() {
        MemStore.clear();
        InvoiceSendAndPrintListPluginTest.invoice("24000000000000000075", "10xdp");
        FormView view = open("ORD24000000000000000075");
        assertEquals("24000000000000000075", view.getModel().getValue("invoiceno"));

        Driver.click(view, "pdffileurl_btn");
        // The download request is read back from the page cache under "filedownload" as JSON
        // holding an event key and a URL.
        JSONObject page = JSONObject.parseObject(view.getPageCache().get("filedownload"));
        assertEquals("download", page.getString("eventKey"));
        // The stored path "/invoice/24000000000000000075.pdf" appears URL-encoded in the path
        // parameter, with each "/" as %2F.
        assertTrue(page.getString("url").contains("download.do?path=%2Finvoice%2F24000000000000000075.pdf&kd_cs_ticket="));
    }

    @Test
    void unknownOrderIsReported() {
        MemStore.clear();
        // Every stored order number starts with ORD, so "NOPE" finds nothing.
        assertTrue(open("NOPE").getMessages().contains("tip: 交付“发票”不存在。"));
    }
}
