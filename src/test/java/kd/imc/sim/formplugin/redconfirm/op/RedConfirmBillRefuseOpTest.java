/*
 * Checks btn_refuse on a bill awaiting the buyer. awaitingBuyer first registers a bill for the
 * seller and buyer tax numbers through AutoDownRedConfirmTaskTest.enter and stores the returned
 * number on a local record, so the refuse operation finds the same number on both sides. After
 * refusing, the confirm status is expected to be 05.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.sim.schedule.redconfirm.AutoDownRedConfirmTaskTest;
import org.junit.jupiter.api.Test;

class RedConfirmBillRefuseOpTest {

    /** A bill the seller entered at the tax bureau, downloaded by the buyer, awaiting the buyer. */
    private static DynamicObject awaitingBuyer() {
        // The returned number is what links the local record to the entry made by enter.
        String number = AutoDownRedConfirmTaskTest.enter("91310000MA1K000001", "91417124AF9E286357");
        // Uses the generic save helper from CreateInvoicePluginNewTest, which takes field name and
        // value pairs. Applicant 2, upload status 1 and confirm status 02 set the starting state
        // under test.
        return save("sim_red_confirm_bill", "number", number, "orderno", "ORD2", "applicant", "2", "salertaxno",
                "91310000MA1K000001", "buyertaxno", "91417124AF9E286357", "uploadstatus", "1", "confirmstatus", "02");
    }

    @Test
    void buyerRefusesTheBill() {
        MemStore.clear();
        DynamicObject bill = awaitingBuyer();
        OperationResult result = Driver.runOperation("btn_refuse", "sim_red_confirm_bill", bill.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("05", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_red_confirm_bill").getString("confirmstatus"));
    }
}
