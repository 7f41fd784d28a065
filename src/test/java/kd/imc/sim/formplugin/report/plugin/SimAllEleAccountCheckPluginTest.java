/*
 * Drives the account-check form through its query button. The tax-bureau side is seeded through
 * OuterServers with invoices issued for tax number 91ACC1, and the local side with sim_vatinvoice
 * records. The form must then report how many invoices matched. open() clears MemStore and binds
 * org 1 to the enterprise before opening the form, so every test starts from the same data. The
 * query refuses to run until an invoice type is set.
 */
package kd.imc.sim.formplugin.report.plugin;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class SimAllEleAccountCheckPluginTest {

    private static FormView open() {
        MemStore.clear();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91ACC1", "name", "甲公司", "issuechannel", "0");
        save("bdm_org", "id", 1L, "name", "甲组织", "epinfo", ep);
        return Driver.openForm("allele_account_check");
    }

    @Test
    void queryComparesBureauInvoicesWithStoredOnes() {
        FormView view = open();
        // The default account and the login are set up for the same tax number that the invoices
        // below are issued under.
        AutoDownRedConfirmTaskTest.account("91ACC1", "13800000000", "isdefault", "1");
        OuterServers.login("91ACC1", "13800000000");
        JSONObject issued = OuterServers.issueInvoice("91ACC1", new JSONObject().fluentPut("invoiceType", "08xdp")
                .fluentPut("buyerName", "乙公司").fluentPut("totalAmount", 100).fluentPut("totalTaxAmount", 13)
                .fluentPut("invoiceAmount", 113));
        // Only the first issued invoice gets a local record with the same number, type, buyer and
        // amounts, so it reconciles. The second invoice has another buyer, no amounts and no local
        // record, so it counts as a failure.
        save("sim_vatinvoice", "orgid", 1L, "invoicetype", "08xdp", "invoiceno", issued.getString("invoiceNo"),
                "issuetime", new Date(), "buyername", "乙公司", "totalamount", new BigDecimal("100"),
                "totaltax", new BigDecimal("13"), "invoiceamount", new BigDecimal("113"));
        OuterServers.issueInvoice("91ACC1", new JSONObject().fluentPut("invoiceType", "08xdp").fluentPut("buyerName", "丙公司"));
        Driver.setValue(view, "invoicetypeintvalue", "08xdp");

        Driver.click(view, "query");

        // The label reports one success and one failure, separated by tab characters.
        assertEquals("对账成功：1张发票\t\t\t对账失败：1张发票", view.<Label>getControl("labelap").getText());
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row order is not fixed, so the matched row is found by its invoice number, and its
        // checkstatus must be "1".
        int row = issued.getString("invoiceNo").equals(view.getModel().getValue("invoiceno", 0)) ? 0 : 1;
        assertEquals("1", view.getModel().getValue("checkstatus", row));
    }

    @Test
    void invoiceTypeIsRequired() {
        FormView view = open();
        // No invoice type was set, so the click throws the field-required message instead of
        // querying.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(view, "query"));
        assertEquals("“发票类型”不能为空。", e.getMessage());
    }
}
