/*
 * Imports vehicle sales invoices through the "issued" import template of sim_vatinvoice_vehicles
 * and checks what lands in the in-memory store. Each test clears MemStore, sets up an org with
 * VehicleDataImportPluginTest.org(true), and feeds rows built by issued() to Driver.runImport.
 * Driver runs the import on a single pooled thread and returns its log.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VehicleInvoiceImportPluginTest {

    /**
     * Captured when JUnit creates the instance for each test, so restoreUserOrg puts back the org
     * id the test started with and any change a test makes does not reach the next test.
     */
    private final long userOrg = RequestContext.get().getOrgId();

    @AfterEach
    void restoreUserOrg() {
        RequestContext.get().setOrgId(userOrg);
    }

    /**
     * One import row, keyed by the import file's field names. Only the invoice number and seller
     * tax number vary; the code, date, buyer and amount are fixed.
     */
    private static JSONObject issued(String invoiceNo, String salerTaxNo) {
        JSONObject row = new JSONObject();
        row.put("invoicetype", "机动车销售统一发票");
        row.put("invoicecode", "131001920011");
        row.put("invoiceno", invoiceNo);
        row.put("issuetime", "2026-12-01");
        row.put("salertaxno", salerTaxNo);
        row.put("salername", "甲汽车销售公司");
        row.put("buyername", "张三");
        row.put("totalamount", new BigDecimal("113000.00"));
        return row;
    }

    @Test
    void issuedPaperInvoicesAreKeptAsIssuedBillsOfTheOrg() {
        MemStore.clear();
        DynamicObject org = VehicleDataImportPluginTest.org(true);

        ImportLogger log = Driver.runImport("sim_vatinvoice_vehicles.issued",
                List.of(issued("00000001", "91310000VIMP001"), issued("00000002", "91310000VIMP001")));

        // The log is the assertion message, so a failing row shows its reasons.
        assertEquals(0, log.getFailed(), String.valueOf(log.getLogs()));
        List<DynamicObject> saved = MemStore.records("sim_vatinvoice_vehicles");
        assertEquals(2, saved.size());
        DynamicObject v = saved.get(0);
        assertEquals("00000001", v.getString("invoiceno"));
        // The Chinese type name in the row is expected back as code "036".
        assertEquals("036", v.getString("invoicetype"));
        assertEquals("0", v.getString("issuestatus"));
        assertEquals("3", v.getString("billsource"));
        assertTrue(v.getString("billno").startsWith("200_") && v.getString("billno").endsWith("_1"), v.getString("billno"));
        assertEquals(org.getPkValue(), v.getDynamicObject("orgid").getPkValue());
    }

    @Test
    void invoiceOfAnotherSellerIsRefused() {
        MemStore.clear();
        VehicleDataImportPluginTest.org(true);

        ImportLogger log = Driver.runImport("sim_vatinvoice_vehicles.issued", List.of(issued("00000003", "91440000OTHER01")));

        assertEquals(1, log.getFailed());
        // The first row's messages are read under key 1 because Driver numbers rows from 1. The
        // message names both the row's seller tax number and the org's.
        assertEquals("销方税号“91440000OTHER01”和当前业务单元“91310000VIMP001”不符。", log.getLogs().get(1).get(0));
        assertEquals(0, MemStore.records("sim_vatinvoice_vehicles").size());
    }

    @Test
    void laterImportOnTheSameThreadForgetsTheInvoicesOfAnEarlierOne() {
        MemStore.clear();
        VehicleDataImportPluginTest.org(true);
        Driver.runImport("sim_vatinvoice_vehicles.issued", List.of(issued("00000005", "91310000VIMP001")));
        DeleteServiceHelper.delete("sim_vatinvoice_vehicles", new Object[] {MemStore.records("sim_vatinvoice_vehicles").get(0).getPkValue()});

        ImportLogger log = Driver.runImport("sim_vatinvoice_vehicles.issued", List.of(issued("00000005", "91310000VIMP001")));

        assertEquals(0, log.getFailed(), String.valueOf(log.getLogs()));
        assertEquals(1, MemStore.records("sim_vatinvoice_vehicles").size());
    }
}
