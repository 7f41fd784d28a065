/*
 * Tests the automatic issuing task. An enabled daily auto-issue setting of an org, whose time
 * window covers the whole day, should issue the org's bill into one invoice and write the invoice
 * number and issued amount back onto the bill. Before the setting is saved, the org is linked to
 * an enterprise that has an invoice permission. A second, closed bill of the same org must stay
 * out of the invoice.
 */
package kd.imc.sim.schedule.issue;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.schedule.bill.BillAsyncProcessTaskTest;
import org.junit.jupiter.api.Test;

class BillAutoIssueTaskTest {

    @Test
    void dueDailySettingIssuesTheOrgsAuditedBills() {
        MemStore.clear();
        DynamicObject bill = BillAsyncProcessTaskTest.bill("AUTO-001", new BigDecimal("100.00"), new BigDecimal("13.00"));
        DynamicObject closed = BillAsyncProcessTaskTest.bill("AUTO-002", new BigDecimal("10.00"), new BigDecimal("1.30"));
        // bill gives each bill a new org, so the closed bill is moved onto the first bill's org;
        // without this it would not belong to the org at all, and the test would say nothing about
        // closestatus.
        closed.set("orgid", bill.get("orgid"));
        closed.set("closestatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {closed});
        DynamicObject org = bill.getDynamicObject("orgid");
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91310000BILL001", "name", "甲公司");
        // The enterprise number equals the salertaxno that bill writes, which ties the org's
        // enterprise to its bills' seller.
        org.set("epinfo", ep);
        SaveServiceHelper.save(new DynamicObject[] {org});
        save("bdm_invoice_permission", "epinfo", ep, "authstate", "1", "servergroup", "1");
        // issuetimestart 0 and issuetimeend 86400 span a whole day in seconds, so the setting is
        // due whenever the test runs.
        save("bdm_auto_issue", "number", "AI-01", "name", "每日自动开票", "enable", "1", "status", "C", "repeatmode", "day",
                "issuetimestart", 0, "issuetimeend", 86400, "ctrlstrategy", "7", "useorg", org, "createorg", org,
                "billproperties", "1", "mergeflag", "1", "pushtype", "1", "filter_tag", "", "priority", 1);

        Driver.runTask("sim_bill_auto_issue", Collections.emptyMap());

        List<DynamicObject> invoices = MemStore.records("sim_vatinvoice");
        assertEquals(1, invoices.size());
        // The invoice's result field serves as the assertion message, so a failed issue shows its
        // reason.
        assertEquals("0", invoices.get(0).getString("issuestatus"), invoices.get(0).getString("result"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        assertEquals(invoices.get(0).getString("invoiceno"), stored.getString("invoiceno"));
        // The issued amount is 100.00 without the 13.00 tax, and only one invoice exists, so the
        // closed bill's 10.00 was left out.
        assertEquals(0, new BigDecimal("100.00").compareTo(stored.getBigDecimal("issuedamount")));
    }
}
