/*
 * Checks the status report's data. Invoices are grouped by type and seller name, followed by a
 * subtotal row per seller and a grand total row. Only invoices of org 1 with issue status 0 count.
 * invoice() is also used by other report tests; it stores one invoice whose tax is a tenth of its
 * amount.
 */
package kd.imc.sim.formplugin.report.plugin;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimStatusReportDataPluginTest {

    /**
     * Only org, type, issue status and amount vary. For example, amount 100 gives tax 10 and
     * invoice amount 110, while invoicestatus and specialtype stay fixed.
     */
    static void invoice(long org, String type, String issueStatus, String amount) {
        BigDecimal a = new BigDecimal(amount);
        save("sim_vatinvoice", "orgid", org, "salername", "甲公司", "salertaxno", "91TAX1", "invoicetype", type,
                "invoicestatus", "0", "issuestatus", issueStatus, "specialtype", "00", "issuetime", new Date(),
                "totalamount", a, "totaltax", a.divide(BigDecimal.TEN), "invoiceamount", a.add(a.divide(BigDecimal.TEN)));
    }

    @Test
    void detailRowsSubtotalPerNameAndTotal() {
        MemStore.clear();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91TAX1", "name", "甲公司");
        save("bdm_org", "id", 1L, "name", "甲组织", "epinfo", ep);
        invoice(1L, "026", "0", "100");
        invoice(1L, "026", "0", "200");
        invoice(1L, "028", "0", "50");
        invoice(1L, "028", "1", "70");
        invoice(9L, "026", "0", "900");

        FormView view = Driver.openForm("sim_status_report");
        DynamicObjectCollection rows = Driver.queryReport(view);

        List<String> shown = rows.stream().map(r -> r.getString("invoicetype") + "|" + r.getString("salername") + "|"
                + r.getBigDecimal("totalamount").stripTrailingZeros().toPlainString() + "|" + r.getInt("orgid"))
                .collect(Collectors.toList());
        // For 026, 100 + 200 = 300 over 2 invoices. For 028 only the 50 counts, because the 70 has
        // issue status 1, and org 9's 900 is left out. The subtotal is 350 over 3. The orgid
        // column carries the invoice count, and the total row has no seller name.
        assertEquals(List.of("026|甲公司|300|2", "028|甲公司|50|1", "小计|甲公司|350|3", "总计||350|3"), shown);
        // Total tax is 10 + 20 + 5 = 35, compared by value so the scale of the decimal does not
        // matter.
        assertEquals(0, new BigDecimal("35").compareTo(rows.get(3).getBigDecimal("totaltax")));
    }
}
