/*
 * Checks that "sim_update_choose_redconfirm" refreshes the chosen stored bills from the stubbed
 * tax platform, and provides helpers for the click test. bill saves an entered bill with
 * uploadstatus "1" and confirmstatus "01"; it reads the seller tax number from the org's epinfo.
 * update sends the org id and the chosen bill ids under "request" and runs the task. The org
 * passed to bill must therefore already hold its epinfo.
 */
package kd.imc.sim.schedule.redconfirm;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

public class UpdateChooseRedConfirmTaskTest {

    /** A stored entered bill of the org's seller, with the number given. */
    public static DynamicObject bill(DynamicObject org, String number) {
        return save("sim_red_confirm_bill", "number", number, "org", org, "salertaxno", org.getString("epinfo.number"),
                "uploadstatus", "1", "confirmstatus", "01");
    }

    /** Runs the update of the chosen bills as the list dispatches it. */
    public static void update(DynamicObject org, DynamicObject... bills) {
        JSONObject request = new JSONObject();
        request.put("orgId", org.getLong("id"));
        // The ids are read from each bill's id field into an Object array in the order given. The
        // varargs parameter lets callers choose one bill or several.
        request.put("ids", java.util.Arrays.stream(bills).map(b -> b.getLong("id")).toArray());
        Map<String, Object> params = new HashMap<>();
        params.put("request", request);
        Driver.runTask("sim_update_choose_redconfirm", params);
    }

    @Test
    void chosenBillOfLqptSellerTakesItsStatusAtTheTaxPlatform() {
        MemStore.clear();
        DynamicObject org = AutoDownRedConfirmTaskTest.lqptOrg("91330000UC0000001A");
        String number = AutoDownRedConfirmTaskTest.enter("91330000UC0000001A", "91330000UC0000002B");
        DynamicObject bill = bill(org, number);
        JSONObject revoke = new JSONObject();
        revoke.put("hzfpxxqrdbh", number);
        // The revoke is registered under the seller's tax number, so the platform's status for
        // this number changes before the update runs.
        OuterServers.taxPlatform("RED_CONFIRM_BILL_REVOKE", "91330000UC0000001A", revoke);

        update(org, bill);

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        // The stored bill takes status "08" and gains the buyer's tax number, which bill never
        // set, so the update copies fields from the platform's bill.
        assertEquals("08", stored.getString("confirmstatus"));
        assertEquals("91330000UC0000002B", stored.getString("buyertaxno"));
        List<DynamicObject> all = MemStore.records("sim_red_confirm_bill");
        // A single record shows that the update wrote into the chosen bill instead of adding
        // another one.
        assertEquals(1, all.size());
    }
}
