/*
 * Opens the QR-code send form for a stored invoice and checks the QR URL and the loaded invoice
 * number, then checks that an unknown invoice id makes opening throw. The form gets only the
 * invoice primary key, as the custom parameter "invoiceId". The URL base is read from an
 * imc_config row of configtype qrCode and configkey baseUrl, so each test clears MemStore first.
 */
package kd.imc.sim.formplugin.issuing.invoice;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceQrSendFormPluginTest {

    private static FormView open(Long id) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_qrcode_send");
        p.setCustomParam("invoiceId", id);
        return new FormView(p, null).open();
    }

    @Test
    void qrCodeUsesTheConfiguredBaseUrl() {
        MemStore.clear();
        // The URL prefix asserted below is this configured value followed by the mobile page path,
        // so changing either one breaks the test.
        save("imc_config", "configtype", "qrCode", "configkey", "baseUrl", "configvalue", "https://invoice.example.com/ierp");
        DynamicObject inv = InvoiceSendAndPrintListPluginTest.invoice("24000000000000000073", "10xdp");

        FormView view = open((Long) inv.getPkValue());
        String url = (String) view.getControl("qrcode").getState().get("url");
        assertTrue(url.startsWith("https://invoice.example.com/ierp/mobile.html?userId=Guest"));
        // orderNo is the invoice's order number, which the invoice helper builds as "ORD" plus the
        // invoice number.
        assertTrue(url.endsWith("&orderNo=ORD24000000000000000073&invoiceForm=sim_vatinvoice"));
        assertEquals("24000000000000000073", view.getModel().getValue("invoiceno"));
    }

    @Test
    void unknownInvoiceIsReported() {
        MemStore.clear();
        // Id 42 matches no record after the clear, and the message carries the requested id in
        // brackets.
        KDBizException e = assertThrows(KDBizException.class, () -> open(42L));
        assertEquals("未查询到待交付的发票信息[42]", e.getMessage());
    }
}
