/*
 * Tests the list buttons of sim_red_confirm_bill. lqptBill sets issuechannel lqpt on the bill's
 * enterprise and makes the bill's org current. With that setup, batch_submit must report one bill
 * submitted and set uploadstatus "1" at once, without any chooser being confirmed. Asking to
 * update a bill that has not been entered must be refused with a message naming ORD1.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillUploadOpTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillListPluginTest {

    /** A bill not yet entered, of a seller on the lqpt channel, whose org is the current one. */
    private static DynamicObject lqptBill() {
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        // The enterprise is loaded fresh by primary key, changed and saved, so the code under test
        // reads the new channel.
        DynamicObject ep = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("org").getDynamicObject("epinfo").getPkValue(), "bdm_enterprise_baseinfo");
        ep.set("issuechannel", "lqpt");
        SaveServiceHelper.save(new DynamicObject[] {ep});
        // The org is switched after the save, and the caller restores the old org in finally.
        RequestContext.get().setOrgId(bill.getDynamicObject("org").getLong("id"));
        return bill;
    }

    @Test
    void batchSubmitEntersTheSelectedBillsThroughTheQueue() {
        MemStore.clear();
        long org = RequestContext.get().getOrgId();
        try {
            DynamicObject bill = lqptBill();
            FormView list = Driver.openList("sim_red_confirm_bill");
            Driver.selectRows(list, bill.getPkValue());
            Driver.click(list, "batch_submit");
            assertTrue(list.getMessages().contains("success: 已成功提交录入1条，请稍后刷新查看处理结果。"), list.getMessages().toString());
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
            assertEquals("1", stored.getString("uploadstatus"));
        } finally {
            RequestContext.get().setOrgId(org);
        }
    }

    @Test
    void updatingABillNotEnteredIsRefused() {
        MemStore.clear();
        // The bill is new and not yet entered, so the update must be refused; no org switch is
        // needed here.
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        FormView list = Driver.openList("sim_red_confirm_bill");
        Driver.selectRows(list, bill.getPkValue());
        Driver.click(list, "btn_update_choose_redconfirm");
        assertTrue(list.getMessages().contains("error: 以下红字确认单不是已录入状态，不允许更新：ORD1"), list.getMessages().toString());
    }
}
