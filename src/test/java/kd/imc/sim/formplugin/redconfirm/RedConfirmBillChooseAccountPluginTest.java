/*
 * Checks the account chooser that the list opens on batch_submit. A bill saved with account acc9
 * for the current org, plus a matching registered and logged-in account, must make the chooser
 * preselect acc9. The chooser must also show a summary of the selected bills' count, total and
 * tax. On ok it must close and submit the bill, so that uploadstatus becomes "1". The request org
 * is restored in finally.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillUploadOpTest;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillChooseAccountPluginTest {

    @Test
    void billsAccountIsPreselectedAndCarriesTheListsBatchSubmitOn() {
        MemStore.clear();
        long org = RequestContext.get().getOrgId();
        try {
            DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
            // The bill's org is made current so that the list shows this bill.
            RequestContext.get().setOrgId(bill.getDynamicObject("org").getLong("id"));
            bill.set("account", "acc9");
            SaveServiceHelper.save(new DynamicObject[] {bill});
            // Registers acc9 for the seller tax number that the bill's org is bound to.
            AutoDownRedConfirmTaskTest.account("91310000MA1K000001", "acc9", "drawer", "Zhang");
            OuterServers.login("91310000MA1K000001", "acc9");

            FormView list = Driver.openList("sim_red_confirm_bill");
            Driver.selectRows(list, bill.getPkValue());
            Driver.click(list, "batch_submit");
            FormView chooser = list.getChildren().values().iterator().next();
            assertEquals("sim_red_coinfirm_account", chooser.getFormShowParameter().getFormId());
            assertEquals("acc9", chooser.getModel().getValue("account"));
            // The summary follows the newBill values: one bill, a total of -113.00 and tax of
            // -13.00.
            assertEquals("总计提交“红字确认单”1条，“价税合计”-113.00元，税额-13.00元。", chooser.<Label>getControl("summarylabel").getText());
            Driver.click(chooser, "btnok");
            assertTrue(chooser.isClosed());
            assertTrue(list.getMessages().contains("success: 已成功提交录入1条，请稍后刷新查看处理结果。"), list.getMessages().toString());
            assertEquals("1", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill").getString("uploadstatus"));
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }
}
