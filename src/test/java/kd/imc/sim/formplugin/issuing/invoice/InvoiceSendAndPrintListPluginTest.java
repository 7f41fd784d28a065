/*
 * Drives the send-and-print invoice list. Selecting one invoice and clicking qrcodesend opens the
 * QR send form as a child view. Selecting two invoices only shows a tip. The invoice helper is
 * shared with the QR, mobile and op tests, which rely on the values it derives.
 */
package kd.imc.sim.formplugin.issuing.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

public class InvoiceSendAndPrintListPluginTest {

    /**
     * Builds and saves a sim_vatinvoice with order number "ORD" + no, a fixed buyer name and three
     * file paths, then returns the saved object so callers can read its primary key.
     */
    public static DynamicObject invoice(String no, String type) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("invoiceno", no);
        inv.set("orderno", "ORD" + no);
        inv.set("invoicetype", type);
        inv.set("buyername", "甲公司");
        // Each file field gets a path whose extension is the first three letters of the field
        // name. For example, pdffileurl for number 24000000000000000074 becomes
        // "/invoice/24000000000000000074.pdf", which the mobile download test expects in its URL.
        for (String f : new String[] {"fileurl", "pdffileurl", "xmlfileurl"}) {
            inv.set(f, "/invoice/" + no + "." + f.substring(0, 3));
        }
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    @Test
    void qrCodeSendOpensTheQrCodeOfTheInvoice() {
        MemStore.clear();
        DynamicObject inv = invoice("24000000000000000074", "10xdp");
        FormView list = Driver.openList("sim_vatinvoice_sendprint");
        Driver.selectRows(list, inv.getPkValue());
        Driver.click(list, "qrcodesend");

        // After the click the list should hold exactly one child, the QR form, so the first value
        // is taken.
        FormView qr = list.getChildren().values().iterator().next();
        assertEquals("sim_invoice_qrcode_send", qr.getFormShowParameter().getFormId());
        assertEquals("甲公司", qr.getModel().getValue("buyername"));
        // The URL opened from the list points at the mobile form id sim_inv_mob_qrcode_send and
        // carries a ticket parameter.
        assertTrue(((String) qr.getControl("qrcode").getState().get("url"))
                .contains("form=sim_inv_mob_qrcode_send&kd_cs_ticket="));
    }

    @Test
    void qrCodeSendNeedsExactlyOneInvoice() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice_sendprint");
        Driver.selectRows(list, invoice("24000000000000000075", "10xdp").getPkValue(),
                invoice("24000000000000000076", "10xdp").getPkValue());
        Driver.click(list, "qrcodesend");
        // With two rows selected the plugin adds only the tip and opens no child.
        assertTrue(list.getMessages().contains("tip: 请选择一张“发票”进行“二维码交付”。"));
        assertTrue(list.getChildren().isEmpty());
    }
}
