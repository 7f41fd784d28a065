/*
 * Drives the sim_lqpt_summary list. On opening it shows only last month's summary of org 1, the
 * org whose rows are listed here. A history query for a month replaces that month's stored summary
 * with one built from the platform's invoices. A query over several orgs saves only those that
 * have enterprise info, and confirm without a selection shows a tip.
 */
package kd.imc.sim.formplugin.lqpt;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SimLqptSummaryPluginTest {

    /** Org {@code id} of a direct-channel enterprise with tax number {@code taxNo}. */
    private static DynamicObject org(long id, String taxNo) {
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", taxNo, "issuechannel", "lqpt", "enterpriserole", "1");
        save("bdm_enterprise_info", "epinfo", ep, "zgswskfjdm", "13100000000");
        return save("bdm_org", "id", id, "name", "Org" + id, "epinfo", ep);
    }

    private static DynamicObject summary(DynamicObject org, Date month) {
        // A summary starts at summarystatus "0" and copies the org's epinfo.
        return save("sim_lqpt_summary", "org", org, "epinfo", org.get("epinfo"), "summarymonth", month, "summarystatus", "0");
    }

    @Test
    void listShowsLastMonthOfTheCurrentOrgAndQueriesHistory() {
        MemStore.clear();
        DynamicObject mine = org(1L, "91310000MALQPT0001");
        DynamicObject other = org(2L, "91310000MALQPT0002");
        Date lastMonth = DateUtils.addMonth(new Date(), -1);
        DynamicObject shown = summary(mine, lastMonth);
        summary(other, lastMonth);
        // Org 1's summary three months back is excluded by month and org 2's by org, so only shown
        // remains.
        summary(mine, DateUtils.addMonth(new Date(), -3));
        FormView list = Driver.openList("sim_lqpt_summary");
        List<DynamicObject> rows = list.getBillList().getRows();
        assertEquals(1, rows.size());
        assertEquals(shown.getPkValue(), rows.get(0).getPkValue());

        // history query of this month (from its first day) replaces the month's rows by the platform's summary
        Date thisMonth = DateUtils.getFirstDateOfMonth(new Date());
        // This current-month summary should be deleted by the history query.
        DynamicObject old = summary(mine, thisMonth);
        JSONObject inv = new JSONObject();
        inv.put("totalAmount", new BigDecimal("113"));
        inv.put("totalTax", new BigDecimal("13"));
        // The platform holds one invoice of total 113 and tax 13 for org 1's tax number. The query
        // turns it into lzfpfs 1 and lzfpje 113.
        OuterServers.issueInvoice("91310000MALQPT0001", inv);
        Driver.setValue(list, "summarymonthfilter", thisMonth);
        Driver.click(list, "summary_query");
        assertTrue(list.getMessages().contains("success: 历史汇总查询成功。"), list.getMessages().toString());
        // Loading the old key returns null, so the query removed the row rather than updating it.
        assertEquals(null, BusinessDataServiceHelper.loadSingle(old.getPkValue(), "sim_lqpt_summary"));
        rows = list.getBillList().getRows();
        assertEquals(1, rows.size());
        DynamicObject queried = BusinessDataServiceHelper.loadSingle(rows.get(0).getPkValue(), "sim_lqpt_summary");
        assertEquals("1", queried.getString("summarystatus"));
        assertEquals(1, queried.getInt("lzfpfs"));
        // compareTo ignores any difference in scale between 113 and the stored amount.
        assertEquals(0, new BigDecimal("113").compareTo(queried.getBigDecimal("lzfpje")));
    }

    @Test
    void historyQuerySavesTheOrgsThatHaveEnterpriseInfo() {
        MemStore.clear();
        org(1L, "91310000MALQPT0001");
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91310000MALQPT0003", "issuechannel", "lqpt", "enterpriserole", "1");
        // Org 3 has a base info record but no bdm_enterprise_info row, so only org 1's summary is
        // saved, with nsrsbh taken from its tax number.
        save("bdm_org", "id", 3L, "name", "Org3", "epinfo", ep);
        FormView list = Driver.openList("sim_lqpt_summary");
        // orgfilter takes an array of org ids.
        Driver.setValue(list, "orgfilter", new Object[] {1L, 3L});
        Driver.setValue(list, "summarymonthfilter", DateUtils.getFirstDateOfMonth(new Date()));
        Driver.click(list, "summary_query");
        List<DynamicObject> stored = MemStore.records("sim_lqpt_summary");
        assertEquals(1, stored.size());
        assertEquals("91310000MALQPT0001", stored.get(0).getString("nsrsbh"));
    }

    @Test
    void confirmWithoutSelectionAsksForRows() {
        MemStore.clear();
        org(1L, "91310000MALQPT0001");
        FormView list = Driver.openList("sim_lqpt_summary");
        // No rows are selected, so confirm stops at the tip.
        Driver.click(list, "summary_confirm");
        assertTrue(list.getMessages().contains("tip: 请选择要执行的数据。"), list.getMessages().toString());
    }
}
