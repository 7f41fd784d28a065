/*
 * Opens the buyer error dialog with a message in its "data" parameter and checks that the errmsg
 * label shows exactly that text.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class ProcessBuyerErrMsgTipPluginTest {

    @Test
    void showsPassedErrorMessage() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_process_buyer_errmsg");
        p.setCustomParam("data", "购方税号“123”格式不正确。");
        FormView view = new FormView(p, null).open();

        assertEquals("购方税号“123”格式不正确。", ((Label) view.getControl("errmsg")).getText());
    }
}
