/*
 * Opens the preview-selection form for one saved bill and checks what btnok does for two invoice
 * types. With 08xdp the form closes and returns a map of the choices; with 026 it stays open and
 * shows a tip asking for a device. open resets the store, saves a bill of the given type and
 * passes its id as pks, together with tempSavePreview.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillPreviewSelectPluginTest {

    private static FormView open(String invoiceType) {
        MemStore.clear();
        DynamicObject bill = save("sim_original_bill", "orgid", 1L, "invoicetype", invoiceType, "salertaxno",
                "91440300MA5XXXXXX7", "invoiceamount", new BigDecimal("100"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_ori_preview");
        // pks is an array of primary keys, even when there is only one bill.
        p.setCustomParam("pks", new Object[] {bill.getPkValue()});
        // This flag is expected back unchanged in the returned map under the same key.
        p.setCustomParam("tempSavePreview", Boolean.TRUE);
        return new FormView(p, null).open();
    }

    @Test
    void okReturnsPreviewChoiceForDigitalInvoice() {
        FormView view = open("08xdp");
        // Set before btnok so that it comes back in the returned map as isMergeDetail.
        Driver.setValue(view, "ismergebilldetail", Boolean.TRUE);

        Driver.click(view, "btnok");

        assertTrue(view.isClosed());
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals(Boolean.TRUE, data.get("isMergeDetail"));
        assertEquals(Boolean.TRUE, data.get("tempSavePreview"));
    }

    @Test
    void taxDeviceInvoiceNeedsADevice() {
        FormView view = open("026");

        // No device was chosen, so for type 026 the form refuses to close.
        Driver.click(view, "btnok");

        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("tip: 请先选择“设备”。"));
    }
}
