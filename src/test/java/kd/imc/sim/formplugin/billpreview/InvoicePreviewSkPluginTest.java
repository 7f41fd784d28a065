/*
 * Checks that a bill of invoice type "004" opens the tax-invoice preview sim_preview_sk and fills
 * it from the first bill: its title, buyer name and first item. Its indextotal counts both bills
 * in the stored JSON.
 */
package kd.imc.sim.formplugin.billpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoicePreviewSkPluginTest {

    @Test
    void rendersTheFirstTaxInvoiceOfTheBill() {
        MemStore.clear();
        FormView parent = InvoicingPreviewPluginTest.open("K3", new Date(System.currentTimeMillis() + 60_000), "",
                InvoicingPreviewPluginTest.bill("004"));

        FormView sk = parent.getChildren().values().iterator().next();
        assertEquals("sim_preview_sk", sk.getFormShowParameter().getFormId());
        assertEquals("增值税纸质专用发票", sk.getModel().getValue("title"));
        assertEquals("甲公司", sk.getModel().getValue("buyername"));
        assertEquals(2, sk.getModel().getValue("indextotal"));
        assertEquals("笔", sk.getModel().getEntryEntity("entryentity").get(0).getString("goodsname"));
    }
}
