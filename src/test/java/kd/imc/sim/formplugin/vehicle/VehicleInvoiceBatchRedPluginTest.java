/*
 * Checks the batch red-flush dialog opened from the vehicle invoice list on two issued invoices.
 * The dialog lists and sums them and takes a red reason. The red confirmation bill it opens is
 * then driven to completion by VehicleInvoiceListPluginTest.issueRedConfirmBill.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class VehicleInvoiceBatchRedPluginTest {

    @Test
    void passedUsedCarInvoicesAreListedSummedAndTheFirstIsRedFlushed() {
        MemStore.clear();
        DynamicObject a = VehicleInvoiceListPluginTest.issued("BATCH-ESC-001", "0");
        DynamicObject b = VehicleInvoiceListPluginTest.issued("BATCH-ESC-002", "0");
        // Both invoices are given the same org, and b's tax is made to differ so that the summed
        // tax can be checked.
        b.set("orgid", a.get("orgid"));
        b.set("totaltax", new BigDecimal("575.221"));
        a.set("invoicetype", "86xdp");
        b.set("invoicetype", "86xdp");
        SaveServiceHelper.save(new DynamicObject[] {a, b});
        // A default account for the seller, plus a login, lets the red flow reach the tax bureau.
        AutoDownRedConfirmTaskTest.account("91310000VIMP001", "acc1", "isdefault", "1");
        OuterServers.login("91310000VIMP001", "acc1");
        FormView list = Driver.openList("sim_vatinvoice_vehicles");
        Driver.selectRows(list, a.getPkValue(), b.getPkValue());
        Driver.click(list, "red");

        FormView dialog = VehicleInvoiceListPluginTest.child(list, "sim_vehicle_batch_red");
        assertEquals(2, dialog.getBillList().getSelectedRows().size());
        // The tax is 13000.00 + 575.221 = 13575.221, which the label shows as 13575.23. The total
        // is 113000.00 twice, giving 226000.00.
        assertEquals("总计：\u0020开票份数2份，合计税额13575.23元，价税合计226000.00元",
                dialog.<Label>getControl("allaccount").getText());
        // The red reason combo offers exactly two choices.
        assertEquals(2, dialog.<ComboEdit>getControl("redreason").getComboItems().size());
        Driver.setValue(dialog, "redreason", "01");
        Driver.click(dialog, "btnok");
        assertTrue(dialog.isClosed());
        VehicleInvoiceListPluginTest.issueRedConfirmBill(list);

        // Only the first selected invoice ends with invoicestatus "1". The second keeps "0".
        assertEquals("1", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "sim_vatinvoice_vehicles").getString("invoicestatus"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(b.getPkValue(), "sim_vatinvoice_vehicles").getString("invoicestatus"));
    }
}
