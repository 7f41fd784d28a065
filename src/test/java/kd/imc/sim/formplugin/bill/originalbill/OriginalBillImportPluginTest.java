/*
 * Tests the sim_original_bill_import dialog end to end. A workbook is built with Apache POI,
 * uploaded through the attachment file service, handed to the btn_file_upload control, and
 * imported with btn_upload. uploadWorkbook and uploadRows are public for other tests, and both
 * save the tax class code the rows refer to before writing the file. The cases are a good row that
 * is saved and closes the dialog with refresh, a row without an amount that saves nothing, a
 * two-row file where only the row with an accepted org is saved, and the template download.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Image;
import kd.bos.stub.Driver;
import kd.bos.stub.FormView;
import kd.bos.stub.MemStore;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNewTest;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

public class OriginalBillImportPluginTest {

    /**
     * The data rows must follow this column order. The head row is written at sheet row 1, under
     * the title at row 0.
     */
    private static final String[] HEAD = {"单据编号", "发票种类", "购方名称", "购方税号", "含税标志", "行性质", "商品名称",
        "税收分类编码", "数量", "单价", "金额", "税率"};

    /**
     * Saves the tax code 3040101000000000000 (现代服务, 6%) and uploads {@code file}: a workbook of a title row, the
     * {@code head} row and one {@code data} row; gives its url.
     */
    public static String uploadWorkbook(String file, String title, String[] head, String... data) throws IOException {
        // The varargs turn head and data into the two entries of rows.
        return uploadRows(file, title, head, data);
    }

    /** As {@link #uploadWorkbook}, with the given rows (the head row first) below the title row. */
    public static String uploadRows(String file, String title, String[]... rows) throws IOException {
        // Saved on every call, so a store cleared by the test still holds the code the rows name.
        CreateInvoicePluginNewTest.save("er_taxclasscode", "number", "3040101000000000000", "mergecode", "3040101000000000000",
            "simplename", "现代服务", "taxrate", "0.06");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(title);
            // r starts at 1 so that row 0 stays the title, and rows[r - 1] maps back to the array
            // index. With a head and one data row, the sheet has rows 0, 1 and 2.
            for (int r = 1; r <= rows.length; r++) {
                Row row = sheet.createRow(r);
                String[] values = rows[r - 1];
                for (int c = 0; c < values.length; c++) {
                    row.createCell(c).setCellValue(values[c]);
                }
            }
            wb.write(out);
        }
        // The file is uploaded under /upload/ plus its name, and the returned url is what the
        // dialog's control is given.
        return FileServiceFactory.getAttachmentFileService().upload("/upload/" + file, new ByteArrayInputStream(out.toByteArray()));
    }

    /** The import dialog with the uploaded workbook of the given data row. */
    private static FormView upload(String... data) throws IOException {
        MemStore.clear();
        DynamicObject ep = CreateInvoicePluginNewTest.save("bdm_enterprise_baseinfo", "number", "91110000000000015A", "name", "甲公司");
        CreateInvoicePluginNewTest.save("bdm_org", "id", RequestContext.get().getOrgId(), "epinfo", ep, "name", "甲公司");
        String url = uploadWorkbook("bills015.xlsx", "开票申请单导入模板", HEAD, data);
        FormView view = Driver.openForm("sim_original_bill_import");
        // Passes the url together with the displayed file name, as the upload control would, ready
        // for btn_upload to import.
        view.<Image>getControl("btn_file_upload").upload(new Object[] {url}, new Object[] {"bills015.xlsx"});
        return view;
    }

    @Test
    void importsBillFromWorkbook() throws IOException {
        // The row is marked 含税 (tax-inclusive), and 2 × 106 gives the amount of 212, which the
        // test expects as the bill's totalamount.
        FormView view = upload("B015", "数电发票（普通发票）", "乙公司", "91440300MA5G00015B", "含税", "普通商品行", "咨询服务",
            "3040101000000000000", "2", "106", "212", "0.06");

        Driver.click(view, "btn_upload");

        // The messages serve as the assertion text, so a rejected import shows why it failed.
        assertTrue(view.isClosed(), String.valueOf(view.getMessages()));
        assertEquals("refresh", view.getReturnData());
        List<DynamicObject> stored = MemStore.records("sim_original_bill");
        assertEquals(1, stored.size());
        DynamicObject bill = stored.get(0);
        assertEquals("B015", bill.getString("billno"));
        assertEquals(0, new BigDecimal("212").compareTo(bill.getBigDecimal("totalamount")));
        assertEquals("咨询服务", bill.getDynamicObjectCollection("sim_original_bill_item").get(0).getString("goodsname"));
    }

    @Test
    void rowWithoutAmountIsReported() throws IOException {
        FormView view = upload("B016", "数电发票（普通发票）", "乙公司", "91440300MA5G00015B", "含税", "普通商品行", "咨询服务",
            "3040101000000000000", "2", "106", "", "0.06");

        Driver.click(view, "btn_upload");

        assertFalse(view.isClosed());
        assertTrue(MemStore.records("sim_original_bill").isEmpty());
        // On failure the dialog stays open and its first child is the sim_inv_import_result form.
        assertEquals("sim_inv_import_result", view.getChildren().values().iterator().next().getFormShowParameter().getFormId());
    }

    @Test
    void validBillIsSavedBesideAFailedOne() throws IOException {
        MemStore.clear();
        DynamicObject ep = CreateInvoicePluginNewTest.save("bdm_enterprise_baseinfo", "number", "91110000000000015A", "name", "甲公司");
        CreateInvoicePluginNewTest.save("bdm_org", "id", RequestContext.get().getOrgId(), "epinfo", ep, "name", "甲公司");
        // This head adds an org code column after the bill number, which shifts every later column
        // one place to the right.
        String[] head = {"单据编号", "组织编码", "发票种类", "购方名称", "购方税号", "含税标志", "行性质", "商品名称", "税收分类编码", "数量", "单价", "金额", "税率"};
        String url = uploadRows("bills017.xlsx", "开票申请单导入模板", head,
            new String[] {"B017", "NOSUCHORG", "数电发票（普通发票）", "乙公司", "91440300MA5G00015B", "含税", "普通商品行", "咨询服务",
                "3040101000000000000", "2", "106", "212", "0.06"},
            new String[] {"B018", "", "数电发票（普通发票）", "乙公司", "91440300MA5G00015B", "含税", "普通商品行", "咨询服务",
                "3040101000000000000", "2", "106", "212", "0.06"});
        FormView view = Driver.openForm("sim_original_bill_import");
        view.<Image>getControl("btn_file_upload").upload(new Object[] {url}, new Object[] {"bills017.xlsx"});

        Driver.click(view, "btn_upload");

        List<DynamicObject> stored = MemStore.records("sim_original_bill");
        assertEquals(1, stored.size(), String.valueOf(view.getMessages()));
        assertEquals("B018", stored.get(0).getString("billno"));
    }

    @Test
    void templateIsHandedOutWithItsColumns() throws IOException {
        FormView view = Driver.openForm("sim_original_bill_import");

        Driver.click(view, "btn_download_template");

        // The download posts the file's url as the last message, and the url: prefix is cut off
        // before the file is read from the temp file cache.
        String url = view.getMessages().get(view.getMessages().size() - 1).substring("url: ".length());
        try (var wb = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // Row 1 holds the column titles because row 0 is the title row, the same layout that
            // uploadRows writes.
            assertEquals("单据编号", wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }
}
