/*
 * Builds a seller with a mail setting and file-upload config, issues an invoice through the outer
 * servers, and stores it with a buyer mail and a sim_invoice_mail_timing queue row. It then runs
 * the sim_invoice_mail_timing task and checks one mail to the buyer naming the invoice and a zip,
 * and that the queue row is marked pushed. setup and queued are shared with the push task test.
 * setup must run first, because it clears the store and creates the bdm_org that queued reads.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class InvoiceMailTimingTaskTest {

    /**
     * This seller tax number is shared by the remote issue, the stored invoice's salertaxno and
     * the mail setup.
     */
    private static final String SELLER = "91110000000000081A";

    /** An all-e invoice issued at the tax bureau, stored with its buyer mail and queued for the timed mail. */
    static DynamicObject queued(String mail) {
        JSONObject req = new JSONObject();
        req.put("orderNo", "ORD081" + mail.length());
        JSONObject remote = OuterServers.issueInvoice(SELLER, req);
        // The invoice and order numbers come from the remote response, so the local and remote
        // records match. invoicecode is left empty, and orgid is the first bdm_org, the one setup
        // created.
        DynamicObject inv = CreateInvoicePluginNewTest.save("sim_vatinvoice", "invoiceno", remote.getString("invoiceno"),
            "invoicecode", "", "orderno", remote.getString("orderno"), "invoicetype", "10xdp", "salertaxno", SELLER,
            "salername", "甲公司", "buyername", "乙公司", "buyeremail", mail, "issuetime", new Date(),
            "orgid", MemStore.records("bdm_org").get(0));
        // The queue row links to the invoice by id, starts at pushstatus "0" and names salertaxno
        // as its grouping rule.
        CreateInvoicePluginNewTest.save("sim_invoice_mail_timing", "invoiceid", inv.getPkValue(), "invoiceno",
            inv.getString("invoiceno"), "createtime", new Date(), "pushstatus", "0", "mailsendgrouprule", "salertaxno");
        return inv;
    }

    /** A seller with a mail setting and the invoice cloud's file upload configured. */
    static void setup() {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller(SELLER);
        // The mail setting is attached to the first bdm_org, which the seller helper is expected
        // to have made.
        CreateInvoicePluginNewTest.save("bdm_mail", "org", MemStore.records("bdm_org").get(0).getPkValue(),
            "sendinvoiceoption", "1", "mailtempoption", "1");
        // the stand-in's layout files are small: the size check is switched off as the config allows
        CreateInvoicePluginNewTest.save("imc_config", "configtype", "downloadSizeCheck", "configkey", "downloadSizeCheck", "configvalue", "0");
        // The clientid and clientsecret rows under dim_imc_config_fpy make up the invoice cloud
        // upload config named in the javadoc.
        CreateInvoicePluginNewTest.save("imc_config", "configtype", "dim_imc_config_fpy", "configkey", "clientid", "configvalue", "cid081");
        CreateInvoicePluginNewTest.save("imc_config", "configtype", "dim_imc_config_fpy", "configkey", "clientsecret", "configvalue", "s081");
    }

    @Test
    void mailsTheQueuedInvoicesToTheBuyer() {
        setup();
        DynamicObject inv = queued("buyer081@example.com");
        // Sent mails pile up across tests, so only those after this count are examined.
        int before = OuterServers.sentMails().size();
        Driver.runTask("sim_invoice_mail_timing", new HashMap<>());

        List<JSONObject> mails = OuterServers.sentMails().subList(before, OuterServers.sentMails().size());
        assertEquals(1, mails.size());
        assertEquals("buyer081@example.com", mails.get(0).getString("to"));
        assertTrue(mails.get(0).getString("body").contains(inv.getString("invoiceno")));
        assertTrue(mails.get(0).getString("body").contains(".zip"));
        // Once the mail is sent, the queue row's pushstatus becomes "1".
        assertEquals("1", MemStore.records("sim_invoice_mail_timing").get(0).getString("pushstatus"));
    }
}
