/*
 * Runs the openinvoice operation on unsaved vehicle invoices. An imported issued record keeps its
 * invoice number, a record with no invoice type is refused before any save, and a fully filled
 * all-electronic record with a standard-form uuid passes its checks.
 */
package kd.imc.sim.formplugin.vehicle.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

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
        // A new object that is never saved, so the operation itself decides whether it is stored.
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        v.set("billno", "JDC-IMP-1");
        // billsource "3" with issuestatus "0" matches what the issued-invoice import stores.
        v.set("billsource", "3");
        v.set("issuestatus", "0");
        v.set("invoiceno", "24000000000000009001");

        // The object is passed instead of a key, because it was never stored.
        OperationResult r = Driver.runOperation("openinvoice", "sim_vatinvoice_vehicles", v);

        assertTrue(r.isSuccess(), r.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(r.getSuccessPkIds().get(0), "sim_vatinvoice_vehicles");
        // The invoice number survives as given, and is not regenerated.
        assertEquals("24000000000000009001", stored.getString("invoiceno"));
    }

    @Test
    void invoiceWithoutTypeIsRefused() {
        MemStore.clear();
        // Only billno and invoiceno are set, so the invoice type is missing.
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        v.set("billno", "JDC-NEW-1");
        v.set("invoiceno", "24000000000000009002");

        OperationResult r = Driver.runOperation("openinvoice", "sim_vatinvoice_vehicles", v);

        assertFalse(r.isSuccess());
        assertTrue(r.getMessage().contains("发票种类"), r.getMessage());
        // The refused record is not stored.
        assertEquals(0, MemStore.records("sim_vatinvoice_vehicles").size());
    }

    @Test
    void allElectronicInvoiceWithAStandardUuidPassesItsChecks() {
        MemStore.clear();
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        // Pairs are set in turn. The amounts follow 100000.00 + 13000.00 = 113000.00 at rate 0.13.
        Object[] kv = {"billno", "JDC-NEW-2", "invoicetype", "83xdp", "issuetype", "0", "vehicletype", "轿车",
            "brandmodel", "大众牌SVW71", "producingname", "上汽大众", "producingarea", "上海",
            "vehicleidcode", "LSVAU2180N2000006", "certificatenum", "WAC000000006",
            "uuid", "6f1c2a9e-3b4d-4e5f-8a7b-9c0d1e2f3a4b", "salername", "甲汽车销售公司",
            "salertaxno", "91310000VIMP001", "saleraddress", "上海市一号", "salerphone", "021-1000001",
            "saleraccount", "6222000000001", "salerbankname", "工商银行", "buyername", "张三",
            "goodscode", "1090305010000000000", "taxpremark", "0", "taxrate", "0.13", "totalamount", new BigDecimal("113000.00"),
            "invoiceamount", new BigDecimal("100000.00"), "totaltax", new BigDecimal("13000.00")};
        for (int i = 0; i < kv.length; i += 2) {
            v.set((String) kv[i], kv[i + 1]);
        }

        OperationResult r = Driver.runOperation("openinvoice", "sim_vatinvoice_vehicles", v);

        // The message is attached so that the reason for a failure is shown.
        assertTrue(r.isSuccess(), r.getMessage());
    }
}
