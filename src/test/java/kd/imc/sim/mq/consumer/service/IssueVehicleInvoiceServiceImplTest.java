/*
 * Builds fully valid all-electronic vehicle invoices for use across the tests, and checks that the
 * issue queue consumer sends them to the stubbed tax bureau or fails them on a missing chassis
 * number. vehicle() is public and static because the list, batch and form-plugin tests build their
 * records with it. Any field it sets reaches those tests too.
 */
package kd.imc.sim.mq.consumer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

/**
 * Public, so that tests in other packages can call vehicle().
 */
public class IssueVehicleInvoiceServiceImplTest {

    /** An all-electronic vehicle invoice (84xdp) with what VehicleInvoiceValidator checks on issue. */
    public static DynamicObject vehicle(String orderNo) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        // Keys and values alternate. The amounts satisfy 100000.00 + 13000.00 = 113000.00 at rate
        // 0.13, and issuestatus "2" is the waiting state.
        Object[] kv = {"orderno", orderNo, "billno", orderNo, "invoicetype", "84xdp", "issuetype", "0", "issuestatus", "2",
            "vehicleidcode", "LSVAU2180N2000001", "salername", "甲汽车销售公司", "salertaxno", "91310000VEH0001",
            "saleraddress", "上海市一号", "salerphone", "021-1000001", "saleraccount", "6222000000001",
            "salerbankname", "工商银行", "brandmodel", "大众牌SVW71", "producingarea", "上海", "vehicletype", "轿车",
            "producingname", "上汽大众", "buyername", "张三", "goodscode", "1090305010000000000", "taxpremark", "0",
            "certificatenum", "WAC000000001", "uuid", "UUID0000000001", "taxrate", "0.13",
            "totalamount", new BigDecimal("113000.00"), "totaltax", new BigDecimal("13000.00"),
            "invoiceamount", new BigDecimal("100000.00")};
        for (int i = 0; i < kv.length; i += 2) {
            v.set((String) kv[i], kv[i + 1]);
        }
        // text fields the validator measures are "" on a real record, never null
        for (String empty : new String[] {"vehiclename", "taxauthorityname", "taxauthoritycode", "importcertificate",
            "commodityinspectionnum", "totalton", "limitepeople", "overtaxcode", "buyertaxno", "drawer", "remark"}) {
            v.set(empty, "");
        }
        // The record is saved before it is returned, so callers can load it by key or publish its
        // order number.
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    @Test
    void queuedVehicleOrderIsIssuedByTheTaxBureau() {
        MemStore.clear();
        DynamicObject v = vehicle("MQ-JDC-001");

        // Only the order number is published, and the consumer loads the record itself.
        Driver.publish("imc.sim.sim_queue", new ArrayList<>(List.of("MQ-JDC-001")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(v.getPkValue(), "sim_vatinvoice_vehicles");
        assertEquals("0", stored.getString("issuestatus"), stored.getString("result"));
        // The bureau keeps the invoice under its number. Each asserted field shows a value carried
        // from the record.
        JSONObject kept = OuterServers.getInvoice(stored.getString("invoiceno"));
        assertEquals("91310000VEH0001", kept.getString("salerTaxNo"));
        assertEquals("LSVAU2180N2000001", kept.getString("vehicleidcode"));
        assertEquals("WAC000000001", kept.getString("certificatenum"));
        assertEquals("UUID0000000001", kept.getString("uuid"));
        assertEquals("大众牌SVW71", kept.getString("brandmodel"));
    }

    @Test
    void vehicleOrderWithoutChassisNumberFails() {
        MemStore.clear();
        DynamicObject v = vehicle("MQ-JDC-002");
        // The record is saved again so that the consumer loads the empty value.
        v.set("vehicleidcode", "");
        SaveServiceHelper.save(new DynamicObject[] {v});

        Driver.publish("imc.sim.sim_queue", new ArrayList<>(List.of("MQ-JDC-002")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(v.getPkValue(), "sim_vatinvoice_vehicles");
        // The chassis check fails the record with status "3" and puts its message in result.
        assertEquals("3", stored.getString("issuestatus"));
        assertEquals("车辆识别代号/车架号码不能为空", stored.getString("result"));
    }
}
