/*
 * Tests the red confirm bill entering form opened straight from a blue invoice. openFromInvoice
 * builds the ADDNEW show parameters that the add dialog passes (invoice id, applicant, red reason,
 * org and account) and opens the form. last returns the newest child view and is used to step
 * through chained dialogs. The main test deletes one of two lines, submits, issues the red
 * invoice, checks the blue invoice's remaining red amounts, and reopens the form to see that only
 * the untouched line is offered. The other tests check per-row recalculation of an edited quantity
 * and the refusal to discount with no rows selected.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.bdm.stub.OuterServers;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import kd.imc.sim.formplugin.qr.op.QrRenewInvoiceAuditOpTest;
import org.junit.jupiter.api.Test;

public class RedConfirmBillAddPluginTest {

    /** The entering form opened from blue invoice {@code blue}, as the add dialog opens it. */
    public static FormView openFromInvoice(DynamicObject blue) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("sim_red_confirm_bill");
        p.setStatus(OperationStatus.ADDNEW);
        // All custom params are passed as strings, including the invoice primary key and the org
        // id.
        p.setCustomParam("id", String.valueOf(blue.getPkValue()));
        p.setCustomParam("applicant", "2");
        p.setCustomParam("redreason", "01");
        p.setCustomParam("org", String.valueOf(blue.getLong("orgid")));
        p.setCustomParam("account", "acc1");
        return new FormView(p, null).open();
    }

    @Test
    void partOfAnIssuedBlueInvoiceIsEnteredAndIssuedRed() {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller("91110000000000092A");
        // The assertions below fix the two lines: the first has amount 200 (2 × 100), and the
        // second has amount 150 (3 × 50) with tax 9.00, which is 6 percent of 150.
        DynamicObject blue = CreateInvoicePluginNewTest.issued("08xdp", "咨询服务", "2", "100", "设计服务", "3", "50");
        FormView form = openFromInvoice(blue);
        DynamicObject bill = form.getModel().getDataEntity();
        assertEquals(blue.getString("invoiceno"), bill.getString("originalinvoiceno"));
        assertEquals(blue.getLong("orgid"), bill.getDynamicObject("org").getLong("id"));
        assertEquals(2, bill.getDynamicObjectCollection("items").size());
        // the second line is deleted, so the bill reds the first alone
        form.<EntryGrid>getControl("items").selectRows(1);
        Driver.click(form, "deleteentry");
        // Only the first line is left: amount 200 plus tax 12 (6 percent) gives a red total of
        // -212.
        assertEquals(0, new BigDecimal("-212").compareTo(form.getModel().getDataEntity().getBigDecimal("totalamount")));

        // The login has to happen before the submit so that the outer stub accepts calls for this
        // tax number and account.
        OuterServers.login("91110000000000092A", "acc1");
        Driver.setValue(form, "account", "acc1");
        Driver.click(form, "btn_submit");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), "sim_red_confirm_bill");
        // If the assertion fails, the form's messages are shown as the failure text.
        assertEquals("1", stored.getString("uploadstatus"), form.getMessages().toString());
        assertEquals("01", stored.getString("confirmstatus"));

        // its red invoice, once issued, leaves the blue part red with the second line still red-able
        Driver.click(form, "btn_red");
        FormView chooser = last(form);
        Driver.setValue(chooser, "account", "acc1");
        Driver.click(chooser, "btnok");
        Driver.click(last(form), "btn_openinvoice");
        blue = BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "sim_vatinvoice");
        DynamicObjectCollection lines = blue.getDynamicObjectCollection("items");
        // Expected values: invoicestatus "2", with remainredamount 150.00 and canredtaxamount 9.00
        // left. The first line is used up (0.00 0.00 0), and the second line is untouched (150.00
        // 9.00 3).
        assertEquals("2 150.00 9.00 | 0.00 0.00 0 | 150.00 9.00 3", blue.getString("invoicestatus") + " " + blue.getBigDecimal("remainredamount")
                + " " + blue.getBigDecimal("canredtaxamount") + remains(lines.get(0)) + remains(lines.get(1)));
        // entering the rest takes the second line alone
        DynamicObjectCollection rest = openFromInvoice(blue).getModel().getDataEntity().getDynamicObjectCollection("items");
        // Reopening from the reloaded blue invoice offers only the line with something left, at
        // -150.00.
        assertEquals("1 设计服务 -150.00", rest.size() + " " + rest.get(0).getString("goodsname") + " " + rest.get(0).getBigDecimal("amount"));
    }

    /**
     * Formats a line's remaining red amount, tax and quantity. toPlainString keeps the quantity
     * out of exponent form such as 0E-8.
     */
    private static String remains(DynamicObject line) {
        return " | " + line.getBigDecimal("itemremainredamount") + " " + line.getBigDecimal("itemremainredtax") + " "
                + line.getBigDecimal("itemremainrednum").toPlainString();
    }

    /** The child view {@code parent} opened last. */
    public static FormView last(FormView parent) {
        // reduce keeps the last element, so the result follows the iteration order of getChildren.
        // get throws NoSuchElementException when there is no child.
        return parent.getChildren().values().stream().reduce((a, b) -> b).get();
    }

    @Test
    void editedQuantityRecalculatesItsOwnRowWhileAnotherIsSelected() {
        MemStore.clear();
        CreateInvoicePluginNewTest.seller("91110000000000093A");
        FormView form = openFromInvoice(CreateInvoicePluginNewTest.issued("08xdp", "咨询服务", "2", "100", "设计服务", "3", "50"));
        // The red reason is changed to "02" before the quantity is edited.
        Driver.setValue(form, "redreason", "02");
        form.<EntryGrid>getControl("items").selectRows(0);
        // Row 0 is selected, but row 1 is the one edited. Row 1 must become -1 × 50 = -50 while
        // row 0 stays at -200, which shows that the recalculation follows the edited row index
        // rather than the selection.
        form.getModel().setValue("num", new BigDecimal("-1"), 1);
        DynamicObjectCollection items = form.getModel().getDataEntity().getDynamicObjectCollection("items");
        assertEquals("-200.00 -50.00", items.get(0).getBigDecimal("amount") + " " + items.get(1).getBigDecimal("amount"));
    }

    @Test
    void discountWithoutSelectedRowsIsRefused() {
        MemStore.clear();
        // No row is selected before editdiscount is clicked, so the form must answer with the
        // expected error.
        FormView form = openFromInvoice(QrRenewInvoiceAuditOpTest.blueInvoice("24000000000000000022"));
        Driver.click(form, "editdiscount");
        assertTrue(form.getMessages().contains("error: 请先选择需折让的明细。"), form.getMessages().toString());
    }
}
