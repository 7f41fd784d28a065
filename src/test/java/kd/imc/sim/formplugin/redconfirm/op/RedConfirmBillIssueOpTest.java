/*
 * Drives a bill from entry to issue. newBill saves it, btn_submit enters it, and then the issue
 * operation runs with the seller org's primary key passed as option variable sellerOrgPk. The
 * stored bill is expected to gain an invoice number equal to the one on the first sim_vatinvoice
 * record.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedConfirmBillIssueOpTest {

    @Test
    void confirmedBillIsIssuedAsRedInvoice() {
        MemStore.clear();
        DynamicObject bill = RedConfirmBillUploadOpTest.newBill();
        // Invoice type 10xdp is set and saved before submitting, so both operations see it on the
        // stored record.
        bill.set("invoicetype", "10xdp");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        assertTrue(Driver.runOperation("btn_submit", "sim_red_confirm_bill", bill.getPkValue()).isSuccess());
        OperateOption option = OperateOption.create();
        // The option value is the org's primary key turned into a string.
        option.setVariableValue("sellerOrgPk", String.valueOf(bill.getDynamicObject("org").getPkValue()));
        OperationResult result = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", new Object[] {bill.getPkValue()}, option);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill");
        assertNotNull(stored.getString("invoiceno"));
        // MemStore was cleared at the start, so the first sim_vatinvoice record can only have been
        // made during this test.
        assertEquals(stored.getString("invoiceno"), MemStore.records("sim_vatinvoice").get(0).getString("invoiceno"));
    }
}
