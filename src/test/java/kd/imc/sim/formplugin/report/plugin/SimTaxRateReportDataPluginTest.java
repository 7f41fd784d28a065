/*
 * Checks the tax-rate report, which spreads invoice line amounts over rate columns: 13%, 6%, all
 * other rates, and a total. Each invoice type yields three rows, one per count dimension (amount,
 * tax, and amount plus tax), followed by the same three as subtotal rows. invoice() builds an
 * invoice with one item per rate triple and saves it directly, because the flat save() helper used
 * elsewhere cannot fill the items entry.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class SimTaxRateReportDataPluginTest {

    /**
     * rateAmountTax is read in threes: rate, net amount, tax. taxamount is the sum of the net
     * amount and the tax. A length that is not a multiple of three throws
     * ArrayIndexOutOfBoundsException on the last partial triple.
     */
    private static void invoice(String status, String... rateAmountTax) {
        DynamicObject inv = new DynamicObject("sim_vatinvoice");
        for (Object[] kv : new Object[][] {{"orgid", 1L}, {"salername", "甲公司"}, {"salertaxno", "91TAX1"},
                {"invoicetype", "026"}, {"invoicestatus", status}, {"issuestatus", "0"}, {"specialtype", "00"},
                {"issuetime", new Date()}}) {
            inv.set((String) kv[0], kv[1]);
        }
        for (int i = 0; i < rateAmountTax.length; i += 3) {
            DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
            BigDecimal amount = new BigDecimal(rateAmountTax[i + 1]);
            BigDecimal tax = new BigDecimal(rateAmountTax[i + 2]);
            item.set("taxrate", new BigDecimal(rateAmountTax[i]));
            item.set("amount", amount);
            item.set("tax", tax);
            item.set("taxamount", amount.add(tax));
        }
        SaveServiceHelper.save(new DynamicObject[] {inv});
    }

    /**
     * Rate columns come back under the sim_taxrate_bill_item. prefix. Trailing zeros are stripped,
     * so 0.70 prints as 0.7.
     */
    private static String cell(DynamicObject r, String col) {
        return r.getBigDecimal("sim_taxrate_bill_item." + col).stripTrailingZeros().toPlainString();
    }

    @Test
    void amountsSpreadOverRateColumnsWithSubtotals() {
        MemStore.clear();
        DynamicObject ep = save("bdm_enterprise_baseinfo", "number", "91TAX1", "name", "甲公司");
        save("bdm_org", "id", 1L, "name", "甲组织", "epinfo", ep);
        // The invoice with status 6 and amount 999 appears in none of the expected sums, so only
        // status 0 invoices are reported.
        invoice("0", "0.13", "100", "13", "0.06", "50", "3");
        invoice("0", "0.07", "10", "0.7");
        invoice("6", "0.13", "999", "99");

        DynamicObjectCollection rows = Driver.queryReport(Driver.openForm("sim_taxrate_report"));

        List<String> shown = rows.stream().map(r -> r.getString("invoicetype") + "|"
                + r.getString("sim_taxrate_bill_item.countdimension") + "|" + cell(r, "thirteenpercent") + "|"
                + cell(r, "sixpercent") + "|" + cell(r, "otherpercent") + "|" + cell(r, "total"))
                .collect(Collectors.toList());
        // The 13% column gets 100 and the 6% column gets 50. The 7% line falls under other with
        // 10, so the amount total is 160. Tax is 13 + 3 + 0.7 = 16.7, and amount plus tax is 113 +
        // 53 + 10.7 = 176.7. The subtotal rows repeat the only type.
        assertEquals(List.of("026|amount|100|50|10|160", "026|tax|13|3|0.7|16.7", "026|taxamount|113|53|10.7|176.7",
                "小计|amount|100|50|10|160", "小计|tax|13|3|0.7|16.7", "小计|taxamount|113|53|10.7|176.7"), shown);
    }
}
