/*
 * Checks that "sim_redconfirm_auto_input" enters an org's audited red confirm bills at the stubbed
 * tax platform and skips a bill whose returnstatus is "1". runInputTask clears the store, saves a
 * bill with status "C" and the given returnstatus, and saves an enabled task of type "6" for the
 * bill's org. It then runs the task and returns the reloaded bill, so each test varies only
 * returnstatus.
 */
package kd.imc.sim.schedule.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillUploadOpTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillAutoInputTaskTest {

    /** An audited, not yet entered bill of the seller org, and an enabled input task of type "6" for that org. */
    private static DynamicObject runInputTask(String returnStatus) {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        bill.set("status", "C");
        bill.set("createtime", new Date());
        bill.set("returnstatus", returnStatus);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The task takes the org from the bill, so the task and the bill always belong to the same
        // org.
        DynamicObject task = AutoDownRedConfirmTaskTest.task("6", bill.getDynamicObject("org"));
        task.set("submitstatus", "0");
        task.set("confirmstatus", "");
        SaveServiceHelper.save(new DynamicObject[] {task});

        Driver.runTask("sim_redconfirm_auto_input", new HashMap<>());

        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
    }

    @Test
    void inputTaskEntersTheOrgsAuditedBillsAtTheTaxBureau() {
        DynamicObject stored = runInputTask("0");
        // The third argument is JUnit's failure message, so a failed entry reports the bill's
        // failreason text.
        assertEquals("1", stored.getString("uploadstatus"), stored.getString("failreason"));
        assertEquals("01", stored.getString("confirmstatus"));
        // After entry the bill holds a number and confirmstatus "01", the same values the other
        // tests give a freshly entered bill.
        assertNotNull(stored.getString("number"));
    }

    @Test
    void returnedBillIsSkipped() {
        // With returnstatus "1", uploadstatus stays "0", which shows the bill was never sent to
        // the platform.
        assertEquals("0", runInputTask("1").getString("uploadstatus"));
    }
}
