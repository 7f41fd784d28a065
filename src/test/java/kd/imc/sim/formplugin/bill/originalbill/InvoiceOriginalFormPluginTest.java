/*
 * Tests that a sim_original_bill item row recalculates its amounts as quantity, price and tax rate
 * change, and that a tax-rate change is reported as a tip.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import kd.bos.form.control.EntryGrid;
import kd.bos.stub.DataModel;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceOriginalFormPluginTest {

    @Test
    void itemAmountsFollowQuantityAndPrice() {
        MemStore.clear();
        InvoiceOriginalBillPluginTest.seller();
        FormView view = Driver.openForm("sim_original_bill");
        DataModel model = view.getModel();
        // With hsbz 0 the price is taken before tax. With 2 × 50 the amount is 100 and the tax at
        // 0.13 is 13, giving 113 for both the row's taxamount and the head's totalamount.
        model.setValue("hsbz", "0");
        int row = model.createNewEntryRow("sim_original_bill_item");
        ((EntryGrid) view.getControl("sim_original_bill_item")).selectRows(row);
        model.setValue("taxrate", "0.13", row);
        model.setValue("num", new BigDecimal("2"), row);
        model.setValue("unitprice", new BigDecimal("50"), row);

        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) model.getValue("amount", row)));
        assertEquals(0, new BigDecimal("13").compareTo((BigDecimal) model.getValue("tax", row)));
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) model.getValue("taxamount", row)));
        assertEquals(0, new BigDecimal("113").compareTo((BigDecimal) model.getValue("totalamount")));
        // Changing the rate to 0.09 recomputes the tax as 9 on the same amount of 100 and posts a
        // tip giving the old and new rate and tax.
        model.setValue("taxrate", "0.09", row);
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) model.getValue("tax", row)));
        assertEquals("tip: 税率已由13% 变更为 9%\n税额已由13元 变更为9元", view.getMessages().get(view.getMessages().size() - 1));
    }
}
