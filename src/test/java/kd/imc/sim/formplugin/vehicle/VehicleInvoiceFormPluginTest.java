/*
 * Fills a new vehicle invoice form and issues it at the stubbed tax bureau. The form's defaults
 * come from the user's org and from the seller's registered account. Fetching a vehicle
 * certificate by chassis number fills fields through a child dialog. Issuing without a login opens
 * the tax login instead of saving. The tests change the request org through
 * VehicleDataImportPluginTest.org, so the org is restored after each one.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.AfterEach;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class VehicleInvoiceFormPluginTest {

    /**
     * Captured when the test instance is created, before any test moves the request org.
     */
    private final long userOrg = RequestContext.get().getOrgId();

    /**
     * Puts back the org that the tests may have switched, so later tests see the original user
     * org.
     */
    @AfterEach
    void restoreUserOrg() {
        RequestContext.get().setOrgId(userOrg);
    }

    /** A new vehicle invoice of the user's org, whose seller has the all-electronic account 13800000002. */
    private static FormView newInvoice(boolean loggedIn) {
        MemStore.clear();
        VehicleDataImportPluginTest.org(true);
        AutoDownRedConfirmTaskTest.account("91310000VIMP001", "13800000002");
        if (loggedIn) {
            OuterServers.login("91310000VIMP001", "13800000002");
        }
        return Driver.openForm("sim_vatinvoice_vehicles");
    }

    @Test
    void filledInvoiceIsIssuedAtTheTaxBureauAndLocked() {
        FormView form = newInvoice(true);
        // The invoice type and account are defaults the form fills on opening, not values the test
        // sets.
        assertEquals("83xdp", form.getModel().getValue("invoicetype"));
        assertEquals("13800000002", form.getModel().getValue("account"));
        // Registers a certificate that the query button can find by chassis number.
        OuterServers.addVehicleCertificate(new JSONObject().fluentPut("clsbdh", "LSVAU2180N2000003").fluentPut("hgzbh", "WAC000000003")
                .fluentPut("clmc", "轿车").fluentPut("cpxh1", "大众牌SVW71").fluentPut("scqymc", "上汽大众"));
        Driver.setValue(form, "vehicleidcode", "LSVAU2180N2000003");
        Driver.click(form, "queryvehicleidcode");
        // The query opens a single child dialog, and confirming it copies the certificate fields
        // onto the form.
        Driver.click(form.getChildren().values().iterator().next(), "ok");
        assertEquals("WAC000000003", form.getModel().getValue("certificatenum"));
        // Keys and values alternate, so the loop below steps by two.
        Object[] kv = {"issuetype", "0", "salername", "甲汽车销售公司",
            "salertaxno", "91310000VIMP001", "saleraddress", "上海市一号", "salerphone", "021-1000001",
            "saleraccount", "6222000000001", "salerbankname", "工商银行", "producingarea", "上海",
            "buyername", "张三", "goodscode", "1090305010000000000", "taxpremark", "0", "taxrate", "0.13",
            "totalamount", new BigDecimal("113000.00")};
        for (int i = 0; i < kv.length; i += 2) {
            Driver.setValue(form, (String) kv[i], kv[i + 1]);
        }
        // text boxes left empty hold "" on the page
        for (String empty : List.of("vehiclename", "taxauthorityname", "taxauthoritycode", "importcertificate",
                "commodityinspectionnum", "totalton", "limitepeople", "overtaxcode", "buyertaxno", "drawer", "remark")) {
            Driver.setValue(form, empty, "");
        }
        // The total of 113000.00 at rate 0.13 gives a tax of 113000 / 1.13 × 0.13 = 13000.00,
        // computed by the form.
        assertEquals(0, new BigDecimal("13000.00").compareTo((BigDecimal) form.getModel().getValue("totaltax")));

        // The record is saved only by this issue, which is why the test later reads the first
        // stored record.
        Driver.click(form, "openinvoice");

        assertTrue(form.getMessages().contains("success: 开票成功。"), String.valueOf(form.getMessages()));
        DynamicObject stored = MemStore.records("sim_vatinvoice_vehicles").get(0);
        assertEquals("0", stored.getString("issuestatus"));
        assertEquals("91310000VIMP001", OuterServers.getInvoice(stored.getString("invoiceno")).getString("salerTaxNo"));
        assertEquals("WAC000000003", OuterServers.getInvoice(stored.getString("invoiceno")).getString("certificatenum"));
        // The issue button is hidden once the invoice is issued.
        assertFalse(form.getControl("openinvoice").isVisible());
    }

    @Test
    void typedVehicleTypeGetsTheUuidOfItsIdentificationCode() {
        FormView form = newInvoice(true);
        // This certificate carries only a chassis number and an identification-code uuid.
        OuterServers.addVehicleCertificate(new JSONObject().fluentPut("clsbdh", "LSVAU2180N2000005")
                .fluentPut("jdctzclsbdhuuid", "UUID00000000000000000000000005"));
        // The vehicle type is typed in directly rather than queried, and the uuid must still come
        // from the certificate.
        Object[] kv = {"vehicleidcode", "LSVAU2180N2000005", "vehicletype", "轿车", "brandmodel", "大众牌SVW71",
            "producingname", "上汽大众", "certificatenum", "WAC000000005", "issuetype", "0", "salername", "甲汽车销售公司", "salertaxno", "91310000VIMP001", "saleraddress", "上海市一号",
            "salerphone", "021-1000001", "saleraccount", "6222000000001", "salerbankname", "工商银行",
            "producingarea", "上海", "buyername", "张三", "goodscode", "1090305010000000000", "taxpremark", "0",
            "taxrate", "0.13", "totalamount", new BigDecimal("113000.00"), "drawer", ""};
        for (int i = 0; i < kv.length; i += 2) {
            Driver.setValue(form, (String) kv[i], kv[i + 1]);
        }

        Driver.click(form, "openinvoice");

        assertTrue(form.getMessages().contains("success: 开票成功。"), String.valueOf(form.getMessages()));
        // The stored uuid is the one registered for chassis LSVAU2180N2000005.
        assertEquals("UUID00000000000000000000000005", MemStore.records("sim_vatinvoice_vehicles").get(0).getString("uuid"));
    }

    @Test
    void issuingWithoutLoginOpensTheTaxBureauLogin() {
        // The account exists but has no login.
        FormView form = newInvoice(false);

        Driver.click(form, "openinvoice");

        // The only child opened is the tax login form.
        assertEquals("bdm_tax_login", form.getChildren().values().iterator().next().getFormShowParameter().getFormId());
        // Nothing is saved when the login is missing.
        assertEquals(0, MemStore.records("sim_vatinvoice_vehicles").size());
    }
}
