package kd.imc.sim.formplugin.vehicle.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class VehicleInvoiceOpTest {

    @Test
    void importedIssuedInvoiceKeepsItsNumberWhenReopened() {
        MemStore.clear();
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        v.set("billno", "JDC-IMP-1");
        v.set("billsource", "3");
        v.set("issuestatus", "0");
        v.set("invoiceno", "24000000000000009001");

        OperationResult r = Driver.runOperation("openinvoice", "sim_vatinvoice_vehicles", v);

        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(r.getSuccessPkIds().get(0), "sim_vatinvoice_vehicles");
        assertEquals("24000000000000009001", stored.getString("invoiceno"));
    }

    @Test
    void invoiceWithoutTypeIsRefused() {
        MemStore.clear();
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        v.set("billno", "JDC-NEW-1");
        v.set("invoiceno", "24000000000000009002");

        OperationResult r = Driver.runOperation("openinvoice", "sim_vatinvoice_vehicles", v);

        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().contains("发票种类"), r.getMessage());
        assertEquals(0, MemStore.records("sim_vatinvoice_vehicles").size());
    }
}
