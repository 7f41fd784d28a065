/*
 * Drives the waiting vehicle-invoice list through the stub driver. Records built by
 * IssueVehicleInvoiceServiceImplTest.vehicle are saved into a cleared MemStore, the list is
 * opened, rows are selected and the issue button is clicked. The tests then read back the stored
 * record and the invoice kept by OuterServers. Each test clears MemStore first, because the
 * helpers save into it and the list reads from it.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImplTest;
import org.junit.jupiter.api.Test;

class VehicleInvoiceBatchListPluginTest {

    @Test
    void listShowsOnlyWaitingInvoicesAndIssuesTheSelectedOne() {
        MemStore.clear();
        DynamicObject waiting = IssueVehicleInvoiceServiceImplTest.vehicle("WAIT-JDC-001");
        DynamicObject issued = IssueVehicleInvoiceServiceImplTest.vehicle("WAIT-JDC-002");
        // Status "0" is the one a successful issue leaves, so this record must stay off the
        // waiting list. The save is needed because vehicle() already stored it with "2".
        issued.set("issuestatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {issued});

        FormView list = Driver.openList("sim_vehicles_wait");
        // Only the record still at "2" is listed.
        assertEquals(1, list.getBillList().getRows().size());
        Driver.selectRows(list, waiting.getPkValue());
        Driver.click(list, "issue");

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(waiting.getPkValue(), "sim_vatinvoice_vehicles");
        // The result field holds the failure text, so a wrong status reports why issuing failed.
        assertEquals("0", stored.getString("issuestatus"), stored.getString("result"));
        assertEquals("91310000VEH0001", OuterServers.getInvoice(stored.getString("invoiceno")).getString("salerTaxNo"));
        assertEquals("LSVAU2180N2000001", OuterServers.getInvoice(stored.getString("invoiceno")).getString("vehicleidcode"));
        assertTrue(list.getMessages().contains("success: 已提交1张机动车发票开具。"), String.valueOf(list.getMessages()));
        // The one waiting row has been issued and drops off, taking the count from 1 to 0.
        assertEquals(0, list.getBillList().getRows().size());
    }

    @Test
    void invoiceMissingItsChassisNumberIsNotIssued() {
        MemStore.clear();
        DynamicObject waiting = IssueVehicleInvoiceServiceImplTest.vehicle("WAIT-JDC-003");
        // An empty chassis number fails the issue check, and the click throws instead of leaving a
        // message.
        waiting.set("vehicleidcode", "");
        SaveServiceHelper.save(new DynamicObject[] {waiting});

        FormView list = Driver.openList("sim_vehicles_wait");
        Driver.selectRows(list, waiting.getPkValue());
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(list, "issue"));

        assertEquals("单据编号为：WAIT-JDC-003的待开数据开票失败，失败原因：车辆识别代号/车架号码不能为空", e.getMessage());
        // The failed check leaves the record at its waiting status "2".
        assertEquals("2", BusinessDataServiceHelper.loadSingle(waiting.getPkValue(), "sim_vatinvoice_vehicles").getString("issuestatus"));
    }
}
