package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class RedComfirmBillSubmitTaskTest {

    @Test
    void scheduledRunLeavesTheRedConfirmBillsAlone() {
        MemStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        bill.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {bill});

        Driver.runTask("sim_red_confirm_bill_submit", new HashMap<>());

        assertEquals(1, MemStore.records("sim_red_confirm_bill").size());
        assertEquals("A", MemStore.records("sim_red_confirm_bill").get(0).getString("billstatus"));
    }
}
