/*
 * Provides the org, account, task and bill-entry fixtures that the red confirm task tests share,
 * and tests the download task. An enabled type "5" task for an lqpt org should fetch the bill
 * entered at the tax platform and store it under that org. org saves an enterprise, a main org and
 * an enabled tax bureau account, and lqptOrg then switches the enterprise's issuechannel. task
 * builds the auto task without saving it, so callers adjust it and save it themselves.
 */
package kd.imc.sim.schedule.redconfirm;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

public class AutoDownRedConfirmTaskTest {

    /** A main org of the enterprise with the tax number, with a usable tax bureau account. */
    public static DynamicObject org(String taxNo) {
        // The enterprise name "Co " plus the tax number matches the salerName that enter sends for
        // the same tax number.
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", taxNo, "name", "Co " + taxNo);
        DynamicObject org = save("bdm_org", "name", "Org " + taxNo, "epinfo", ep, "enterprisemainorg", "1");
        // The account is named "acc" plus the tax number, so each org gets its own account.
        account(taxNo, "acc" + taxNo);
        return org;
    }

    /** A main org as {@link #org}, of an enterprise that issues through the tax platform directly (lqpt). */
    public static DynamicObject lqptOrg(String taxNo) {
        DynamicObject org = org(taxNo);
        DynamicObject ep = org.getDynamicObject("epinfo");
        ep.set("issuechannel", "lqpt");
        // Only the enterprise is saved again; the org already refers to it.
        SaveServiceHelper.save(new DynamicObject[] {ep});
        return org;
    }

    /** An enabled tax bureau account of the tax number; {@code rowKv} sets more fields of its row (drawer, isdefault...). */
    public static void account(String taxNo, String account, Object... rowKv) {
        // Each call saves a new account record with one enabled row, so two calls for the same tax
        // number save two records.
        DynamicObject accounts = BusinessDataServiceHelper.newDynamicObject("bdm_einvoice_account");
        accounts.set("taxno", taxNo);
        DynamicObject row = accounts.getDynamicObjectCollection("entryentity").addNew();
        row.set("account", account);
        row.set("isenable", "1");
        // rowKv holds name/value pairs like the kv arrays in the other fixtures; an odd length
        // throws at rowKv[i + 1].
        for (int i = 0; i < rowKv.length; i += 2) {
            row.set((String) rowKv[i], rowKv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {accounts});
    }

    /** An enabled auto task of the type for the org alone (strategy "7"), over the last month. */
    public static DynamicObject task(String type, DynamicObject org) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bdm_auto_task");
        // The number is "T" plus the type, so two tasks of one type in a test share a number.
        task.set("number", "T" + type);
        task.set("type", type);
        task.set("enable", "1");
        task.set("org", org);
        task.set("ctrlstrategy", "7");
        task.set("timeperiod", "0");
        task.set("taxnos", "");
        return task;
    }

    /** Enters a red confirm bill of the seller for the buyer at the tax bureau; answers its number. */
    public static String enter(String sellerTaxNo, String buyerTaxNo) {
        // Each tax number is sent under two key spellings, the seller's name is built the same way
        // as in org, and the seller tax number is also passed to taxPlatform as its own argument.
        JSONObject req = new JSONObject();
        req.put("buyerTaxNo", buyerTaxNo);
        req.put("salerName", "Co " + sellerTaxNo);
        req.put("xsfnsrsbh", sellerTaxNo);
        req.put("gmfnsrsbh", buyerTaxNo);
        // Returns data.redConfirmBillNo from the platform's answer; the tests later use it to find
        // the stored bill.
        return OuterServers.taxPlatform("RED_CONFIRM_BILL_APPLY", sellerTaxNo, req).getJSONObject("data").getString("redConfirmBillNo");
    }

    @Test
    void enabledDownloadTaskStoresTheLqptOrgsBillsFromTheTaxPlatform() {
        MemStore.clear();
        DynamicObject org = lqptOrg("91330000AD0000001A");
        String number = enter("91330000AD0000001A", "91330000AD0000002B");
        DynamicObject task = task("5", org);
        // appliertype "0" is set before saving, because task leaves it unset.
        task.set("appliertype", "0");
        SaveServiceHelper.save(new DynamicObject[] {task});

        Driver.runTask("sim_auto_down_redconfirm", new HashMap<>());

        // The bill is looked up by the number enter returned, so a bill stored under any other
        // number fails assertNotNull.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id,org,confirmstatus,buyertaxno,salertaxno",
                new QFilter("number", "=", number).toArray());
        assertNotNull(bill);
        assertEquals(org.getLong("id"), bill.getLong("org.id"));
        // A downloaded bill is expected at "01", not the "02" that AutoConfirmRedConfirmTaskTest
        // saves directly.
        assertEquals("01", bill.getString("confirmstatus"));
        assertEquals("91330000AD0000002B", bill.getString("buyertaxno"));
    }
}
