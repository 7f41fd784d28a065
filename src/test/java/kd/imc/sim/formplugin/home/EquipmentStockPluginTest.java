/*
 * Tests the device stock page sim_equipment_stock, which lists stock records for an org's enabled
 * tax devices. Clicking a row's equipment number refreshes that row from the outer service. The
 * refresh writes the fetched count both to the stored bdm_stock_manage record and to the grid row.
 */
package kd.imc.sim.formplugin.home;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class EquipmentStockPluginTest {

    @Test
    void showsTheStockOfTheOrgsDevicesAndRefreshesARow() {
        MemStore.clear();
        DynamicObject org = save("bdm_org", "name", "甲公司");
        save("bdm_tax_equipment", "org", org, "enable", "1", "equipmentno", "EQ045A", "taxno", "91110000TAX045");
        DynamicObject stock = save("bdm_stock_manage", "equipmentno", "EQ045A", "epname", "甲公司", "equipmenttype", "2",
                "taxno", "91110000TAX045", "einvoicestock", "0");
        // The OTHER stock record has no enabled device behind it, so the page lists only EQ045A.
        save("bdm_stock_manage", "equipmentno", "OTHER", "epname", "乙公司", "einvoicestock", "9");
        // The outer service holds a paper roll of 50 for EQ045A against a stored count of "0", and
        // the click must replace the stored count with 50.
        OuterServers.addPaperRoll("EQ045A", "026", "", "00000001", 50);

        FormView view = Driver.openForm("sim_equipment_stock");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("EQ045A", view.getModel().getValue("equipmentno", 0));

        EntryGrid grid = view.getControl("entryentity");
        grid.hyperLinkClick("equipmentno", 0);

        assertEquals("50", BusinessDataServiceHelper.loadSingle(stock.getPkValue(), "bdm_stock_manage").getString("einvoicestock"));
        assertTrue(view.getMessages().contains("success: 刷新成功"));
        assertEquals("50", view.getModel().getValue("einvoicestock", 0));
    }
}
