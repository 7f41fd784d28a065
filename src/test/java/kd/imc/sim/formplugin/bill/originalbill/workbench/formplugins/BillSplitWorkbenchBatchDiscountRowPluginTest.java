/*
 * Opens the batch discount dialog for rows "1,2", with a discountable amount of -30 over 200 of
 * unspecified amount, and checks how the rate and the amount feed each other and what OK returns.
 * The default rate is 30 / 200 = 0.15. Setting the rate to 0.1 gives 0.1 × 200 = 20, which is
 * stored negative with two decimals as -20.00, and OK returns that value as the dialog's return
 * data.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class BillSplitWorkbenchBatchDiscountRowPluginTest {

    private static FormView open() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_batch_discount_row");
        p.setCustomParam("rows", "1,2");
        p.setCustomParam("canDiscountAmount", new BigDecimal("-30"));
        p.setCustomParam("sumUnSpecifiedAmount", new BigDecimal("200"));
        return new FormView(p, null).open();
    }

    @Test
    void rateGivesDiscountAmountReturnedToParent() {
        FormView view = open();
        assertEquals(new BigDecimal("0.15"), view.getModel().getValue("discountrate"));

        Driver.setValue(view, "discountrate", new BigDecimal("0.1"));
        assertEquals(new BigDecimal("-20.00"), view.getModel().getValue("discountamount"));
        Driver.click(view, "btnok");

        assertTrue(view.isClosed());
        assertEquals(new BigDecimal("-20.00"), view.getReturnData());
    }

    @Test
    void amountAboveDiscountableIsRefused() {
        FormView view = open();

        // An entered 50 is kept as -50. Because 50 exceeds the 30 that may be discounted, OK shows
        // a tip and leaves the dialog open.
        Driver.setValue(view, "discountamount", new BigDecimal("50"));
        Driver.click(view, "btnok");

        assertEquals(new BigDecimal("-50"), view.getModel().getValue("discountamount"));
        assertFalse(view.isClosed());
        assertTrue(view.getMessages().contains("tip: 折扣金额不能大于可折扣金额。"));
    }
}
