/*
 * Tests the renewal task on a sim_scan_renew_record whose red confirm bill has orderno "RQ1".
 * renew clears the store and saves the old blue invoice, the red bill in the requested upload and
 * issue states, and the record, all in one save call. The first test submits and issues the red
 * bill, then runs the task twice: the first run issues a new blue invoice for the record's buyer,
 * and the second completes the record with the new invoice number. The second test starts from
 * upload state "2" and expects the record to fail with the red bill's failreason.
 */
package kd.imc.sim.schedule.qr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.qr.op.QrRenewInvoiceAuditOpTest;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillUploadOpTest;
import org.junit.jupiter.api.Test;

class QrRenewInvoiceTaskTest {

    /** An audited renew record of the blue invoice whose red confirm bill RQ1 is in the given state. */
    private static DynamicObject renew(String uploadStatus, String issueStatus) {
        // Clearing inside renew means every test starts from this fixture alone, and anything
        // saved before the call is lost.
        MemStore.clear();
        DynamicObject old = QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000077");
        // The old invoice and the red bill are given the same invoicetype.
        old.set("invoicetype", "10xdp");
        DynamicObject red = RedConfirmBillUploadOpTest.newBill();
        red.set("orderno", "RQ1");
        red.set("invoicetype", "10xdp");
        red.set("uploadstatus", uploadStatus);
        red.set("confirmstatus", "01");
        red.set("issuestatus", issueStatus);
        red.set("failreason", "税局拒绝录入");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_scan_renew_record");
        record.set("oldinvoiceno", "24000000000000000077");
        record.set("status", "2");
        record.set("billstatus", "C");
        // redorderno must equal the red bill's orderno set above; in this fixture it is the only
        // link from the record to the red bill.
        record.set("redorderno", "RQ1");
        record.set("buyername", "New Buyer Co");
        // The new blue invoice must carry this buyer tax number.
        record.set("buyertaxno", "91440300MA5G000099");
        SaveServiceHelper.save(new DynamicObject[] {old, red, record});
        return record;
    }

    @Test
    void redIssuedRecordGetsItsNewBlueInvoiceIssued() {
        DynamicObject record = renew("0", "");
        Object red = MemStore.records("sim_red_confirm_bill").get(0).getPkValue();
        // Submit must succeed before issue runs on the same bill.
        assertTrue(Driver.runOperation("btn_submit", "sim_red_confirm_bill", red).isSuccess());
        OperateOption option = OperateOption.create();
        // The issue operation receives the seller org's key as an option variable, taken as a
        // string from the red bill's org.id.
        option.setVariableValue("sellerOrgPk", String.valueOf(MemStore.records("sim_red_confirm_bill").get(0).get("org.id")));
        assertTrue(OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[] {red}, option).isSuccess());

        Driver.runTask("sim_qr_renew_invoice", new HashMap<>());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "sim_scan_renew_record");
        // The record points at its new blue invoice through blueorderno, which the first task run
        // fills in.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,issuestatus,invoiceno,buyertaxno,totalamount",
                new QFilter("orderno", "=", stored.getString("blueorderno")).toArray());
        assertEquals("0", blue.getString("issuestatus"));
        assertEquals("91440300MA5G000099", blue.getString("buyertaxno"));
        // After the first run the status is still the "2" that renew saved; only the second run
        // changes it.
        assertEquals("2", stored.getString("status"));

        Driver.runTask("sim_qr_renew_invoice", new HashMap<>());
        stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "sim_scan_renew_record");
        assertEquals("0", stored.getString("status"));
        // newinvoiceno is copied from the blue invoice issued by the first run.
        assertEquals(blue.getString("invoiceno"), stored.getString("newinvoiceno"));
    }

    @Test
    void failedRedConfirmUploadFailsTheRenewal() {
        // The red bill is never submitted or issued here; upload state "2" alone decides the
        // outcome.
        DynamicObject record = renew("2", "");
        Driver.runTask("sim_qr_renew_invoice", new HashMap<>());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "sim_scan_renew_record");
        assertEquals("3", stored.getString("status"));
        // The reason is copied from the failreason that renew set on the red bill.
        assertEquals("税局拒绝录入", stored.getString("reason"));
    }
}
