package kd.imc.sim.formplugin.redinfo;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedInfoListPluginTest {

    @Test
    void listHidesSourceSixAndNextQueryOpensTheIssuedRedInvoice() {
        MemStore.clear();
        DynamicObject info = save("sim_red_info", "billno", "HX1", "infocode", "IC0001", "status", "4", "infosource", "1");
        save("sim_red_info", "billno", "HX2", "infosource", "6");
        DynamicObject red = save("sim_vatinvoice", "infocode", "IC0001", "issuestatus", "0");
        FormView list = Driver.openList("sim_red_info");
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(info.getPkValue(), list.getBillList().getRows().get(0).getPkValue());

        Driver.selectRows(list, info.getPkValue());
        Driver.click(list, "nextquery");
        FormView invoices = list.getChildren().values().iterator().next();
        assertEquals("sim_vatinvoice", invoices.getFormShowParameter().getFormId());
        assertEquals(red.getPkValue(), invoices.getBillList().getRows().get(0).getPkValue());
    }

    @Test
    void nextQueryWithoutSelectionAsksForRows() {
        MemStore.clear();
        FormView list = Driver.openList("sim_red_info");
        Driver.click(list, "nextquery");
        assertTrue(list.getMessages().contains("tip: 请选择要执行的数据"), list.getMessages().toString());
    }
}
