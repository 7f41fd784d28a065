/*
 * Tests copy-issue from the invoice list. invoice registers the seller, then builds a full invoice
 * with one goods line through the platform's new and save helpers. Copying an invoice with
 * issuetype "0" opens the issue form, filled with the buyer, goods and total but without the
 * invoice number or the original order number. Copying one with issuetype "1" is refused.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class InvoiceQueryListPluginTest {

    private static DynamicObject invoice(String issueType) {
        // The seller for this tax number is set up before the invoice that names it is saved.
        CreateInvoicePluginNewTest.seller("91110000000000063A");
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        inv.set("invoiceno", "26000000000000000063");
        inv.set("orderno", "ORD063");
        inv.set("invoicetype", "10xdp");
        inv.set("issuetype", issueType);
        inv.set("salertaxno", "91110000000000063A");
        inv.set("buyername", "乙公司");
        inv.set("totalamount", new BigDecimal("106"));
        // The goods line is added to the items collection before saving, so it is stored together
        // with the header in one save.
        DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
        item.set("goodsname", "咨询服务");
        item.set("amount", new BigDecimal("100"));
        item.set("tax", new BigDecimal("6"));
        // Amount 100 plus tax 6 gives the line total 106, which matches the header total.
        item.set("taxamount", new BigDecimal("106"));
        SaveServiceHelper.save(new DynamicObject[] {inv});
        return inv;
    }

    @Test
    void copyIssueOpensTheInvoiceFormFilledFromTheInvoice() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice");
        Driver.selectRows(list, invoice("0").getPkValue());
        Driver.click(list, "copyissue");
        FormView form = list.getChildren().values().iterator().next();
        assertEquals("sim_invoice_wait", form.getFormShowParameter().getFormId());
        assertEquals("乙公司", form.getModel().getValue("buyername"));
        assertEquals("咨询服务", form.getModel().getValue("goodsname", 0));
        // compareTo ignores scale, so 106 and 106.00 both pass where equals would fail.
        assertEquals(0, new BigDecimal("106").compareTo((BigDecimal) form.getModel().getValue("totalamount")));
        // The copy is expected to clear the invoice number to an empty string, not to null.
        assertEquals("", form.getModel().getValue("invoiceno"));
        // The copy must not carry over the source order number.
        assertTrue(!"ORD063".equals(form.getModel().getValue("orderno")));
    }

    @Test
    void redInvoiceIsNotCopied() {
        MemStore.clear();
        FormView list = Driver.openList("sim_vatinvoice");
        Driver.selectRows(list, invoice("1").getPkValue());
        Driver.click(list, "copyissue");
        assertTrue(list.getMessages().contains("tip: 不支持复制红票继续开票。"));
        // No child view means the issue form was not opened.
        assertTrue(list.getChildren().isEmpty());
    }
}
