/*
 * Runs shelve through OperationServiceHelper instead of Driver and checks that a saved bill's
 * comprehensive status goes from 03 back to 00.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillShelveOpTest {

    @Test
    void shelveResetsComprehensiveStatus() {
        MemStore.clear();
        DynamicObject bill = save("sim_original_bill", "billno", "B001", "comprehensivestatus", "03");

        // The id is passed as an Object array, and the null last argument gives no operate option.
        OperationResult result = OperationServiceHelper.executeOperate("shelve", "sim_original_bill",
                new Object[] {bill.getPkValue()}, null);

        assertTrue(result.isSuccess());
        // Read back from the store so the assertion sees the saved status.
        assertEquals("00", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill")
                .getString("comprehensivestatus"));
    }
}
