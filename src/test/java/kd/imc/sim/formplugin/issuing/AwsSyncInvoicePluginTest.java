/*
 * Tests the sync dialog that pulls invoices issued on the OuterServers stub for the enterprise
 * selected in its grid. The open helpers clear the store, create the seller and optionally save a
 * cloud config record carrying client credentials for that tax number. They then select grid row
 * 0. A sync writes a log with status "1" and the config's client id, and stores or updates each
 * invoice by its number. Without a config, the sync throws before any log is written.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class AwsSyncInvoicePluginTest {

    private static final String SELLER = "91110000000000050A";

    private static FormView open(boolean cloudConfig) {
        return open(SELLER, cloudConfig);
    }

    /**
     * Sync acts on the selected grid rows, so row 0 is selected here; it is the seller created
     * just above.
     */
    private static FormView open(String seller, boolean cloudConfig) {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller(seller);
        if (cloudConfig) {
            // The config is matched to the enterprise by "taxregnum". Its client id is later
            // copied into the sync log.
            CreateInvoicePluginNewTest.save("er_bd_kdinvoicecloudcfg", "enable", true, "taxregnum", seller,
                "client_id", "cid050", "client_secret", "secret050");
        }
        FormView view = Driver.openForm("sim_aws_sync_invoice");
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        return view;
    }

    @Test
    void syncStoresTodaysInvoicesOfTheSelectedEnterprise() {
        FormView view = open(true);
        assertEquals(SELLER, view.getModel().getValue("taxno", 0));
        JSONObject req = new JSONObject();
        req.put("buyerName", "乙公司");
        // The invoice exists only on the stub, dated today, and it is what the sync pulls into the
        // store.
        String no = OuterServers.issueInvoice(SELLER, req).getString("invoiceNo");
        Driver.click(view, "beginsync");

        assertTrue(view.isClosed());
        assertEquals("成功增加1个同步任务。", view.getReturnData());
        DynamicObject log = MemStore.records("bdm_his_sync_log").get(0);
        assertEquals("1", log.getString("status"));
        assertEquals("cid050", log.getString("clientid"));
        List<DynamicObject> stored = MemStore.records("sim_vatinvoice");
        assertEquals(1, stored.size());
        assertEquals(no, stored.get(0).getString("invoiceno"));
        assertEquals(SELLER, stored.get(0).getString("salertaxno"));
    }

    @Test
    void syncUpdatesAnInvoiceAlreadyStored() {
        String seller = "91110000000000051B";
        FormView view = open(seller, true);
        JSONObject req = new JSONObject();
        req.put("buyerName", "乙公司");
        String no = OuterServers.issueInvoice(seller, req).getString("invoiceNo");
        // A record with the same invoice number but a blank code and buyer already exists. After
        // the sync there is still one record, now with the buyer filled, so a match on invoice
        // number updates rather than inserts.
        CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoiceno", no, "invoicecode", "", "buyername", "");
        Driver.click(view, "beginsync");

        List<DynamicObject> stored = MemStore.records("sim_vatinvoice");
        assertEquals(1, stored.size());
        assertEquals("乙公司", stored.get(0).getString("buyername"));
        assertEquals(seller, stored.get(0).getString("salertaxno"));
    }

    @Test
    void enterpriseWithoutClientIdIsRefused() {
        FormView view = open(false);
        // The refusal happens before any sync log is created, as the last assertion checks.
        KDBizException e = assertThrows(KDBizException.class, () -> Driver.click(view, "beginsync"));
        assertTrue(e.getMessage().startsWith("税号" + SELLER + "对应Clientid为空，无法同步"));
        assertTrue(MemStore.records("bdm_his_sync_log").isEmpty());
    }
}
