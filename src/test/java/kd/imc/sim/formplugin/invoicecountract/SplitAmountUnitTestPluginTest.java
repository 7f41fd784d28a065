/*
 * Opens the split test form and clicks its toolbar item. This opens the amount-split dialog
 * pre-filled with a two-line sample bill totalling 218.00, with a close callback tagged
 * "sim_process_custom_split_amount". Clicking the "other" toolbar item opens nothing more.
 */
package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SplitAmountUnitTestPluginTest {

    @Test
    void toolbarOpensAmountSplitWithSampleBill() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_split_amount_unit_test");

        Driver.click(view, "toolbarap", "baritemap");

        FormView split = view.getChildren().values().iterator().next();
        assertEquals("sim_bill_split_by_amount", split.getFormShowParameter().getFormId());
        // compareTo is used so that the scale of the stored BigDecimal does not affect the check.
        assertEquals(0, new BigDecimal("218.00").compareTo((BigDecimal) split.getModel().getValue("totaltaxamount")));
        assertEquals(2, split.getModel().getEntryRowCount("entryentity"));
        assertEquals("sim_process_custom_split_amount", split.getFormShowParameter().getCloseCallBack().getActionId());

        Driver.click(view, "toolbarap", "other");
        // The child count is still one after "other", so that button adds no form.
        assertTrue(view.getChildren().size() == 1);
    }
}
