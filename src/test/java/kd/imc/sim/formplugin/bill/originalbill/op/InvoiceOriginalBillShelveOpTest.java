package kd.imc.sim.formplugin.bill.originalbill.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalBillShelveOpTest {

    @Test
    void shelveResetsComprehensiveStatus() {
        MemStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", "B001");
        bill.set("comprehensivestatus", "03");
        SaveServiceHelper.save(new DynamicObject[] {bill});

        OperationResult result = OperationServiceHelper.executeOperate("shelve", "sim_original_bill",
                new Object[] {bill.getPkValue()}, null);

        assertTrue(result.isSuccess());
        assertEquals("00", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill")
                .getString("comprehensivestatus"));
    }
}
