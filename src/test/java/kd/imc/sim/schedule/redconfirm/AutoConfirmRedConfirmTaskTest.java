/*
 * Tests the automatic confirmation task from the buyer's side. runConfirmTask saves a red confirm
 * bill that the seller entered at the tax platform, together with a buyer task whose item lists
 * one trusted seller tax number. It then runs the task and returns the reloaded bill. The two
 * tests differ only in that trusted number, and confirmstatus should move from "02" to "04" only
 * when the number equals the bill's seller.
 */
package kd.imc.sim.schedule.redconfirm;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class AutoConfirmRedConfirmTaskTest {

    private static final String SELLER = "91330000CF0000001A";
    private static final String BUYER = "91330000CF0000002B";

    /** The buyer's org, a bill the seller entered awaiting the buyer, and a buyer confirm task trusting {@code trusted}. */
    private static DynamicObject runConfirmTask(String trusted) {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.org(BUYER);
        // The bill number comes from enter, which registers the bill through
        // OuterServers.taxPlatform, so the platform and the store hold the same number.
        DynamicObject bill = save("sim_red_confirm_bill", "number", AutoDownRedConfirmTaskTest.enter(SELLER, BUYER),
                "orderno", "CF1", "org", org, "salertaxno", SELLER, "buyertaxno", BUYER, "uploadstatus", "1", "confirmstatus",
                "02", "uploaddate", new Date());
        DynamicObject task = AutoDownRedConfirmTaskTest.task("2", org);
        // identity "1" is added on top of task type "2". task does not save, so the task is saved
        // only once its items row exists.
        task.set("identity", "1");
        // The trusted tax number is the only thing that differs between the two tests.
        task.getDynamicObjectCollection("items").addNew().set("confirmtaxno", trusted);
        SaveServiceHelper.save(new DynamicObject[] {task});

        Driver.runTask("sim_auto_confirm_redconfirm", new HashMap<>());

        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
    }

    @Test
    void buyerTaskConfirmsBillsOfTrustedSellers() {
        assertEquals("04", runConfirmTask(SELLER).getString("confirmstatus"));
    }

    @Test
    void billOfAnUntrustedSellerIsLeftAwaiting() {
        assertEquals("02", runConfirmTask("91330000CF0000009Z").getString("confirmstatus"));
    }
}
