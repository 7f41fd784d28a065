/*
 * Checks that the scheduled "sim_auto_handle_business" task refreshes an entered red confirm
 * bill's confirm status from the stubbed tax platform. The test stores the seller org, enters a
 * bill at the platform and records a buyer-side confirmation for it there. It then saves a
 * matching local bill still at confirmstatus "01" and a task of type "1" for the org, runs the
 * task through Driver, and reads the bill back.
 */
package kd.imc.sim.schedule.redconfirm;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class AutoHandleBusinessTaskTest {

    /**
     * The seller and buyer tax numbers given to enter must match the local bill's salertaxno and
     * buyertaxno, so that the platform and local copies describe the same bill.
     */
    private static final String SELLER = "91330000UP0000001A";
    private static final String BUYER = "91330000UP0000002B";

    @Test
    void updateTaskTakesTheStatusTheTaxBureauNowHolds() {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.org(SELLER);
        String number = AutoDownRedConfirmTaskTest.enter(SELLER, BUYER);
        DynamicObject bill = save("sim_red_confirm_bill", "number", number, "org", org, "salertaxno", SELLER, "buyertaxno",
                BUYER, "uploadstatus", "1", "confirmstatus", "01");
        JSONObject confirm = new JSONObject();
        confirm.put("hzfpxxqrdbh", number);
        confirm.put("qrlx", "Y");
        confirm.put("nsrsbh", BUYER);
        // The confirmation is registered under BUYER, so the platform's status for this number
        // differs from the stored "01" before the task runs.
        OuterServers.taxPlatform("LQ_RED_CONFIRM_BILL_CONFIRM", BUYER, confirm);
        DynamicObject task = AutoDownRedConfirmTaskTest.task("1", org);
        task.set("appliertype", "0");
        // The task is saved only after appliertype is set, so the stored task carries that value.
        SaveServiceHelper.save(new DynamicObject[] {task});

        Driver.runTask("sim_auto_handle_business", new HashMap<>());

        assertEquals("04", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill").getString("confirmstatus"));
        // A single bill afterwards shows that the task updated the existing record found by its
        // number, rather than adding a second copy.
        assertEquals(1, MemStore.records("sim_red_confirm_bill").size());
    }
}
