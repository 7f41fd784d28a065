/*
 * Checks the dialog for entering a vehicle frame number. The vehicleidcode custom parameter fills
 * the vehiclecode field, and the label starts with the input prompt. Pressing ok closes the dialog
 * and returns the edited code as its return data.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class FillInVehicleCodePluginTest {

    @Test
    void passedCodeIsShownAndTheEditedOneReturned() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_fill_vihicle_code");
        p.setCustomParam("vehicleidcode", "LSVAA4182E2000001");
        // The form is opened with no parent view, and the code arrives only through the custom
        // parameter set above.
        FormView form = new FormView(p, null).open();

        assertEquals("LSVAA4182E2000001", form.getModel().getValue("vehiclecode"));
        assertTrue(form.<Label>getControl("labelap").getText().startsWith("请输入车架号码"));
        Driver.setValue(form, "vehiclecode", "LSVAA4182E2000002");
        Driver.click(form, "toolbarap", "ok");

        assertTrue(form.isClosed());
        assertEquals("LSVAA4182E2000002", form.getReturnData());
    }
}
