/*
 * Tests the sim_select_device dialog opened on one stored bill with an amount of 100. open passes
 * the bill's key as the pks custom parameter along with async true, and once the dialog is open
 * its page cache holds confirmAmount 100. Clicking prepare on a digital invoice type closes the
 * dialog and returns a map of issue parameters. Clicking issuepush for invoice type 026 with no
 * device chosen throws and leaves the dialog open.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OperationSelectDevicePluginTest {

    private static FormView open(String invoiceType) {
        MemStore.clear();
        DynamicObject bill = save("sim_original_bill", "orgid", 1L, "invoicetype", invoiceType, "salertaxno",
                "91440300MA5XXXXXX1", "invoiceamount", new BigDecimal("100"));
        // pks is passed as a JSONArray of primary keys, here holding only the one bill.
        JSONArray pks = new JSONArray();
        pks.add(bill.getPkValue());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_select_device");
        p.setCustomParam("pks", pks);
        p.setCustomParam("async", Boolean.TRUE);
        return new FormView(p, null).open();
    }

    @Test
    void prepareReturnsIssueParametersForDigitalInvoice() {
        FormView view = open("08xdp");
        assertEquals("100", view.getPageCache().get("confirmAmount"));
        // The value set on ismergebill here comes back as isMergeBill in the returned map, and
        // async comes back as passed in.
        Driver.setValue(view, "ismergebill", Boolean.TRUE);

        Driver.click(view, "prepare");

        assertTrue(view.isClosed());
        Map<?, ?> params = (Map<?, ?>) view.getReturnData();
        assertEquals(Boolean.FALSE, params.get("is2MQ"));
        assertEquals(Boolean.TRUE, params.get("isMergeBill"));
        assertEquals(Boolean.TRUE, params.get("async"));
        assertEquals("91440300MA5XXXXXX1", params.get("salertaxno"));
    }

    @Test
    void taxDeviceInvoiceNeedsADevice() {
        FormView view = open("026");

        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(view, "issuepush"));

        assertEquals("请选择“开票设备”。", e.getMessage());
        assertFalse(view.isClosed());
    }
}
