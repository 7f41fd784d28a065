/*
 * Checks the business-type report. Issue-policy logs are counted per org and business control
 * type. Clicking a business name drills down to a log list limited to that row's logs. The
 * expected rows leave out the log saved for the other org, so only org 1 is reported here. A
 * second test feeds a hand-made row that matches no stored log and expects no child view to open.
 */
package kd.imc.sim.formplugin.report.plugin;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.ReportList;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimBizTypeReportFormPluginTest {

    @Test
    void queryGroupsTheLogsByBizTypeAndDrillDownOpensThem() {
        MemStore.clear();
        DynamicObject org = save("bdm_org", "id", 1L, "name", "甲组织");
        DynamicObject other = save("bdm_org", "name", "乙组织");
        DynamicObject auto = save("bdm_bizcontroltype", "name", "自动开票");
        DynamicObject manual = save("bdm_bizcontroltype", "name", "手工开票");
        DynamicObject log = save("bdm_issue_policy_log", "org", org, "bizcontroltype", auto, "issuetime", new Date());
        save("bdm_issue_policy_log", "org", org, "bizcontroltype", manual, "issuetime", new Date());
        save("bdm_issue_policy_log", "org", org, "bizcontroltype", manual, "issuetime", new Date());
        save("bdm_issue_policy_log", "org", other, "bizcontroltype", auto, "issuetime", new Date());

        FormView view = Driver.openForm("sim_biztype_report");
        DynamicObjectCollection rows = Driver.queryReport(view);
        // Rows come sorted with 手工开票 first, and each pair carries its count: 2 manual logs and 1
        // auto log for 甲组织.
        assertEquals("[甲组织 手工开票 2, 甲组织 自动开票 1]", rows.stream().map(r -> r.getString("orgname") + " "
                + r.getString("bizname") + " " + r.getInt("count")).collect(Collectors.toList()).toString());
        // Row 1 is the 自动开票 row of 甲组织, so the opened list must hold only the single log kept in
        // log, not the other org's auto log.
        view.<ReportList>getControl("reportlistap").hyperLinkClick("bizname", 1);

        FormView list = view.getChildren().values().iterator().next();
        assertEquals("bdm_issue_policy_log", list.getFormShowParameter().getFormId());
        DynamicObjectCollection shown = list.getBillList().getRows();
        assertEquals(1, shown.size());
        assertEquals(log.getPkValue(), shown.get(0).getPkValue());
    }

    @Test
    void noMatchingLogOpensNothing() {
        MemStore.clear();
        FormView view = Driver.openForm("sim_biztype_report");
        // The row goes straight into the grid without a query. MemStore was just cleared, so no
        // log matches its business name and no child view opens.
        DynamicObject row = new DynamicObject("report");
        row.set("bizname", "自动开票");
        ReportList grid = view.getControl("reportlistap");
        grid.getRows().add(row);
        grid.hyperLinkClick("bizname", 0);

        assertTrue(view.getChildren().isEmpty());
    }
}
