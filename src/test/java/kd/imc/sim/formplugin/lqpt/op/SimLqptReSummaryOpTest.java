/*
 * Saves the summary from the save-op helper and three invoices issued now under that summary's tax
 * number, then runs resummary and checks the stored counts and sums. Invoices with issuetype "0"
 * feed the lzfp fields and issuetype "1" the hzfp fields.
 */
package kd.imc.sim.formplugin.lqpt.op;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimLqptReSummaryOpTest {

    /**
     * Every invoice shares salertaxno, issuestatus "0", issuesource "13" and an issue time of now,
     * so only the issue type and the amounts differ.
     */
    private static void invoice(String issueType, String amount, String tax) {
        save("sim_vatinvoice", "salertaxno", "91310000MA1K000001", "issuestatus", "0", "issuesource", "13", "issuetime",
                new Date(), "issuetype", issueType, "invoiceamount", new BigDecimal(amount), "totaltax", new BigDecimal(tax));
    }

    @Test
    void resummaryCountsThisMonthsIssuedInvoices() {
        MemStore.clear();
        DynamicObject summary = SimLqptSummarySaveOpTest.summary();
        SaveServiceHelper.save(new DynamicObject[] {summary});
        invoice("0", "100", "13");
        invoice("0", "50", "6.5");
        invoice("1", "-40", "-5.2");
        OperationResult result = Driver.runOperation("resummary", "sim_lqpt_summary", summary.getPkValue());
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(summary.getPkValue(), "sim_lqpt_summary");
        // Two type "0" invoices give count 2 and amount 100 + 50 = 150.
        assertEquals(2, stored.getInt("lzfpfs"));
        assertEquals(0, new BigDecimal("150").compareTo(stored.getBigDecimal("lzfpje")));
        // One type "1" invoice gives count 1 and tax -5.2; the sign is kept.
        assertEquals(1, stored.getInt("hzfpfs"));
        assertEquals(0, new BigDecimal("-5.2").compareTo(stored.getBigDecimal("hzfpse")));
    }
}
