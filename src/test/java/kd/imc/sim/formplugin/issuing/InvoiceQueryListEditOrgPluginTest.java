/*
 * Covers the change-organisation action on the invoice list. The list opens the org dialog only
 * for invoices whose buyertype the test marks as synced. The test plays the user's part by
 * returning the new org's key from the dialog and closing it. At that point the list writes the
 * org to the stored invoice and reports success. An invoice with buyertype "0" is refused with a
 * tip and no dialog opens.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceQueryListEditOrgPluginTest {

    private static FormView clickEditOrg(Object... ids) {
        FormView list = Driver.openList("sim_vatinvoice_editorg");
        Driver.selectRows(list, ids);
        Driver.click(list, "editorg");
        return list;
    }

    @Test
    void syncedInvoicesMoveToTheChosenOrg() {
        MemStore.clear();
        DynamicObject oldOrg = save("bdm_org", "name", "旧组织");
        DynamicObject newOrg = save("bdm_org", "name", "新组织");
        DynamicObject inv = save("sim_vatinvoice", "buyertype", "2", "orgid", oldOrg);

        FormView list = clickEditOrg(inv.getPkValue());
        FormView dialog = list.getChildren().values().iterator().next();
        assertEquals("sim_edit_org", dialog.getFormShowParameter().getFormId());
        // Return data is set before close because closing the dialog is what delivers it to the
        // list; reversing the two calls would hand back nothing.
        dialog.returnDataToParent(newOrg.getPkValue());
        dialog.close();

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        assertEquals(newOrg.getPkValue(), stored.getDynamicObject("orgid").getPkValue());
        assertTrue(list.getMessages().contains("success: 组织修改成功。"));
    }

    @Test
    void issuedInvoicesKeepTheirOrg() {
        MemStore.clear();
        FormView list = clickEditOrg(save("sim_vatinvoice", "buyertype", "0").getPkValue());
        assertTrue(list.getMessages().contains("tip: 只能对数据来源为\"数据同步\",\"进项下载\"进行修改"));
        // No child view means the org dialog was never opened.
        assertTrue(list.getChildren().isEmpty());
    }
}
