/*
 * Runs the sim_push_invoice task through the stub driver with a JSON list of push tasks, then
 * checks the mails sent and the fields stored on the invoice. The setup and the queued invoice
 * come from InvoiceMailTimingTaskTest. One test chains three tasks and expects a single mail and a
 * stored pdf address. The other changes the invoice type to 026 and expects only the pdf address
 * to be filled.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import org.junit.jupiter.api.Test;

class PushInvoiceTaskTest {

    private static void push(List<InvoicePushTaskDTO> tasks) {
        Map<String, Object> params = new HashMap<>();
        // The tasks are serialized as one JSON array, in list order, under request.
        params.put("request", JSON.toJSONString(tasks));
        params.put("unittest", "1");
        Driver.runTask("sim_push_invoice", params);
    }

    @Test
    void queriesDownloadsZipsAndMailsTheInvoiceFiles() {
        InvoiceMailTimingTaskTest.setup();
        DynamicObject inv = InvoiceMailTimingTaskTest.queued("buyer082@example.com");
        InvoicePushTaskDTO query = new InvoicePushTaskDTO("1", "xml,ofd,pdf", inv.getPkValue(), "Q082");
        InvoicePushTaskDTO download = new InvoicePushTaskDTO("2", null, inv.getPkValue(), null);
        InvoicePushTaskDTO send = new InvoicePushTaskDTO("3", null, null, null);
        send.setEmail("push082@example.com");
        // The count of mails before the push makes sure only mails from this run are checked.
        int before = OuterServers.sentMails().size();
        push(Arrays.asList(query, download, send));

        List<JSONObject> mails = OuterServers.sentMails().subList(before, OuterServers.sentMails().size());
        // Exactly one mail, sent to the send task's address, whose body names the invoice.
        assertEquals(1, mails.size());
        assertEquals("push082@example.com", mails.get(0).getString("to"));
        assertTrue(mails.get(0).getString("body").contains(inv.getString("invoiceno")));
        // Guards the contains check above, since an empty number would match any body.
        assertTrue(inv.getString("invoiceno").length() > 0);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        // The pdf address ends in <invoiceno>.pdf and the push status is 1.
        assertTrue(stored.getString("pdffileurl").endsWith(inv.getString("invoiceno") + ".pdf"));
        assertEquals("1", stored.getString("pushstatus"));
    }

    @Test
    void invoiceOfATaxDeviceGetsOnlyTheLayoutItsDeviceGives() {
        InvoiceMailTimingTaskTest.setup();
        DynamicObject inv = InvoiceMailTimingTaskTest.queued("buyer083@example.com");
        inv.set("invoicetype", "026");
        SaveServiceHelper.save(new DynamicObject[] {inv});
        push(List.of(new InvoicePushTaskDTO("1", "xml,ofd,pdf", inv.getPkValue(), "Q083")));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(inv.getPkValue(), "sim_vatinvoice");
        assertTrue(stored.getString("pdffileurl").endsWith(inv.getString("invoiceno") + ".pdf"));
        // Of the three layouts requested, only pdf is stored; the ofd and xml addresses stay null.
        assertNull(stored.getString("fileurl"));
        assertNull(stored.getString("xmlfileurl"));
    }
}
