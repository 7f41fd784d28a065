/*
 * Runs bill_red_reopen on bills made by bill(): confirmstate 2, open, validstate 0, MANUAL source
 * and the given invoice type. A bill of type 026 passes and is returned among the success ids.
 * When a 08xdp bill and a 026 bill with confirmstate 0 go in together, the whole operation fails,
 * and the message joins both reasons with a newline.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillSelectInvoiceOpTest {

    private static DynamicObject bill(String no, String invoiceType) {
        return save("sim_original_bill", "billno", no, "invoicetype", invoiceType, "confirmstate", "2", "closestatus", "0",
                "validstate", "0", "systemsource", "MANUAL");
    }

    @Test
    void issuedBillMayBeRedFlushed() {
        MemStore.clear();
        DynamicObject b = bill("B1", "026");

        OperationResult r = Driver.runOperation("bill_red_reopen", "sim_original_bill", b.getPkValue());

        assertTrue(r.isSuccess());
        assertEquals(1, r.getSuccessPkIds().size());
    }

    @Test
    void digitalInvoiceBillIsRefused() {
        MemStore.clear();
        DynamicObject digital = bill("B2", "08xdp");
        DynamicObject unapplied = bill("B3", "026");
        // Changing the field in memory is not enough; the bill is saved again so that the
        // operation reads confirmstate 0.
        unapplied.set("confirmstate", "0");
        SaveServiceHelper.save(new DynamicObject[] {unapplied});

        OperationResult r = Driver.runOperation("bill_red_reopen", "sim_original_bill", digital.getPkValue(), unapplied.getPkValue());

        assertFalse(r.isSuccess());
        // The reason for B3 is prefixed with its billno, while the 08xdp reason has no prefix and
        // follows after the newline.
        assertEquals("B3:未申请单据不能红冲。\n暂不支持数电票进行“红冲重开”操作。", r.getMessage());
    }
}
