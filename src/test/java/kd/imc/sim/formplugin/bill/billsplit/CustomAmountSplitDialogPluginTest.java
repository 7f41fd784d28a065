/*
 * Tests the custom amount split dialog on one tax-inclusive bill holding a single line, where the
 * split total must stay equal to the bill total. open clears the in-memory store and passes the
 * bill and the split request as custom parameters. The first test edits row 0 and expects the
 * other row to take the remainder, and confirm to return the split invoices. The second test
 * checks that an amount above the total is rejected and zeroed.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class CustomAmountSplitDialogPluginTest {

    /**
     * The single line is 2 pens at 100 net and 109 gross with a 0.09 rate: amount 200, tax 18 and
     * total 218, matching the header.
     */
    private static final String BILL = "{\"id\":1,\"billno\":\"B1\",\"invoicetype\":\"08xdp\",\"hsbz\":\"1\",\"totalamount\":218,"
            + "\"invoiceamount\":200,\"totaltax\":18,\"sim_original_bill_item\":[{\"seq\":1,\"rowtype\":\"2\",\"goodsname\":\"pen\","
            + "\"num\":2,\"unitprice\":100,\"taxunitprice\":109,\"amount\":200,\"taxamount\":218,\"tax\":18,\"taxrate\":\"0.09\"}]}";

    private static FormView open() {
        MemStore.clear();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_bill_split_by_amount");
        p.setCustomParam("cacheBill", BILL);
        // billNoMap maps bill B1 to the split number B1_0001 that the dialog is expected to
        // return.
        p.setCustomParam("requestJson", "{\"id\":\"1\",\"ruleCode\":\"imc_split_by_amount\",\"billNoMap\":{\"B1\":\"B1_0001\"}}");
        return new FormView(p, null).open();
    }

    @Test
    void splitByCustomAmountsReturnsInvoices() {
        FormView view = open();
        // The dialog opens with two rows, and row 1 holds the whole 218.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, new BigDecimal("218").compareTo((BigDecimal) view.getModel().getValue("jshj", 1)));

        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // Setting row 0 to 109 leaves 218 - 109 = 109 for row 1. Row 0's net amount becomes 109 /
        // 1.09 = 100.
        view.getModel().setValue("jshj", new BigDecimal("109"), 0);
        assertEquals(0, new BigDecimal("109").compareTo((BigDecimal) view.getModel().getValue("jshj", 1)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("bshje", 0)));

        Driver.click(view, "confirm");

        assertTrue(view.isClosed());
        Map<?, ?> data = (Map<?, ?>) view.getReturnData();
        assertEquals("B1_0001", data.get("billno"));
        List<?> invoices = (List<?>) data.get("invoices");
        assertEquals(2, invoices.size());
        // The second returned invoice carries row 1's total of 109.
        assertEquals(0, new BigDecimal("109").compareTo(new BigDecimal(String.valueOf(((Map<?, ?>) invoices.get(1)).get("totalamount")))));
    }

    @Test
    void rowAboveTotalIsZeroed() {
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);

        // 300 is above the 218 bill total, so the edit is refused.
        view.getModel().setValue("jshj", new BigDecimal("300"), 0);

        assertTrue(view.getMessages().contains("tip: 自定义发票1:价税合计超额。"));
        // The over-total row is reset to zero and the dialog stays open.
        assertEquals(0, BigDecimal.ZERO.compareTo(view.getModel().getEntryEntity("entryentity").get(0).getBigDecimal("jshj")));
        assertFalse(view.isClosed());
    }
}
