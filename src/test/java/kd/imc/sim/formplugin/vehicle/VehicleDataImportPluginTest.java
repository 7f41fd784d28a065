/*
 * Tests the vehicle invoice import through the stub driver against an in-memory store. Each test
 * clears the store, creates an org bound to an enterprise and makes it the user's org, then
 * imports JSON rows built by row. The checks cover failure logging for a single row, the fields
 * filled on saved bills, refusal of a bill number already stored, and a second import on the same
 * thread accepting a number whose bill was deleted after the first import.
 */
package kd.imc.sim.formplugin.vehicle;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class VehicleDataImportPluginTest {

    /**
     * Read when each test instance is built, so restoreUserOrg can undo the org switch made by
     * org(true).
     */
    private final long userOrg = RequestContext.get().getOrgId();

    @AfterEach
    void restoreUserOrg() {
        RequestContext.get().setOrgId(userOrg);
    }

    /** An org bound to its enterprise (tax number 91310000VIMP001); {@code asUsersOrg}: the user works in it. */
    static DynamicObject org(boolean asUsersOrg) {
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91310000VIMP001", "name", "甲汽车销售公司");
        DynamicObject org = save("bdm_org", "number", "ORG-VIMP", "name", "甲汽车销售公司", "epinfo", ep);
        if (asUsersOrg) {
            RequestContext.get().setOrgId(org.getLong("id"));
        }
        return org;
    }

    static JSONObject row(String billNo) {
        JSONObject row = new JSONObject();
        row.put("billno", billNo);
        row.put("orgid", new JSONObject().fluentPut("number", "ORG-VIMP"));
        row.put("invoicetype", "83xdp");
        row.put("buyername", "张三");
        row.put("vehicleidcode", "LSVAU2180N2000002");
        row.put("taxrate", "0.13");
        // The amounts add up: 100000 plus 13000 tax at rate 0.13 gives 113000.
        row.put("totalamount", new BigDecimal("113000.00"));
        row.put("invoiceamount", new BigDecimal("100000.00"));
        row.put("totaltax", new BigDecimal("13000.00"));
        return row;
    }

    @Test
    void importedRowsBecomeVehicleBillsOfTheOrgsSellerAndOnlyTheBadRowFails() {
        MemStore.clear();
        DynamicObject org = org(true);
        // Only the buyer email of this row is invalid, so it alone should fail.
        JSONObject bad = row("JDC-IMP-003").fluentPut("buyeremail", "not-a-mail");

        ImportLogger log = Driver.runImport("sim_vatinvoice_vehicles", List.of(row("JDC-IMP-001"), bad, row("JDC-IMP-004")));

        assertEquals(1, log.getFailed(), String.valueOf(log.getLogs()));
        // Log keys are 1-based row numbers: the bad row is the second of three, so its key is 2.
        assertEquals(Set.of(2), log.getLogs().keySet());
        assertEquals("邮箱格式错误", log.getLogs().get(2).get(0));
        List<DynamicObject> saved = MemStore.records("sim_vatinvoice_vehicles");
        // The two good rows are saved even though the middle row failed.
        assertEquals(2, saved.size());
        DynamicObject v = saved.get(0);
        // The seller tax number comes from the org's enterprise; billsource 5 and the vehicle_
        // order number prefix are filled by the import, not by the row.
        assertEquals("91310000VIMP001", v.getString("salertaxno"));
        assertEquals("5", v.getString("billsource"));
        assertEquals(org.getPkValue(), v.getDynamicObject("orgid").getPkValue());
        assertTrue(v.getString("orderno").startsWith("vehicle_"));
    }

    @Test
    void billNumberAlreadyStoredIsRefused() {
        MemStore.clear();
        org(true);
        // A bill with this number is already stored before the import runs.
        save("sim_vatinvoice_vehicles", "billno", "JDC-IMP-002");

        ImportLogger log = Driver.runImport("sim_vatinvoice_vehicles", List.of(row("JDC-IMP-002")));

        assertEquals(1, log.getFailed());
        assertEquals(List.of("该行单据编号已经存在。"), log.getLogs().get(1));
        // The store still holds only the bill saved beforehand.
        assertEquals(1, MemStore.records("sim_vatinvoice_vehicles").size());
    }

    @Test
    void laterImportOnTheSameThreadForgetsTheBillNumbersOfAnEarlierOne() {
        MemStore.clear();
        org(true);
        Driver.runImport("sim_vatinvoice_vehicles", List.of(row("JDC-IMP-005")));
        // The first bill is deleted, so only a number remembered from the first import could make
        // the second one fail.
        DeleteServiceHelper.delete("sim_vatinvoice_vehicles", new Object[] {MemStore.records("sim_vatinvoice_vehicles").get(0).getPkValue()});

        ImportLogger log = Driver.runImport("sim_vatinvoice_vehicles", List.of(row("JDC-IMP-005")));

        // No failure shows that the number from the earlier import was not carried over.
        assertEquals(0, log.getFailed(), String.valueOf(log.getLogs()));
        assertEquals(1, MemStore.records("sim_vatinvoice_vehicles").size());
    }
}
