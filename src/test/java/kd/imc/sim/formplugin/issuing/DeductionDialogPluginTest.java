/*
 * Tests the deduction dialog opened with an invoice amount. For a positive amount, a smaller
 * deduction is returned and the dialog closes. For a negative (red) amount, a positive deduction
 * is refused with a tip and the dialog stays open.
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

class DeductionDialogPluginTest {

    private FormView open(String amount) {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_deduction_dialog");
        // The sign of "amount" decides the rule: -100 marks a red invoice, whose deduction may not
        // be above 0.
        p.setCustomParam("amount", new BigDecimal(amount));
        return new FormView(p, null).open();
    }

    @Test
    void returnsADeductionBelowTheAmount() {
        FormView view = open("100");
        Driver.setValue(view, "deduction", new BigDecimal("30"));
        Driver.click(view, "btnok");
        // The deduction is returned exactly as entered, with scale 0, so equals matches new
        // BigDecimal("30").
        assertEquals(new BigDecimal("30"), view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void redInvoiceRefusesAPositiveDeduction() {
        // 30 is positive while the amount is red, so the tip is posted and nothing is returned.
        FormView view = open("-100");
        Driver.setValue(view, "deduction", new BigDecimal("30"));
        Driver.click(view, "btnok");
        assertTrue(view.getMessages().contains("tip: 红票扣除金额不允许大于0。"));
        assertFalse(view.isClosed());
    }
}
