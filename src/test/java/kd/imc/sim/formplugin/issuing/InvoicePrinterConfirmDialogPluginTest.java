/*
 * Tests the print confirm dialog, which opens with a device number and the invoice's code, number
 * and type. Printers registered for that device on the outer-server stub fill the printer
 * selection, and the first one registered is preselected. Confirming closes the dialog and returns
 * a PrintInvoiceDTO built from the chosen printer and the parameters. A device with no printers
 * leaves the selection empty, so the confirm is refused.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import org.junit.jupiter.api.Test;

class InvoicePrinterConfirmDialogPluginTest {

    private static FormView open(String jqbh) {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_print_confirm");
        p.setCustomParam("jqbh", jqbh);
        p.setCustomParam("invoicecode", "011002000611");
        p.setCustomParam("invoiceno", "00000061");
        p.setCustomParam("invoicetype", "007");
        return new FormView(p, null).open();
    }

    @Test
    void returnsThePrintRequestForTheDevicesPrinter() {
        // Registration order matters here: HP-061 is added first, and it is the one expected as
        // the default selection.
        OuterServers.addPrinter("EQ061A", "HP-061");
        OuterServers.addPrinter("EQ061A", "Canon-061");
        FormView view = open("EQ061A");
        assertEquals("HP-061", view.getModel().getValue("printerselect"));

        Driver.click(view, "btnok");

        assertTrue(view.isClosed());
        PrintInvoiceDTO dto = (PrintInvoiceDTO) view.getReturnData();
        assertEquals("HP-061", dto.getPrinter_name());
        assertEquals("00000061", dto.getFphm());
        assertEquals("EQ061A", dto.getJqbh());
        // The returned flag is expected to be "0" even though no such value was passed in with the
        // parameters.
        assertEquals("0", dto.getYlbz());
    }

    @Test
    void deviceWithoutPrintersCannotConfirm() {
        FormView view = open("EQ061B");
        Driver.click(view, "btnok");
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("tip: 打印机不能为空。"));
    }
}
