/*
 * Exercises the batch-issue dialog opened directly on chosen vehicle invoices. It covers the
 * summary label, the all-electronic account combo, issuing on ok, and refusing ok when no account
 * is set. The dialog reads the invoice keys from its "ids" custom parameter, so the helper that
 * opens it must pass them before open().
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImplTest;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class VehicleInvoiceBatchPluginTest {

    /**
     * Builds the show parameter as a caller would, with the primary keys of the invoices as an
     * array in "ids", and opens the view without a parent.
     */
    private static FormView dialog(DynamicObject... invoices) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_vehicle_batch_list");
        p.setCustomParam("ids", List.of(invoices).stream().map(DynamicObject::getPkValue).toArray());
        return new FormView(p, null).open();
    }

    @Test
    void chosenAccountIssuesTheBatchAndClosesTheDialog() {
        MemStore.clear();
        AutoDownRedConfirmTaskTest.account("91310000VEH0001", "13800000001", "drawer", "李四");
        DynamicObject a = IssueVehicleInvoiceServiceImplTest.vehicle("BATCH-JDC-001");
        DynamicObject b = IssueVehicleInvoiceServiceImplTest.vehicle("BATCH-JDC-002");

        FormView dialog = dialog(a, b);
        // Each vehicle() record carries 113000.00 in total and 13000.00 in tax. Two of them give 2
        // copies, 226000.00 and 26000.00.
        assertEquals("总计：开票份数 2 份，价税合计 226000.00 元，税额 26000.00 元。", dialog.getModel().getValue("labelap"));
        assertTrue(dialog.getControl("account").isVisible());
        // The only account registered is for seller 91310000VEH0001, the salertaxno vehicle()
        // sets, and it is the first combo item.
        assertEquals("13800000001", dialog.<ComboEdit>getControl("account").getComboItems().get(0).getValue());
        Driver.setValue(dialog, "account", "13800000001");
        Driver.click(dialog, "btnok");

        assertTrue(dialog.isClosed());
        // The dialog hands "success" back to its opener as it closes after issuing.
        assertEquals("success", dialog.getReturnData());
        for (DynamicObject v : new DynamicObject[] {a, b}) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(v.getPkValue(), "sim_vatinvoice_vehicles");
            assertEquals("0", stored.getString("issuestatus"), stored.getString("result"));
            assertEquals("13800000001", stored.getString("account"));
            // Both invoices are issued under the chosen account and keep the uuid set by
            // vehicle().
            assertEquals("UUID0000000001", OuterServers.getInvoice(stored.getString("invoiceno")).getString("uuid"));
        }
    }

    @Test
    void allElectronicBatchNeedsAnAccount() {
        MemStore.clear();
        DynamicObject a = IssueVehicleInvoiceServiceImplTest.vehicle("BATCH-JDC-003");

        FormView dialog = dialog(a);
        // No account is registered or chosen, so ok must be refused and the dialog must stay open.
        Driver.click(dialog, "btnok");

        assertFalse(dialog.isClosed());
        assertTrue(dialog.getMessages().contains("error: 请选择一个数电账号。"), String.valueOf(dialog.getMessages()));
        // The refusal comes before any issue, so the record keeps status "2".
        assertEquals("2", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "sim_vatinvoice_vehicles").getString("issuestatus"));
    }
}
