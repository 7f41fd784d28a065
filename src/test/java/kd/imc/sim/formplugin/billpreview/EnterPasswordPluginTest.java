/*
 * Checks the password dialog that guards a preview link saved with a password. Opening such a
 * preview shows sim_enter_password as its first child, before any invoice. The right password
 * closes the dialog and leaves the invoice preview in its place, while a wrong one keeps it open
 * with an error.
 */
package kd.imc.sim.formplugin.billpreview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class EnterPasswordPluginTest {

    private FormView openLocked() {
        MemStore.clear();
        // The link expires a minute from now, so only the password, not expiry, can block the
        // preview.
        FormView parent = InvoicingPreviewPluginTest.open("K4", new Date(System.currentTimeMillis() + 60_000), "s3cret",
                InvoicingPreviewPluginTest.bill("026"));
        return parent;
    }

    @Test
    void rightPasswordUnlocksThePreview() {
        FormView parent = openLocked();
        FormView dialog = parent.getChildren().values().iterator().next();
        assertEquals("sim_enter_password", dialog.getFormShowParameter().getFormId());

        Driver.setValue(dialog, "passwords", "s3cret");
        Driver.click(dialog, "btnok");

        assertTrue(dialog.isClosed());
        // After unlocking, the parent's first child is the sim_preview_sk page.
        assertEquals("sim_preview_sk", parent.getChildren().values().iterator().next().getFormShowParameter().getFormId());
    }

    @Test
    void wrongPasswordKeepsTheDialogOpen() {
        FormView dialog = openLocked().getChildren().values().iterator().next();
        Driver.setValue(dialog, "passwords", "guess");
        Driver.click(dialog, "btnok");
        assertTrue(dialog.getMessages().contains("error: 密码错误。"));
    }
}
