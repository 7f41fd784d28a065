/*
 * Opens the red information check dialog with a JSON array of bills in its "data" parameter. It
 * checks that each element becomes one row of entryentity, in the same order, keeping billno,
 * totalamount and applicant.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class ProcessRedinfoCheckPluginTest {

    @Test
    void listsBillsToCheck() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_process_redinfo_check");
        p.setCustomParam("data", "[{\"billno\":\"R1\",\"totalamount\":-113.00,\"applicant\":\"1\"},"
                + "{\"billno\":\"R2\",\"totalamount\":-50,\"applicant\":\"0\"}]");
        FormView view = new FormView(p, null).open();

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("R2", view.getModel().getValue("billno", 1));
        // The amount is compared with compareTo on its string form, so -113.00 and -113 count as
        // equal whatever type or scale the model holds.
        assertEquals(0, new BigDecimal("-113").compareTo(new BigDecimal(String.valueOf(view.getModel().getValue("totalamount", 0)))));
        assertEquals("1", view.getModel().getValue("applicant", 0));
    }
}
