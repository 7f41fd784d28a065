/*
 * Checks the whole path "sim_vatinvoice_file" takes for a pending OFD file record. It fetches the
 * file from the stubbed server and stores it in the attachment file service. It then marks the
 * file record and the invoice, mails the buyer, and writes a callback log. The test places the
 * file at a server path built from the issue day and the invoice number, saves an invoice with
 * pushstatus none and a file record with localfilestatus "0", runs the task, and checks each
 * effect.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class SimVatInvoiceFileTaskTest {

    @Test
    void pendingOfdIsFetchedStoredLocallyThenMailedWithPushStatusStoredAndCalledBack() throws Exception {
        MemStore.clear();
        Date issued = new Date();
        String no = "24440000000000001234";
        byte[] ofd = {'O', 'F', 'D'};
        // The path is "/invoice/" + issue day as yyyyMMdd + "/" + invoice number + ".ofd". Both
        // records get this same issued Date and number, so the file is expected at the path they
        // describe.
        OuterServers.putFile("/invoice/" + new SimpleDateFormat("yyyyMMdd").format(issued) + "/" + no + ".ofd", ofd);
        DynamicObject inv = save("sim_vatinvoice", "invoiceno", no, "invoicetype", "026", "salertaxno", "91440300MA5FXXXX1X",
                "issuetime", issued, "buyeremail", "file171@example.com", "systemsource", "AR", "pushstatus", PushStatusEnum.none.getCode());
        // invoiceid ties the file record to the invoice whose ofdstatus and pushstatus are checked
        // afterwards.
        DynamicObject file = save("sim_vatinvoice_file", "invoiceid", inv.getPkValue(), "invoiceno", no, "invoicetype", "026",
                "issuetime", issued, "filetype", "ofd", "callbacktype", "local", "localfilestatus", "0");

        Driver.runTask("sim_vatinvoice_file", new HashMap<>());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(file.getPkValue(), "sim_vatinvoice_file");
        assertEquals("1", stored.getString("localfilestatus"));
        // The bytes read back through localfileurl must equal the three bytes placed on the
        // server.
        assertArrayEquals(ofd, FileServiceFactory.getAttachmentFileService()
                .getInputStream(stored.getString("localfileurl")).readAllBytes());
        DynamicObject storedInv = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        assertEquals("1", storedInv.getString("ofdstatus"));
        assertEquals(PushStatusEnum.success.getCode(), storedInv.getString("pushstatus"));
        // Exactly one mail went to the invoice's buyeremail address.
        assertEquals(1, OuterServers.sentMails().stream().filter(m -> "file171@example.com".equals(m.getString("to"))).count());
        // The first callback log record carries the invoice's number.
        assertEquals(no, MemStore.records("invsm_callback_log").get(0).getString("invoiceno"));
    }
}
