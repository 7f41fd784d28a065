package kd.imc.sim.formplugin.vehicle;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class VehicleInvoiceBatchRedPluginTest {

    @Test
    void passedUsedCarInvoicesAreListedSummedAndTheFirstGoesBackForRed() {
        MemStore.clear();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91440300JDCRED01XA", "name", "红冲测试企业");
        DynamicObject org = save("bdm_org", "name", "红冲组织", "epinfo", ep);
        DynamicObject a = save("sim_vatinvoice_vehicles", "orgid", org.getPkValue(), "invoicetype", "86xdp",
                "invoiceno", "24000000000000007001", "totaltax", new BigDecimal("1150.44"), "totalamount", new BigDecimal("10000"));
        DynamicObject b = save("sim_vatinvoice_vehicles", "orgid", org.getPkValue(), "invoicetype", "86xdp",
                "invoiceno", "24000000000000007002", "totaltax", new BigDecimal("575.221"), "totalamount", new BigDecimal("5000"));
        save("sim_vatinvoice_vehicles", "orgid", org.getPkValue(), "invoicetype", "86xdp", "invoiceno", "24000000000000007003");

        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_vehicle_batch_red");
        p.setCustomParam("keys", List.of(a.getLong("id"), b.getLong("id")));
        FormView dialog = new FormView(p, null).open();

        assertEquals(2, dialog.getBillList().getSelectedRows().size());
        assertEquals("总计：\u0020开票份数2份，合计税额1725.67元，价税合计15000.00元",
                dialog.<Label>getControl("allaccount").getText());
        assertEquals(2, dialog.<ComboEdit>getControl("redreason").getComboItems().size());
        Driver.setValue(dialog, "redreason", "02");
        Driver.click(dialog, "btnok");

        assertTrue(dialog.isClosed());
        Map<?, ?> back = (Map<?, ?>) dialog.getReturnData();
        assertEquals("sim_vatinvoice_vehicles", back.get("billKey"));
        assertEquals(String.valueOf(org.getPkValue()), back.get("org"));
        assertEquals("2", back.get("applicant"));
        assertEquals("02", back.get("redreason"));
        assertEquals("24000000000000007001", back.get("originalinvoiceno"));
    }
}
