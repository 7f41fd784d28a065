/*
 * Tests the sync form that pulls invoices issued at the tax bureau into the store. Each test
 * registers a seller. The first test also stores an account record, logs the account in on the
 * outer-server stub and issues one invoice there, so syncing with that account stores exactly that
 * invoice. The second fills account rows to check which accounts the account combo offers. The
 * third syncs with no account configured.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class InvoiceSyncPluginTest {

    private static final String SELLER = "91110000000000067A";

    @Test
    void syncStoresTheInvoicesIssuedAtTheTaxBureau() {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller(SELLER);
        // An account record for the seller's tax number is required; without one the sync is
        // refused, as the last test shows.
        CreateInvoicePluginNewTest.save("bdm_einvoice_account", "taxno", SELLER);
        // The account logged in on the stub here is the same one chosen in the form below.
        OuterServers.login(SELLER, "acc067");
        JSONObject req = new JSONObject();
        req.put("buyerName", "乙公司");
        req.put("totalAmount", new BigDecimal("106"));
        // The number assigned by the stub is kept so the stored copy can be matched against it.
        String no = OuterServers.issueInvoice(SELLER, req).getString("invoiceNo");
        FormView view = Driver.openForm("sim_invoice_sync");
        Driver.setValue(view, "issueaccount", "acc067");
        Driver.click(view, "confirm_sync");

        // Both messages are checked, because the same sync is expected to produce two different
        // success messages.
        assertTrue(view.getMessages().contains("message: 1条发票同步成功。"));
        assertTrue(view.getMessages().contains("message: 同步成功1条发票"));
        assertTrue(view.isClosed());
        List<DynamicObject> stored = MemStore.records("sim_vatinvoice");
        assertEquals(1, stored.size());
        assertEquals(no, stored.get(0).getString("invoiceno"));
        assertEquals("乙公司", stored.get(0).getString("buyername"));
        assertEquals(SELLER, stored.get(0).getString("salertaxno"));
    }

    @Test
    void onlyTheAccountsTheUserMayUseAreOffered() {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller(SELLER);
        // Links the account record to the enterprise record that the seller setup stored first.
        DynamicObject accounts = CreateInvoicePluginNewTest.save("bdm_einvoice_account", "taxno", SELLER,
                "epinfo", MemStore.records("bdm_enterprise_baseinfo").get(0));
        // Each row holds account, users and isdefault: acc067 has empty users and is not the
        // default, while acc068 has users "999" and is the default.
        for (String[] row : new String[][] {{"acc067", "", "0"}, {"acc068", "999", "1"}}) {
            DynamicObject item = accounts.getDynamicObjectCollection("entryentity").addNew();
            item.set("account", row[0]);
            item.set("drawer", "张三");
            item.set("users", row[1]);
            item.set("isdefault", row[2]);
            item.set("defaultbusiness", "1");
            item.set("isenable", "1");
            item.set("accounttype", "1");
        }
        SaveServiceHelper.save(new DynamicObject[] {accounts});

        FormView view = Driver.openForm("sim_invoice_sync");
        List<ComboItem> offered = view.<ComboEdit>getControl("issueaccount").getComboItems();
        // Only acc067 is offered, so the row with users "999" is left out even though it is the
        // default.
        assertEquals(1, offered.size());
        assertEquals("acc067", offered.get(0).getValue());
        // The combo starts empty even though exactly one account is offered.
        assertEquals("", view.getModel().getValue("issueaccount"));
    }

    @Test
    void withoutRpaAccountNothingIsSynced() {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller(SELLER);
        FormView view = Driver.openForm("sim_invoice_sync");
        Driver.click(view, "confirm_sync");
        assertTrue(view.getMessages().contains("tip: 未配置RPA账号信息。"));
        // A refused sync stores no invoices at all.
        assertTrue(MemStore.records("sim_vatinvoice").isEmpty());
    }
}
