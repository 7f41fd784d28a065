/*
 * Covers red-flushing from the vehicle invoice list. Issued blue invoices are built and selected,
 * the red button opens the batch red dialog, and its ok opens a red confirmation bill. The test
 * drives that bill, checks the resulting red invoice, and confirms that an already red-flushed or
 * negative invoice is refused. The static helpers here are also used by
 * VehicleInvoiceBatchRedPluginTest.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImplTest;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class VehicleInvoiceListPluginTest {

    /** An issued vehicle invoice of an org bound to its enterprise. */
    static DynamicObject issued(String orderNo, String issueType) {
        // org(false) gives an org bound to its enterprise. Every call builds a new one unless the
        // caller overwrites orgid.
        DynamicObject org = VehicleDataImportPluginTest.org(false);
        DynamicObject v = IssueVehicleInvoiceServiceImplTest.vehicle(orderNo);
        v.set("orgid", org);
        v.set("salertaxno", "91310000VIMP001");
        v.set("issuestatus", "0");
        v.set("invoicestatus", "0");
        v.set("issuetype", issueType);
        // Takes the last three characters of the order number, so "LIST-JDC-001" gives invoice
        // number "2431000000000001". Orders sharing a suffix share an invoice number.
        v.set("invoiceno", "2431000000000" + orderNo.substring(orderNo.length() - 3));
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    /** The child of {@code view} showing form {@code formId}. */
    static FormView child(FormView view, String formId) {
        // Throws NoSuchElementException if no child shows formId, failing the test.
        return view.getChildren().values().stream().filter(c -> formId.equals(c.getFormShowParameter().getFormId())).findFirst().get();
    }

    /** Red confirmation bill of the red dialog's choice: submit, red, account, issue. */
    static void issueRedConfirmBill(FormView list) {
        // Each step opens the view the next one clicks, so the order is fixed: submit the bill,
        // red it, confirm the account dialog, then issue.
        FormView confirmBill = child(list, "sim_red_confirm_bill");
        Driver.click(confirmBill, "btn_submit");
        Driver.click(confirmBill, "btn_red");
        Driver.click(child(confirmBill, "sim_red_coinfirm_account"), "btnok");
        Driver.click(child(confirmBill, "sim_red_confirmbill_issue"), "btn_openinvoice");
    }

    @Test
    void redRequestFromTheListIssuesTheRedInvoiceAndTurnsTheBlueRed() {
        MemStore.clear();
        DynamicObject blue = issued("LIST-JDC-001", "0");
        // A waiting record that is not issued, used to show that the list leaves it out.
        IssueVehicleInvoiceServiceImplTest.vehicle("LIST-JDC-002");
        AutoDownRedConfirmTaskTest.account("91310000VIMP001", "acc1", "isdefault", "1");
        OuterServers.login("91310000VIMP001", "acc1");

        FormView list = Driver.openList("sim_vatinvoice_vehicles");
        // The list shows only the issued invoice.
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, blue.getPkValue());
        Driver.click(list, "red");
        FormView red = child(list, "sim_vehicle_batch_red");
        // The single selected invoice carries into the dialog's selection.
        assertEquals(1, red.getBillList().getSelectedRows().size());
        Driver.setValue(red, "redreason", "01");
        Driver.click(red, "btnok");

        FormView confirmBill = child(list, "sim_red_confirm_bill");
        DynamicObjectCollection lines = confirmBill.getModel().getDataEntity().getDynamicObjectCollection("items");
        assertEquals(1, lines.size());
        // The confirmation line holds the blue tax of 13000 as -13000.
        assertEquals(0, new BigDecimal("-13000").compareTo(lines.get(0).getBigDecimal("tax")));
        issueRedConfirmBill(list);

        DynamicObject redInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                new QFilter("originalinvoiceno", "=", blue.getString("invoiceno")).toArray());
        assertEquals("0", redInvoice.getString("issuestatus"), redInvoice.getString("result"));
        // The red invoice is found by its original invoice number and carries -113000, the blue
        // total negated.
        assertEquals(0, new BigDecimal("-113000").compareTo(redInvoice.getBigDecimal("totalamount")));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "sim_vatinvoice_vehicles").getString("invoicestatus"));
        // The blue invoice is still selected and its invoicestatus is now "1", so a second red is
        // refused with a tip.
        Driver.click(list, "red");
        assertEquals("tip: 只能红冲已开具的发票！", list.getMessages().get(list.getMessages().size() - 1));
    }

    @Test
    void redInvoiceCannotBeRedAgain() {
        MemStore.clear();
        // Issue type "1" marks the invoice as not positive.
        DynamicObject red = issued("LIST-JDC-003", "1");

        FormView list = Driver.openList("sim_vatinvoice_vehicles");
        Driver.selectRows(list, red.getPkValue());
        Driver.click(list, "red");

        assertTrue(list.getMessages().contains("tip: 只能红冲正数发票！"), String.valueOf(list.getMessages()));
        // The refusal opens no dialog.
        assertTrue(list.getChildren().isEmpty());
    }
}
