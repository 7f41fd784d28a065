package kd.imc.sim.schedule.lqpt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimLqptSummaryTaskTest {

    private static final String TAX_NO = "91330000LS0000001A";

    private static void invoice(String issueType, String amount, String tax, LocalDate day) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("salertaxno", TAX_NO);
        inv.set("issuesource", "13");
        inv.set("issuestatus", "1");
        inv.set("issuetype", issueType);
        inv.set("invoiceamount", new BigDecimal(amount));
        inv.set("totaltax", new BigDecimal(tax));
        inv.set("issuetime", Date.from(day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant()));
        SaveServiceHelper.save(new DynamicObject[] {inv});
    }

    @Test
    void lqptEnterpriseGetsLastMonthsSummary() {
        MemStore.clear();
        DynamicObject ep = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        ep.set("number", TAX_NO);
        ep.set("issuechannel", "lqpt");
        ep.set("enterpriserole", "1");
        SaveServiceHelper.save(new DynamicObject[] {ep});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("epinfo", ep);
        SaveServiceHelper.save(new DynamicObject[] {org});
        LocalDate firstOfMonth = LocalDate.now().withDayOfMonth(1);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("configtype", "bdm_lqpt");
        config.set("configkey", "summary_day");
        config.set("configvalue", firstOfMonth.toString());
        SaveServiceHelper.save(new DynamicObject[] {config});
        invoice("0", "100", "13", firstOfMonth.minusMonths(1).plusDays(9));
        invoice("1", "-50", "-6.5", firstOfMonth.minusDays(1));
        invoice("0", "999", "99", firstOfMonth);

        Driver.runTask("sim_lqpt_summary", new HashMap<>());

        List<DynamicObject> summaries = MemStore.records("sim_lqpt_summary");
        assertEquals(1, summaries.size());
        DynamicObject s = summaries.get(0);
        assertEquals(org.getLong("id"), s.getLong("org.id"));
        assertEquals(1, s.getInt("lzfpfs"));
        assertEquals(0, new BigDecimal("100").compareTo(s.getBigDecimal("lzfpje")));
        assertEquals(1, s.getInt("hzfpfs"));
        assertEquals(0, new BigDecimal("-6.5").compareTo(s.getBigDecimal("hzfpse")));
        // before the 13th last month's summaries of orgs due for confirmation are confirmed at once
        assertEquals(LocalDate.now().getDayOfMonth() < 13 ? "1" : "0", s.getString("summarystatus"));
    }
}
