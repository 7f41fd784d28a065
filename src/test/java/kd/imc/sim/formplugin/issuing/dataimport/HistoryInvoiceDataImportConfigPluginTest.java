package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class HistoryInvoiceDataImportConfigPluginTest {

    @Test
    void showsTheLastChoiceAndReturnsTheNewOne() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_his_inv_data_imp_conf");
        p.setCustomParam("invoicedata", Boolean.TRUE);
        p.setCustomParam("invoicestatus", Boolean.FALSE);
        p.setCustomParam("invoicefile", Boolean.TRUE);
        FormView view = new FormView(p, null).open();
        assertEquals(Boolean.TRUE, view.getModel().getValue("invoicedata"));

        Driver.setValue(view, "invoicestatus", Boolean.TRUE);
        Driver.click(view, "btnok");

        assertTrue(view.isClosed());
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        assertEquals(Boolean.TRUE, back.get("invoicestatus"));
        assertEquals(Boolean.TRUE, back.get("invoicefile"));
    }
}
