/*
 * Tests the batch import dialog for blue invoices. The upload helper builds a one-row workbook and
 * opens the import form with issue type "0". It then hands the file to the upload control, and
 * that fills the file name. Clicking the import button either saves one waiting invoice and closes
 * with "success", or saves nothing and opens the import-info dialog with the failed row count and
 * the error map. The two tests use the same row except for the tax merge code.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Image;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.bill.originalbill.OriginalBillImportPluginTest;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.junit.jupiter.api.Test;

class InvoiceBatchFileImportPluginTest {

    /**
     * These are the workbook column headers. Each data row passed to upload must give its values
     * in this order, so a value for 数量 sits at index 9.
     */
    private static final String[] HEAD = {"单据编号", "发票种类", "购方名称", "购方税号", "购方类型", "含税标志", "行性质", "项目名称",
        "税收合并编码", "数量", "单价", "金额", "税率", "优惠政策"};

    /** The import dialog for blue invoices with the uploaded workbook of the given data row. */
    private static FormView upload(String... data) throws IOException {
        MemStore.clear();
        // The seller must exist before the form opens, because the imported invoice takes its
        // seller tax number from it, as the first test asserts.
        CreateInvoicePluginNewTest.seller("91110000000000047A");
        String url = OriginalBillImportPluginTest.uploadWorkbook("blue047.xlsx", "批量开票导入模板", HEAD, data);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_inv_batch_import");
        p.setCustomParam("issuetype", "0");
        p.setCustomParam("importKey", "lotsizeimport");
        FormView view = new FormView(p, null).open();
        // The upload fills the "filename" field; importing only happens later on the "excelupload"
        // click.
        view.<Image>getControl("btn_upload").upload(new Object[] {url}, new Object[] {"blue047.xlsx"});
        return view;
    }

    @Test
    void importsTheUploadedBillAsWaitingInvoice() throws IOException {
        // Worked numbers: quantity 2 times unit price 106 gives 212 including tax. At rate 0.06
        // the net amount is 212 / 1.06 = 200.00 and the tax is 12.00, which the assertions below
        // expect.
        FormView view = upload("B047", "数电发票（普通发票）", "乙公司", "91440300MA5G00047B", "企业", "含税", "普通商品行", "咨询服务",
            "3040101000000000000", "2", "106", "212", "0.06", "不享受");
        assertEquals("blue047.xlsx", view.getModel().getValue("filename"));
        Driver.click(view, "excelupload");

        assertTrue(view.isClosed());
        assertEquals("success", view.getReturnData());
        List<DynamicObject> stored = MemStore.records("sim_vatinvoice");
        assertEquals(1, stored.size());
        DynamicObject inv = stored.get(0);
        assertEquals("B047", inv.getString("billno"));
        // The dialog generates the batch marker, and every invoice saved from this import carries
        // the same value.
        assertEquals(view.getModel().getValue("batchbelong"), inv.getString("batchbelong"));
        assertEquals("91110000000000047A", inv.getString("salertaxno"));
        assertEquals(0, new BigDecimal("212.00").compareTo(inv.getBigDecimal("totalamount")));
        assertEquals(0, new BigDecimal("12.00").compareTo(inv.getBigDecimal("totaltax")));
        DynamicObject item = inv.getDynamicObjectCollection("items").get(0);
        // The stored goods name gains a category prefix that the row does not contain, so it comes
        // from the tax code matched during import.
        assertEquals("*现代服务*咨询服务", item.getString("goodsname"));
        assertEquals(0, new BigDecimal("200.00").compareTo(item.getBigDecimal("amount")));
    }

    @Test
    void unknownGoodsIsReportedAndNothingSaved() throws IOException {
        // Only the tax merge code differs from the successful row. The import therefore fails on
        // the goods and reports it against 项目名称.
        FormView view = upload("B048", "数电发票（普通发票）", "乙公司", "91440300MA5G00047B", "企业", "含税", "普通商品行", "咨询服务",
            "1010101000000000000", "2", "106", "212", "0.06", "不享受");
        Driver.click(view, "excelupload");

        assertTrue(MemStore.records("sim_vatinvoice").isEmpty());
        // On failure the dialog does not close; it opens the result dialog as its only child.
        FormView result = view.getChildren().values().iterator().next();
        assertEquals("sim_invoice_batch_import_info", result.getFormShowParameter().getFormId());
        assertEquals(1, (Integer) result.getFormShowParameter().getCustomParam("failline"));
        assertTrue(String.valueOf((Object) result.getFormShowParameter().getCustomParam("errMap")).contains("“项目名称”不正确，未找到匹配项。"));
    }
}
