package kd.imc.sim.formplugin.lqpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SimLqptSummaryPluginTest {

    /** Org {@code id} of a direct-channel enterprise with tax number {@code taxNo}. */
    private static DynamicObject org(long id, String taxNo) {
        DynamicObject ep = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        ep.set("number", taxNo);
        ep.set("issuechannel", "lqpt");
        ep.set("enterpriserole", "1");
        SaveServiceHelper.save(new DynamicObject[] {ep});
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
        info.set("epinfo", ep);
        info.set("zgswskfjdm", "13100000000");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", id);
        org.set("name", "Org" + id);
        org.set("epinfo", ep);
        SaveServiceHelper.save(new DynamicObject[] {info, org});
        return org;
    }

    private static DynamicObject summary(DynamicObject org, Date month) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
        s.set("org", org);
        s.set("epinfo", org.get("epinfo"));
        s.set("summarymonth", month);
        s.set("summarystatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s;
    }

    @Test
    void listShowsLastMonthOfTheCurrentOrgAndQueriesHistory() {
        MemStore.clear();
        DynamicObject mine = org(1L, "91310000MALQPT0001");
        DynamicObject other = org(2L, "91310000MALQPT0002");
        Date lastMonth = DateUtils.addMonth(new Date(), -1);
        DynamicObject shown = summary(mine, lastMonth);
        summary(other, lastMonth);
        summary(mine, DateUtils.addMonth(new Date(), -3));
        FormView list = Driver.openList("sim_lqpt_summary");
        List<DynamicObject> rows = list.getBillList().getRows();
        assertEquals(1, rows.size());
        assertEquals(shown.getPkValue(), rows.get(0).getPkValue());

        // history query of this month (from its first day) replaces the month's rows by the platform's summary
        Date thisMonth = DateUtils.getFirstDateOfMonth(new Date());
        DynamicObject old = summary(mine, thisMonth);
        JSONObject inv = new JSONObject();
        inv.put("totalAmount", new BigDecimal("113"));
        inv.put("totalTax", new BigDecimal("13"));
        OuterServers.issueInvoice("91310000MALQPT0001", inv);
        Driver.setValue(list, "summarymonthfilter", thisMonth);
        Driver.click(list, "summary_query");
        assertTrue(list.getMessages().contains("success: 历史汇总查询成功。"), list.getMessages().toString());
        assertEquals(null, BusinessDataServiceHelper.loadSingle(old.getPkValue(), "sim_lqpt_summary"));
        rows = list.getBillList().getRows();
        assertEquals(1, rows.size());
        DynamicObject queried = BusinessDataServiceHelper.loadSingle(rows.get(0).getPkValue(), "sim_lqpt_summary");
        assertEquals("1", queried.getString("summarystatus"));
        assertEquals(1, queried.getInt("lzfpfs"));
        assertEquals(0, new BigDecimal("113").compareTo(queried.getBigDecimal("lzfpje")));
    }

    @Test
    void confirmWithoutSelectionAsksForRows() {
        MemStore.clear();
        org(1L, "91310000MALQPT0001");
        FormView list = Driver.openList("sim_lqpt_summary");
        Driver.click(list, "summary_confirm");
        assertTrue(list.getMessages().contains("tip: 请选择要执行的数据。"), list.getMessages().toString());
    }
}
