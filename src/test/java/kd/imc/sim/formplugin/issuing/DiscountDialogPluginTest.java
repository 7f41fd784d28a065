/*
 * Tests the discount dialog opened with a tax rate and a line amount. The rate and the discount
 * amount are kept in step in both directions with two decimals. Confirming returns the discount
 * and closes the dialog, unless the discount exceeds the line amount; then a tip is posted and the
 * dialog stays open.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class DiscountDialogPluginTest {

    private FormView open() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_discount_dialog");
        p.setCustomParam("taxrate", "0.13");
        p.setCustomParam("amount", "200");
        return new FormView(p, null).open();
    }

    @Test
    void rateGivesTheDiscountThatIsReturned() {
        FormView view = open();
        // The rate passed as "0.13" is shown as a percentage text.
        assertEquals("13%", view.getModel().getValue("taxrate"));
        Driver.setValue(view, "discountrate", new BigDecimal("15"));
        // Worked numbers: 15% of 200 = 30.00, with scale 2, which is why equals needs "30.00".
        assertEquals(new BigDecimal("30.00"), view.getModel().getValue("discount"));
        Driver.click(view, "confirm");
        assertEquals(new BigDecimal("30.00"), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void discountAboveTheAmountIsRefused() {
        FormView view = open();
        Driver.setValue(view, "discount", new BigDecimal("250"));
        // Worked numbers: 250 / 200 = 125.00%. The rate is derived back from the discount even
        // when the discount exceeds the amount; the check only happens on confirm.
        assertEquals(new BigDecimal("125.00"), view.getModel().getValue("discountrate"));
        Driver.click(view, "confirm");
        assertTrue(view.getMessages().contains("tip: “折扣金额”应小于等于“明细金额”。"));
        assertFalse(view.isClosed());
    }
}
