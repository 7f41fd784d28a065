/*
 * Tests adding and terminating history-import tasks from the import list. addDialog, which the
 * pop-up tests reuse, stores an enterprise, opens the add dialog and fills in an interface import
 * for one year. It attaches the enterprise to the multi-value epinfo field. Confirming stores one
 * task for that enterprise with status "0" and one detail row per month. Terminating the selected
 * task sets its status to "5".
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class HistoryInvoiceDataImportListPluginTest {

    /** The "add" dialog of the import list, filled for an interface import of the enterprise's all-e invoices of a year. */
    static FormView addDialog(FormView list, String year) {
        DynamicObject ep = CreateInvoicePluginNewTest.save("bdm_enterprise_baseinfo", "number", "91110000000000069A", "name", "甲公司");
        Driver.click(list, "btn_add");
        FormView pop = list.getChildren().values().iterator().next();
        Driver.setValue(pop, "datatype", "1");
        Driver.setValue(pop, "importmethod", "1");
        Driver.setValue(pop, "downloadchannel", "1");
        Driver.setValue(pop, "invoicetype", "10xdp");
        Driver.setValue(pop, "invoicedate", year);
        // epinfo holds a collection of base data rows, so the enterprise goes into a new row under
        // fbasedataId rather than through setValue.
        pop.getModel().getDataEntity().getDynamicObjectCollection("epinfo").addNew().set("fbasedataId", ep);
        return pop;
    }

    @Test
    void addCreatesAnImportTaskOfTheEnterprise() {
        MemStore.clear();
        FormView list = Driver.openList("sim_his_inv_data_import");
        FormView pop = addDialog(list, "2024");
        Driver.click(pop, "btnok");

        assertTrue(list.getMessages().contains("success: 操作成功"));
        List<DynamicObject> tasks = MemStore.records("sim_his_inv_data_import");
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        assertEquals("91110000000000069A", task.getDynamicObject("epinfo").getString("number"));
        assertEquals("0", task.getString("executionstatus"));
        // One year splits into 12 monthly rows; for 2024 the first row is 2024-01.
        assertEquals(12, task.getDynamicObjectCollection("entryentity").size());
        assertEquals("2024-01", task.getDynamicObjectCollection("entryentity").get(0).getString("detailinvoicedate"));
        // The new task also appears in the list after the add.
        assertEquals(1, list.getBillList().getRows().size());

        Driver.selectRows(list, task.getPkValue());
        Driver.click(list, "btn_terminate");
        // The task is reread from the store so the status checked is the saved one.
        assertEquals("5", MemStore.records("sim_his_inv_data_import").get(0).getString("executionstatus"));
        assertTrue(list.getMessages().contains("success: 已成功提交1条终止操作记录数据。"));
    }
}
