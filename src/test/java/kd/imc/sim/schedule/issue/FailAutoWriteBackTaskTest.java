/*
 * Tests the failed write-back task by running it twice in a row. A write-back log at
 * issuewritebackstatus "0" for an issued invoice should lead the task to write that invoice onto
 * its original bill and post one callback to the invoice's source system. A second log at "1"
 * should no longer be among the stored logs after the runs. The bill and the invoice are joined
 * only by a sim_bill_inv_relation row, and the callback address comes from the
 * invsm_callback_config record whose business_system_code equals the invoice's systemsource.
 */
package kd.imc.sim.schedule.issue;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import org.junit.jupiter.api.Test;

class FailAutoWriteBackTaskTest {

    @Test
    void missedWriteBackIsMadeUpCalledBackOnceOverTwoRunsAndDoneLogsAreDropped() {
        MemStore.clear();
        // The bill is saved without issuedamount or invoiceno, so both values asserted later must
        // come from the task.
        DynamicObject bill = save("sim_original_bill", "billno", "WB-001", "invoiceamount", new BigDecimal("100.00"),
                "comprehensivestatus", "20");
        DynamicObject inv = save("sim_vatinvoice", "orderno", "WB-INV-1", "issuestatus", "0", "invoiceno", "24000000000000000777",
                "invoicecode", "", "invoiceamount", new BigDecimal("100.00"), "systemsource", "ERP1");
        // The code matches the invoice's systemsource, which is how this config applies to that
        // invoice.
        save("invsm_callback_config", "business_system_code", "ERP1", "callbackurl", "http://erp1.test/callback");
        save("sim_bill_inv_relation", "sbillid", bill.getPkValue(), "tbillid", inv.getPkValue(),
                "amount", new BigDecimal("100.00"), "tax", new BigDecimal("13.00"));
        save("sim_writeback_log", "invoiceid", inv.getPkValue(), "issuewritebackstatus", "0", "createtime", new Date());
        // This log's status "1" differs from the first log's "0"; the size check below expects
        // exactly one log to remain.
        save("sim_writeback_log", "invoiceid", 42L, "issuewritebackstatus", "1", "createtime", new Date());

        Driver.runTask("sim_fail_auto_write_back", Collections.emptyMap());
        // The second run shows that finished work is not repeated: both the callback-log count and
        // the post count must still be one.
        Driver.runTask("sim_fail_auto_write_back", Collections.emptyMap());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "sim_original_bill");
        assertEquals(0, new BigDecimal("100.00").compareTo(stored.getBigDecimal("issuedamount")));
        assertEquals("24000000000000000777", stored.getString("invoiceno"));
        // comprehensivestatus moves from the "20" it was saved with to "22".
        assertEquals("22", stored.getString("comprehensivestatus"));
        assertEquals(1, MemStore.records("sim_writeback_log").size());
        // an ERP1 invoice's log is found again by the invoice id on the second run: one log, one post
        assertEquals(1, MemStore.records("invsm_callback_log").size());
        assertEquals(inv.getPkValue(), MemStore.records("invsm_callback_log").get(0).get("business_fid"));
        assertEquals("0", MemStore.records("invsm_callback_log").get(0).getString("callback_status"));
        // Counts only posts to the configured callback address, so other outbound calls recorded
        // by OuterServers do not change the count.
        assertEquals(1, OuterServers.httpCalls().stream().filter(c -> "http://erp1.test/callback".equals(c.getString("url"))).count());
    }
}
