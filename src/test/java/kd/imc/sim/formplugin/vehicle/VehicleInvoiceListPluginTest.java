package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImplTest;
import org.junit.jupiter.api.Test;

class VehicleInvoiceListPluginTest {

    /** An issued vehicle invoice of an org bound to its enterprise. */
    private static DynamicObject issued(String orderNo, String issueType) {
        DynamicObject org = VehicleDataImportPluginTest.org(false);
        DynamicObject v = IssueVehicleInvoiceServiceImplTest.vehicle(orderNo);
        v.set("orgid", org);
        v.set("issuestatus", "0");
        v.set("invoicestatus", "0");
        v.set("issuetype", issueType);
        v.set("invoiceno", "2431000000000" + orderNo.substring(orderNo.length() - 3));
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    @Test
    void redOnTheListOpensTheRedDialogWhoseRequestOpensTheConfirmBill() {
        MemStore.clear();
        DynamicObject blue = issued("LIST-JDC-001", "0");
        IssueVehicleInvoiceServiceImplTest.vehicle("LIST-JDC-002");

        FormView list = Driver.openList("sim_vatinvoice_vehicles");
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, blue.getPkValue());
        Driver.click(list, "red");

        FormView red = list.getChildren().values().iterator().next();
        assertEquals("sim_vehicle_batch_red", red.getFormShowParameter().getFormId());
        assertEquals("84xdp", red.getFormShowParameter().getCustomParam("invoiceType"));
        assertEquals(1, red.getBillList().getSelectedRows().size());
        Driver.click(red, "btnok");

        FormView confirmBill = list.getChildren().values().stream()
                .filter(c -> "sim_red_confirm_bill".equals(c.getFormShowParameter().getFormId())).findFirst().get();
        assertEquals(blue.getString("invoiceno"), confirmBill.getModel().getValue("originalinvoiceno"));
        assertEquals("sim_vatinvoice_vehicles", confirmBill.getModel().getValue("billsourcetype"));
    }

    @Test
    void redInvoiceCannotBeRedAgain() {
        MemStore.clear();
        DynamicObject red = issued("LIST-JDC-003", "1");

        FormView list = Driver.openList("sim_vatinvoice_vehicles");
        Driver.selectRows(list, red.getPkValue());
        Driver.click(list, "red");

        assertTrue(list.getMessages().contains("tip: 只能红冲正数发票！"), String.valueOf(list.getMessages()));
        assertTrue(list.getChildren().isEmpty());
    }
}
