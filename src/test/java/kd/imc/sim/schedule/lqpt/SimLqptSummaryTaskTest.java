/*
 * Tests the monthly summary task for enterprises that use the lqpt issue channel. The test saves
 * one such enterprise and its org, a configured summary day, and three issued invoices around the
 * month boundary. It then expects a single summary record for the org that covers last month only.
 * Invoices with issuetype "0" feed the lzfp fields and those with "1" feed the hzfp fields.
 */
package kd.imc.sim.schedule.lqpt;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimLqptSummaryTaskTest {

    private static final String TAX_NO = "91330000LS0000001A";

    private static void invoice(String issueType, String amount, String tax, LocalDate day) {
        // Each invoice is issued at 10:00 local time on its day, with issuesource "13" and this
        // tax number, so all three belong to the one enterprise.
        save("sim_vatinvoice", "salertaxno", TAX_NO, "issuesource", "13", "issuestatus", "0", "issuetype", issueType,
                "invoiceamount", new BigDecimal(amount), "totaltax", new BigDecimal(tax), "issuetime",
                Date.from(day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()));
    }

    @Test
    void lqptEnterpriseGetsLastMonthsSummary() {
        MemStore.clear();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", TAX_NO, "issuechannel", "lqpt", "enterpriserole", "1");
        DynamicObject org = save("bdm_org", "epinfo", ep);
        LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);
        // summary_day is set to the first of the current month, in ISO date form.
        save("imc_config", "configtype", "bdm_lqpt", "configkey", "summary_day", "configvalue", firstOfMonth.toString());
        // The tenth of last month and the last day of last month fall inside the summarised month;
        // the invoice on the first of this month must be left out.
        invoice("0", "100", "13", firstOfMonth.minusMonths(1).plusDays(9));
        invoice("1", "-50", "-6.5", firstOfMonth.minusDays(1));
        invoice("0", "999", "99", firstOfMonth);

        Driver.runTask("sim_lqpt_summary", new HashMap<>());

        List<DynamicObject> summaries = MemStore.records("sim_lqpt_summary");
        assertEquals(1, summaries.size());
        DynamicObject s = summaries.get(0);
        assertEquals(org.getLong("id"), s.getLong("org.id"));
        assertEquals(1, s.getInt("lzfpfs"));
        // Only the 100 invoice counts; including the 999 one from this month would have made the
        // amount 1099.
        assertEquals(0, new BigDecimal("100").compareTo(s.getBigDecimal("lzfpje")));
        assertEquals(1, s.getInt("hzfpfs"));
        // hzfpse is the red invoice's tax of -6.5.
        assertEquals(0, new BigDecimal("-6.5").compareTo(s.getBigDecimal("hzfpse")));
        // before the 13th last month's summaries of orgs due for confirmation are confirmed at once
        assertEquals(LocalDate.now().getDayOfMonth() < 13 ? "1" : "0", s.getString("summarystatus"));
    }
}
