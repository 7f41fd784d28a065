/*
 * Tests the preview link page sim_invoicing_preview, which finds a stored preview record by its
 * "key" parameter and shows the bills in that record's JSON one at a time in a child page. The
 * helpers are shared with the other preview tests: open saves the record and opens the page, and
 * bill builds a two-bill array of the given invoice type.
 */
package kd.imc.sim.formplugin.billpreview;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoicingPreviewPluginTest {

    static FormView open(String key, Date expire, String password, String json) {
        // The key is stored as originbillseq and the JSON under jsonstring_tag, and an empty
        // password means no password dialog is shown.
        save("sim_invoice_preview_data", "originbillseq", key, "expiretime", expire, "password", password, "billno", "INV001",
                "totalamount", new java.math.BigDecimal("226.00"), "jsonstring_tag", json);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoicing_preview");
        p.setCustomParam("key", key);
        return new FormView(p, null).open();
    }

    static String bill(String type) {
        // Both bills total 113, made of 100 plus 13 tax, and differ only in item name, so the page
        // has exactly two invoices to page through.
        return "[{\"billSeq\":0,\"invoicetype\":\"" + type + "\",\"buyername\":\"甲公司\",\"totalamount\":113,"
                + "\"items\":[{\"seq\":\"0\",\"goodsname\":\"笔\",\"amount\":100,\"tax\":13}]},"
                + "{\"billSeq\":1,\"invoicetype\":\"" + type + "\",\"buyername\":\"甲公司\",\"totalamount\":113,"
                + "\"items\":[{\"seq\":\"0\",\"goodsname\":\"纸\",\"amount\":100,\"tax\":13}]}]";
    }

    @Test
    void pagesThroughTheInvoicesOfTheBill() {
        MemStore.clear();
        FormView view = open("K1", new Date(System.currentTimeMillis() + 60_000), "", bill("026"));

        assertEquals("INV001", view.getModel().getEntryEntity("entryentity").get(0).getString("bill_number"));
        Driver.click(view, "btn_next");
        // The cache keeps a zero-based index, which is 1 after one step, while the child shows it
        // one-based as 2. The newest child is the one just opened.
        assertEquals("1", view.getPageCache().get("invoiceIndex"));
        FormView last = view.getChildren().values().stream().reduce((a, b) -> b).get();
        assertEquals("sim_preview_sk", last.getFormShowParameter().getFormId());
        assertEquals(2, last.getModel().getValue("index"));
        Driver.click(view, "btn_next");
        // A second step past the last invoice shows a tip instead of moving.
        assertTrue(view.getMessages().contains("tip: 已是最后一张。"));
    }

    @Test
    void expiredLinkIsRefusedAndDeleted() {
        MemStore.clear();
        // A link that expired a minute ago is refused with an error, and its record is deleted so
        // it cannot be opened again.
        FormView view = open("K2", new Date(System.currentTimeMillis() - 60_000), "", bill("026"));

        assertTrue(view.getMessages().contains("error: 链接已过期。"));
        assertTrue(MemStore.records("sim_invoice_preview_data").isEmpty());
    }
}
