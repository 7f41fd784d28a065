package kd.imc.sim.formplugin.issuing.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class AbstractSubmitOpTest {

    @Test
    void submitOfAnInvoiceRunsWithThePreparedFields() {
        MemStore.clear();
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("orderno", "ORD077");
        inv.set("occupystatus", "0");
        inv.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {inv});

        OperationResult r = Driver.runOperation("submit", "sim_vatinvoice", inv.getPkValue());

        assertTrue(r.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        assertEquals("B", stored.getString("billstatus"));
        assertEquals("ORD077", stored.getString("orderno"));
    }
}
