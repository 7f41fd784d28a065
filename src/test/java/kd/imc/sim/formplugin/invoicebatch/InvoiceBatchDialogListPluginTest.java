/*
 * Drives the waiting-invoice list from start to finish. It saves an audited bill with
 * InvoiceBatchPluginTest.waiting, selects it and clicks the batch toolbar button, which opens a
 * child dialog. An account is then logged in on the OuterServers stub and the dialog issues the
 * batch. Afterwards the dialog is closed and the list shows the success message. The stored
 * invoice has issue status "0" and the chosen account, and its number resolves on the stub to the
 * buyer the bill was saved with.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceBatchDialogListPluginTest {

    @Test
    void issuesTheBatchThroughTheIssueQueue() {
        MemStore.clear();
        FormView list = Driver.openList("sim_invoice_wait");
        // Bill status "D" is the one that lets the batch proceed; status "A" is refused before any
        // dialog opens.
        Object id = InvoiceBatchPluginTest.waiting("B046", "D").getPkValue();
        Driver.selectRows(list, id);
        Driver.click(list, "barinvoice");
        FormView dialog = list.getChildren().values().iterator().next();
        // The login happens before the dialog issues, so the stub knows the account that is then
        // typed into the dialog.
        OuterServers.login("91110000000000049A", "acc046");
        Driver.setValue(dialog, "account", "acc046");
        Driver.click(dialog, "issueinvoice");

        assertTrue(dialog.isClosed());
        assertTrue(list.getMessages().contains("success: 批量开票提交成功，请稍候刷新列表查看开票状态。"));
        DynamicObject inv = BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice");
        assertEquals("0", inv.getString("issuestatus"));
        assertEquals("acc046", inv.getString("account"));
        assertEquals("乙公司", OuterServers.getInvoice(inv.getString("invoiceno")).getString("buyerName"));
    }
}
