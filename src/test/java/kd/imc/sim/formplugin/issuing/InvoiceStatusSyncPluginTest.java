/*
 * Tests the status-sync dialog opened from the invoice list. issued creates an invoice on the
 * outer-server stub and sets its remote status to "3". It then stores a local copy with status "0"
 * under the seller's org, so the sync has something to change. Syncing through channel "1" closes
 * the dialog, writes "3" to the stored invoice and opens a result form whose title counts one
 * success. Channel "2" needs an account and refuses an empty one.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceStatusSyncPluginTest {

    private static final String SELLER = "91110000000000065A";

    /** The status-sync dialog opened from the invoice list for a stored invoice issued at the tax bureau. */
    private static FormView dialog(FormView list, Object id) {
        Driver.selectRows(list, id);
        Driver.click(list, "invoicestsync");
        // At this point, the list's first child is the sync dialog.
        return list.getChildren().values().iterator().next();
    }

    private static DynamicObject issued() {
        CreateInvoicePluginNewTest.seller(SELLER);
        // The test relies on this put reaching the stub's record, because "3" is the status the
        // sync is expected to bring back.
        JSONObject remote = OuterServers.issueInvoice(SELLER, new JSONObject());
        remote.put("invoicestatus", "3");
        return CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoiceno", remote.getString("invoiceno"), "invoicecode", "",
            "invoicetype", "10xdp", "salertaxno", SELLER, "issuetime", new Date(), "invoicestatus", "0",
            "orgid", MemStore.records("bdm_org").get(0));
    }

    @Test
    void syncTakesTheStatusTheTaxBureauKeeps() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice");
        DynamicObject inv = issued();
        FormView dialog = dialog(list, inv.getPkValue());
        assertEquals("sim_invoice_status_sync", dialog.getFormShowParameter().getFormId());
        Driver.setValue(dialog, "downloadchannel", "1");
        Driver.click(dialog, "confirm_sync");

        assertTrue(dialog.isClosed());
        assertEquals("3", BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice").getString("invoicestatus"));
        // After the dialog closes, the list's first child is the result form.
        FormView result = list.getChildren().values().iterator().next();
        assertEquals("sim_status_sync", result.getFormShowParameter().getFormId());
        // The title counts the total, the successes and the failures: 1, 1 and 0 for the one
        // invoice.
        assertEquals("同步结束，总数量1条，成功1条，失败0条。", result.getFormShowParameter().getCustomParam("title"));
    }

    @Test
    void rpaChannelNeedsAnAccount() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice");
        FormView dialog = dialog(list, issued().getPkValue());
        Driver.setValue(dialog, "downloadchannel", "2");
        Driver.setValue(dialog, "issueaccount", "");
        Driver.click(dialog, "confirm_sync");
        assertFalse(dialog.isClosed());
        assertTrue(dialog.getMessages().contains("error: “电子税局账号”不能为空。"));
    }
}
