/*
 * Checks the check button of the all-electronic check bill list. With the re-compare right in the
 * bill's org, clicking check on a selected bill runs the comparison and stores its outcome on the
 * bill. Without that right the click throws and the bill keeps status 0. bill() clears the store
 * and saves one bill whose tax number belongs to an enterprise with issue channel lqpt.
 */
package kd.imc.sim.formplugin.report.reconciliation;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class AllEleInvoiceCheckListPluginTest {

    private static DynamicObject bill() {
        MemStore.clear();
        DynamicObject org = save("bdm_org", "name", "甲组织");
        save("bdm_enterprise_baseinfo", "number", "91LQ1", "issuechannel", "lqpt");
        // The bill starts with status 0, and its tax number matches the enterprise just saved, so
        // the comparison can find that enterprise's issue channel.
        return save("sim_ele_check_bill", "org", org, "taxno", "91LQ1", "status", "0", "timeperiod", "202401");
    }

    @Test
    void checkFromTheListRunsTheComparison() {
        DynamicObject bill = bill();
        FormView list = Driver.openList("sim_ele_check_bill");
        Driver.selectRows(list, bill.getPkValue());
        Driver.click(list, "check");

        DynamicObject done = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_ele_check_bill");
        // The lqpt channel is not the electronic invoice service platform, so the run ends with
        // status 4 and a reason saying reconciliation is not supported for this channel.
        assertEquals("4", done.getString("status"));
        assertEquals("该税号的开票通道非电子发票服务平台，暂不支持对账", done.getString("executefailreason"));
    }

    @Test
    void checkNeedsTheRecompareRightInTheBillsOrg() {
        DynamicObject bill = bill();
        // The denial applies only to retry_compare in the bill's org. The finally block lifts it
        // so later tests are not blocked.
        PermissionServiceHelper.deny(null, bill.getDynamicObject("org").getLong("id"), "sim_ele_check_bill", "retry_compare");
        try {
            FormView list = Driver.openList("sim_ele_check_bill");
            Driver.selectRows(list, bill.getPkValue());
            KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(list, "check"));
            assertEquals("无“sim_ele_check_bill”的“重新比对”权限，请联系管理员。", e.getMessage());
            // The status is reloaded from the store to show that nothing was written after the
            // refusal.
            assertEquals("0", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_ele_check_bill").getString("status"));
        } finally {
            PermissionServiceHelper.clearDenied();
        }
    }
}
