/*
 * Tests the tax-inclusive split rule form: it must show a stored bdm_split_hs_config record and
 * write edits back to it. The record is created in the in-memory store and opened by its id. The
 * test checks how fields map onto form controls, that the price panel is visible only for rule
 * type "2", and that save updates the stored record and shows the success tip.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class HsAmountSplitRulePluginTest {

    @Test
    void ruleIsShownAndSavedBack() {
        MemStore.clear();
        // splitrule "1" and numberdigit "4" are the values expected on the form;
        // splitpricefixednum starts at 1 so that the later change to 5 can be seen.
        DynamicObject config = save("bdm_split_hs_config", "splitrule", "1", "numberdigitrule", "2", "numberdigit", "4",
                "splitpricefixednum", new BigDecimal("1"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_hs_amount_split_rule");
        p.setCustomParam("id", config.getPkValue());
        FormView view = new FormView(p, null).open();

        // The stored splitrule shows in radiogroupfield, and numberdigit shows in
        // numberdigitlimit.
        assertEquals("1", view.getModel().getValue("radiogroupfield"));
        assertEquals("4", view.getModel().getValue("numberdigitlimit"));
        assertFalse(view.getControl("flexpanelprice").isVisible());

        // Choosing "2" in radiogroupfield is what makes flexpanelprice visible.
        Driver.setValue(view, "radiogroupfield", "2");
        assertTrue(view.getControl("flexpanelprice").isVisible());
        Driver.setValue(view, "splitrule", "3");
        Driver.setValue(view, "splitpricefixednum", new BigDecimal("5"));
        Driver.click(view, "toolbarap", "save");

        // The record is loaded again from the store so that the check is against what save
        // persisted, not the form model.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "bdm_split_hs_config");
        assertEquals("3", stored.getString("splitrule"));
        assertEquals(0, new BigDecimal("5").compareTo(stored.getBigDecimal("splitpricefixednum")));
        assertTrue(view.getMessages().contains("success: 设置含税拆分规则成功。"));
    }
}
