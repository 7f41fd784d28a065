package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillPreviewSelectPluginTest {

    private static FormView open(String invoiceType) {
        MemStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("orgid", 1L);
        bill.set("invoicetype", invoiceType);
        bill.set("salertaxno", "91440300MA5XXXXXX7");
        bill.set("invoiceamount", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_ori_preview");
        p.setCustomParam("pks", new Object[] {bill.getPkValue()});
        p.setCustomParam("tempSavePreview", Boolean.TRUE);
        return new FormView(p, null).open();
    }

    @Test
    void okReturnsPreviewChoiceForDigitalInvoice() {
        FormView view = open("08xdp");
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

        Driver.click(view, "btnok");

        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("tip: 请先选择“设备”。"));
    }
}
