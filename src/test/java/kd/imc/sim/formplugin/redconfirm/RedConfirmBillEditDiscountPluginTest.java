/*
 * Tests the discount dialog of the entering form. dialog selects the first item row, clicks
 * editdiscount and returns the child dialog. A rate of 90 scales the red line from blueInvoice
 * (amount -100, tax -13) to 90 percent. A rate of 0 is refused and leaves the dialog open.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.qr.op.QrRenewInvoiceAuditOpTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillEditDiscountPluginTest {

    /** The discount dialog opened from the entering form for its first item row. */
    private static FormView dialog(FormView form) {
        // A row has to be selected, because the form refuses editdiscount when none is selected.
        form.<EntryGrid>getControl("items").selectRows(0);
        Driver.click(form, "editdiscount");
        return form.getChildren().values().iterator().next();
    }

    @Test
    void discountRateScalesTheSelectedRow() {
        MemStore.clear();
        FormView form = RedConfirmBillAddPluginTest.openFromInvoice(QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000031"));
        FormView dialog = dialog(form);
        assertEquals("sim_red_confirm_discount", dialog.getFormShowParameter().getFormId());
        Driver.setValue(dialog, "discount", "90");
        Driver.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        DynamicObject item = form.getModel().getEntryEntity("items").get(0);
        // -100 × 0.90 gives -90.00, -13 × 0.90 gives -11.70, and their sum is -101.70.
        // BigDecimal.equals also compares scale, so each result must carry exactly two decimals.
        assertEquals(new BigDecimal("-90.00"), item.getBigDecimal("amount"));
        assertEquals(new BigDecimal("-11.70"), item.getBigDecimal("tax"));
        assertEquals(new BigDecimal("-101.70"), item.getBigDecimal("taxamount"));
    }

    @Test
    void zeroRateIsRefused() {
        MemStore.clear();
        FormView dialog = dialog(RedConfirmBillAddPluginTest.openFromInvoice(QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000032")));
        // 0 lies outside the accepted range named in the expected message, so btnok must not close
        // the dialog.
        Driver.setValue(dialog, "discount", "0");
        Driver.click(dialog, "btnok");
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getMessages().contains("error: 折扣率应大于0且小于等于100。"), dialog.getMessages().toString());
    }
}
