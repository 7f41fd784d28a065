package kd.imc.sim.formplugin.qr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class QrRenewInvoiceListPluginTest {

    @Test
    void listShowsTheRenewRecords() {
        MemStore.clear();
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_scan_renew_record");
        record.set("oldinvoiceno", "24000000000000000009");
        record.set("status", "1");
        SaveServiceHelper.save(new DynamicObject[] {record});
        FormView list = Driver.openList("sim_scan_renew_record");
        assertTrue(list.getPlugins().get(0) instanceof QrRenewInvoiceListPlugin);
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals("24000000000000000009", list.getBillList().getRows().get(0).getString("oldinvoiceno"));
    }
}
