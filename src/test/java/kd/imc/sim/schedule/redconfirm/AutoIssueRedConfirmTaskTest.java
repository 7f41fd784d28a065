/*
 * Checks that "sim_auto_issue_redconfirm" issues a red invoice for an org's submitted red confirm
 * bill when an enabled bdm_auto_task of type "0" exists for that org. The bill from
 * RedConfirmBillUploadOpTest.newBill is adjusted and saved, and then submitted through btn_submit.
 * Only after that are the task record saved and the task run.
 */
package kd.imc.sim.schedule.redconfirm;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillUploadOpTest;
import org.junit.jupiter.api.Test;

class AutoIssueRedConfirmTaskTest {

    @Test
    void enabledIssueTaskIssuesTheOrgsEnteredBills() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        bill.set("invoicetype", "10xdp");
        bill.set("source", "1");
        bill.set("status", "C");
        bill.set("issuestatus", "2");
        bill.set("createorg", bill.get("org"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // The submit must succeed before the task runs; otherwise the test stops here, so a failed
        // submit is not mistaken for a failed issue.
        assertTrue(Driver.runOperation("btn_submit", "sim_red_confirm_bill", bill.getPkValue()).isSuccess());
        // The task's source list "1,5" includes the bill's source "1".
        save("bdm_auto_task", "number", "T0", "type", "0", "enable", "1", "org", bill.get("org"), "ctrlstrategy", "7",
                "source", "1,5", "timeperiod", "0");

        Driver.runTask("sim_auto_issue_redconfirm", new HashMap<>());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        // Exactly one invoice shows that the bill was issued once. The bill then holds that
        // invoice's number, and its issuestatus has moved from "2" to "0".
        assertEquals(1, MemStore.records("sim_vatinvoice").size());
        assertEquals(MemStore.records("sim_vatinvoice").get(0).getString("invoiceno"), stored.getString("invoiceno"));
        assertEquals("0", stored.getString("issuestatus"));
    }
}
