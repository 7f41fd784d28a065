/*
 * Drives the bill's item import dialog end to end. newBill resets the store, seeds a seller and
 * opens a bill form. uploadAs builds a one-row workbook under the shared HEAD columns, sets the
 * invoice type, clicks importitems and hands the file to the dialog's upload control. Each test
 * then clicks btn_upload and checks one of three outcomes: the rows are added and the dialog
 * closes; a bad tax code opens a result form; or, on type 004, a zero rate is refused with the
 * reason carried in that child form's errMap.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import kd.bos.form.control.Image;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import org.junit.jupiter.api.Test;

class OriginalBillItemsImportPluginTest {

    /**
     * Column headers of the workbook; every data row passed to upload must give its values in this
     * same order and count.
     */
    private static final String[] HEAD = {"行性质", "商品名称", "税收分类编码", "数量", "单价", "含税标志", "金额", "税率"};

    /** The item import dialog opened from a new bill, with the uploaded workbook of the given data row. */
    private static FormView upload(FormView bill, String... data) throws IOException {
        return uploadAs(bill, "08xdp", data);
    }

    /** As {@link #upload}, with the bill of the given invoice type. */
    private static FormView uploadAs(FormView bill, String invoiceType, String... data) throws IOException {
        // The workbook helper is shared with OriginalBillImportPluginTest and returns the url that
        // is handed to the upload control below.
        String url = OriginalBillImportPluginTest.uploadWorkbook("items016.xlsx", "开票申请单明细导入模板", HEAD, data);
        // The type is set before importitems is clicked, so the bill already carries it when the
        // rows are checked, which the zero-rate test relies on.
        Driver.setValue(bill, "invoicetype", invoiceType);
        Driver.click(bill, "importitems");
        // Takes the first child page, which assumes clicking importitems opened exactly one child
        // form.
        FormView view = bill.getChildren().values().iterator().next();
        view.<Image>getControl("btn_file_upload").upload(new Object[] {url}, new Object[] {"items016.xlsx"});
        return view;
    }

    private static FormView newBill() {
        MemStore.clear();
        InvoiceOriginalBillPluginTest.seller();
        return Driver.openForm("sim_original_bill");
    }

    @Test
    void itemsAreAddedToTheBill() throws IOException {
        FormView bill = newBill();
        // A quantity of 2 at a tax-included price of 106 gives 212, which the last assertion
        // expects as the bill's totalamount.
        FormView view = upload(bill, "普通商品行", "咨询服务", "3040101000000000000", "2", "106", "含税", "212", "0.06");

        Driver.click(view, "btn_upload");

        assertTrue(view.isClosed(), String.valueOf(view.getMessages()));
        assertEquals(1, bill.getModel().getEntryRowCount("sim_original_bill_item"));
        assertEquals("咨询服务", bill.getModel().getValue("goodsname", 0));
        assertEquals(0, new BigDecimal("212").compareTo((BigDecimal) bill.getModel().getValue("totalamount")));
    }

    @Test
    void wrongTaxCodeGivesErrorWorkbook() throws IOException {
        // Only the tax code differs from the passing row: 123 in place of the 19-digit code.
        FormView view = upload(newBill(), "普通商品行", "咨询服务", "123", "2", "106", "含税", "212", "0.06");

        Driver.click(view, "btn_upload");

        assertFalse(view.isClosed());
        // A refused import leaves the dialog open and shows a child form whose form id marks it as
        // the import result.
        assertEquals("sim_inv_import_result", view.getChildren().values().iterator().next().getFormShowParameter().getFormId());
    }

    @Test
    void zeroRateIsRefusedOnPaperSpecialInvoice() throws IOException {
        FormView bill = newBill();
        // A quantity of 2 at 100 is 200 at rate 0, on invoice type 004 instead of the default
        // 08xdp.
        FormView view = uploadAs(bill, "004", "普通商品行", "咨询服务", "3040101000000000000", "2", "100", "含税", "200", "0");

        Driver.click(view, "btn_upload");

        assertFalse(view.isClosed());
        assertEquals(0, bill.getModel().getEntryRowCount("sim_original_bill_item"));
        // The errors reach the result form as its errMap custom parameter; the assertion only
        // checks that its text contains the zero-rate message.
        Object errors = view.getChildren().values().iterator().next().getFormShowParameter().getCustomParam("errMap");
        assertTrue(String.valueOf(errors).contains("0税率不允许开专票"), String.valueOf(errors));
    }
}
