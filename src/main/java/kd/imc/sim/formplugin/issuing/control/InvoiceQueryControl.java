/*
 * Static actions behind an invoice query list page; almost all of them start from the rows checked
 * in the bill list control and turn them into dialogs, downloads or saved changes. Layout files go
 * through queryUrl, which returns a stored address or fetches the file and uploads it.
 * downloadFiles and elecPrint write new addresses back to the invoices and save them.
 * checkDownLoadData guards the print paths by requiring issued invoices of a single electronic or
 * paper kind. Export, print and download results are opened in the browser through getFileUrl.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 发票查询列表类页面的操作：查看、下载版式文件、打印、导出、导入、同步、重推、回调、作废
 */
public class InvoiceQueryControl {

    /**
     * Key of the bill list control that every selection helper reads.
     */
    private static final String BILL_LIST = "billlistap";
    /** 版式文件类型：1 ofd，2 pdf，3 xml */
    private static final String[] FILE_FIELDS = {"", "fileurl", "pdffileurl", "xmlfileurl"};
    /**
     * Indexed in parallel with FILE_FIELDS by file type; index 0 is blank so that types 1 to 3
     * index both arrays directly, e.g. type 2 gives pdffileurl and pdf.
     */
    private static final String[] FILE_EXTS = {"", "ofd", "pdf", "xml"};
    /**
     * Each name is both the header cell and the invoice property read for that column, in this
     * order.
     */
    private static final String[] EXPORT_FIELDS = {"invoicecode", "invoiceno", "invoicetype", "issuetime", "buyername", "buyertaxno",
            "salername", "salertaxno", "invoiceamount", "totaltax", "totalamount", "invoicestatus", "remark"};

    private InvoiceQueryControl() {
    }

    private static BillList billList(AbstractFormPlugin plugin) {
        return plugin.getView().getControl(BILL_LIST);
    }

    private static String entity(AbstractFormPlugin plugin) {
        BillList list = billList(plugin);
        // Falls back to sim_vatinvoice when the page has no bill list or the list reports no form
        // id, so loads still name an entity.
        return list == null || StringUtils.isBlank(list.getBillFormId()) ? "sim_vatinvoice" : list.getBillFormId();
    }

    /** 列表选中的发票；未选中时提示并返回空数组 */
    private static DynamicObject[] selected(AbstractFormPlugin plugin) {
        BillList list = billList(plugin);
        ListSelectedRowCollection rows = list == null ? null : list.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceQueryControl_0", "imc-sim-formplugin"));
            return new DynamicObject[0];
        }
        // Loads the full invoices for all selected keys in one call. Callers treat length 0 as the
        // no-selection case, where the tip above has already been shown.
        return BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entity(plugin)));
    }

    private static boolean isElectronic(String invoiceType) {
        // Electronic means a fully digital type, one of the e-invoice types from InvoiceUtils, or
        // one of the two xdp codes; every other type counts as paper unless a caller's elepaper
        // check applies.
        return InvoiceUtils.isAllEInvoice(invoiceType) || InvoiceUtils.getEtcInvoiceType().contains(invoiceType)
                || "84xdp".equals(invoiceType) || "86xdp".equals(invoiceType);
    }

    // ---------------- 查看 ----------------

    /** 点击发票号码：查看当前行发票 */
    public static void handleHyperLinkClick(AbstractFormPlugin plugin) {
        // Uses the row whose link was clicked, not the checked rows; with no current row nothing
        // happens.
        ListSelectedRow row = billList(plugin).getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entity(plugin));
        if (invoice == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("“发票”不存在或已被删除。", "InvoiceQueryControl_1", "imc-sim-formplugin"));
            return;
        }
        showInvoiceView(plugin, invoice);
    }

    /** 打开发票查看页面（sim_vatinvoice）：按发票 id 及其实体（entryentity）查发票 */
    public static void showInvoiceView(AbstractFormPlugin plugin, DynamicObject invoice) {
        String formId = invoice.getDataEntityType().getName();
        Map<String, Object> params = new HashMap<>(4);
        params.put("id", invoice.getPkValue());
        params.put("entryentity", formId);
        String caption = String.format(ResManager.loadKDString("发票查看-%s", "InvoiceQueryControl_2", "imc-sim-formplugin"),
                StringUtils.defaultString(invoice.getString("invoiceno")));
        // The page id joins the entity name and the primary key, so each invoice of each entity
        // gets its own id.
        ViewUtil.openMainNewTabPage(plugin, formId + invoice.getPkValue(), params, "sim_vatinvoice", "showInvoiceView", caption);
    }

    // ---------------- 版式文件 ----------------

    /**
     * 发票版式文件地址（fileType：1 ofd，2 pdf，3 xml）：已有地址直接返回，否则取该类型的文件存入文件服务器：
     * 数电发票按开票日期与发票号码取税局的文件，其他发票从开票服务按流水号取，开票服务只给设备的版式（OFD 设备 ofd，其他 pdf）
     */
    public static String queryUrl(DynamicObject invoice, int fileType) {
        // Only types 1 to 3 can index FILE_FIELDS and FILE_EXTS, so any other value is refused
        // before the arrays are read.
        if (fileType < 1 || fileType > 3) {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的文件类型：%s。", "InvoiceQueryControl_3", "imc-sim-formplugin"), fileType));
        }
        // A non-blank stored address is returned as it is, with no fetch.
        String stored = invoice.getString(FILE_FIELDS[fileType]);
        if (StringUtils.isNotBlank(stored)) {
            return stored;
        }
        String fileName = invoice.getString("invoiceno") + "." + FILE_EXTS[fileType];
        boolean allEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"));
        byte[] content = null;
        // Invoices that are not fully digital are fetched only when the requested ext matches the
        // device: an OFD device gives only ofd, any other device only pdf. Example: asking for pdf
        // of an invoice from an OFD device skips the fetch, so content stays null and the
        // not-found error below is thrown.
        if (allEle || FILE_EXTS[fileType].equals(DeviceHelper.isOfdDevice(invoice.getString("issuesource")) ? "ofd" : "pdf")) {
            try (InputStream in = allEle ? DownLoadCenterHelper.getInputStream(AllEleInvoiceFileHelper.bureauFilePath(invoice, FILE_EXTS[fileType]))
                    : DownLoadCenterHelper.getFileFromIsmc(invoice.getString("orderno"), DownLoadCenterHelper.getOrderNoJson(invoice.getString("orderno")))) {
                content = DownLoadCenterHelper.inputStreamToByteArray(in);
            } catch (IOException e) {
                // IO failures become a business exception with the same message.
                throw new KDBizException(e.getMessage());
            } catch (KDBizException e) {
                // 税局没有该文件：按未查询到处理；开票服务的错误照常抛出
                if (!allEle) {
                    throw e;
                }
            }
        }
        // Content is missing here when the fetch was skipped, the bureau had no file, or the
        // stream was empty; all three end in the same not-found error.
        if (content == null || content.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到发票%s的版式文件。", "InvoiceQueryControl_4", "imc-sim-formplugin"),
                    invoice.getString("invoiceno")));
        }
        // Uploads under the simeinv invoice dir as <invoiceno>.<ext>. The returned address is what
        // callers compare with the stored field and write back; this method itself saves nothing.
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("simeinv") + fileName, fileName, new ByteArrayInputStream(content));
    }

    /** 页面可访问的文件地址：相对路径按当前访问地址补全 */
    public static String getFileUrl(String url) {
        // Blank gives an empty string and absolute http addresses pass through; only relative
        // file-service paths get the download prefix.
        if (StringUtils.isBlank(url) || url.startsWith("http")) {
            return StringUtils.defaultString(url);
        }
        String base = StringUtils.defaultString(RequestContext.get().getClientFullContextPath());
        // A slash is added only after a non-empty base that lacks one. Example: base ctx and path
        // x.pdf give ctx/attachment/download.do?path=x.pdf, while an empty base gives
        // attachment/download.do?path=x.pdf.
        return base + (base.endsWith("/") || base.isEmpty() ? "" : "/") + "attachment/download.do?path=" + url;
    }

    /**
     * 下载前校验：都须开票成功，电子与纸质不能混选；返回类型集合（0 电子，1 纸质）
     */
    public static Set<String> checkDownLoadData(DynamicObject[] invoices, String opName, boolean vehicle) {
        // Insertion-ordered set that can only hold the codes 0 and 1; two entries mean a mixed
        // selection.
        Set<String> types = new LinkedHashSet<>(2);
        for (DynamicObject invoice : invoices) {
            // The first invoice that is not issued stops the check, and the message carries its
            // number and the operation name.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票“%1$s”未开票成功，不能%2$s。", "InvoiceQueryControl_5",
                        "imc-sim-formplugin"), StringUtils.defaultString(invoice.getString("invoiceno")), opName));
            }
            String type = invoice.getString("invoicetype");
            // Paper-format digital invoices count as electronic unless vehicle is true, in which
            // case only the invoice type decides.
            types.add(isElectronic(type) || (!vehicle && AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))) ? "0" : "1");
        }
        // Example: one e-invoice and one paper invoice give {0, 1} and are refused.
        if (types.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("电子发票和纸质发票不能同时%s。", "InvoiceQueryControl_6", "imc-sim-formplugin"),
                    opName));
        }
        // Each invoice adds one code, so only an empty input array leaves the set empty.
        if (types.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("请选择要%s的发票。", "InvoiceQueryControl_7", "imc-sim-formplugin"), opName));
        }
        return types;
    }

    /** 下载选中发票的版式文件（打包），返回是否有发票补全了文件地址需要刷新列表 */
    public static boolean download(AbstractFormPlugin plugin) {
        // Fetches ofd only (type 1). It returns true when at least one invoice got a new address
        // saved, which tells the caller to refresh the list.
        return downloadFiles(plugin, new int[]{1}) > 0;
    }

    /** 数电发票按选择的格式（ofd/pdf/xml，逗号分隔）下载 */
    public static void downloadAllEleFile(AbstractFormPlugin plugin, String fileTypeStr) {
        // The raw choice is kept in the page cache, as an empty string for null, before it is
        // parsed.
        plugin.getPageCache().put("fileType", StringUtils.defaultString(fileTypeStr));
        List<Integer> types = new ArrayList<>(3);
        for (String s : StringUtils.defaultString(fileTypeStr).split(",")) {
            // ofd, file or 1 give 1; pdf or 2 give 2; xml or 3 give 3; any other token gives 0 and
            // is dropped. Tokens are matched untrimmed, so a space after a comma makes the next
            // token unknown. Example: xml,ofd,xml gives [3, 1] in that order.
            int type = "ofd".equalsIgnoreCase(s) || "file".equalsIgnoreCase(s) || "1".equals(s) ? 1
                    : "pdf".equalsIgnoreCase(s) || "2".equals(s) ? 2 : "xml".equalsIgnoreCase(s) || "3".equals(s) ? 3 : 0;
            if (type > 0 && !types.contains(type)) {
                types.add(type);
            }
        }
        if (types.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择发票下载格式。", "InvoiceQueryControl_8", "imc-sim-formplugin"));
            return;
        }
        // Unlike download, this refreshes the list whatever downloadFiles returns.
        downloadFiles(plugin, types.stream().mapToInt(Integer::intValue).toArray());
        plugin.getView().invokeOperation("refresh");
    }

    /** 取文件地址、回写发票、打包上传并打开下载；返回补全地址的发票数 */
    private static int downloadFiles(AbstractFormPlugin plugin, int[] types) {
        // With no selection, selected has already shown a tip; the result is 0 and nothing is
        // zipped or saved.
        DynamicObject[] invoices = selected(plugin);
        if (invoices.length == 0) {
            return 0;
        }
        List<DynamicObject> updated = new ArrayList<>(invoices.length);
        // The whole zip is built in memory before it is uploaded.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int files = 0;
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (DynamicObject invoice : invoices) {
                boolean changed = false;
                for (int type : types) {
                    String before = invoice.getString(FILE_FIELDS[type]);
                    // queryUrl can throw for any invoice and type. The exception leaves this
                    // method before the save below, so addresses found for earlier invoices are
                    // not saved and no zip is opened.
                    String url = queryUrl(invoice, type);
                    // Only an address that differs from the stored field marks the invoice as
                    // changed.
                    if (!url.equals(before)) {
                        invoice.set(FILE_FIELDS[type], url);
                        changed = true;
                    }
                    try (InputStream in = DownLoadCenterHelper.getInputStream(url)) {
                        // Entries are named <invoiceno>.<ext>. Two selected invoices with the same
                        // number and type would give a duplicate entry name, which ZipOutputStream
                        // refuses with a ZipException; that surfaces below as a business
                        // exception.
                        zip.putNextEntry(new ZipEntry(invoice.getString("invoiceno") + "." + FILE_EXTS[type]));
                        zip.write(DownLoadCenterHelper.inputStreamToByteArray(in));
                        zip.closeEntry();
                        files++;
                    }
                }
                if (changed) {
                    // ofdstatus 1 goes only on invoices that got a new address.
                    invoice.set("ofdstatus", "1");
                    updated.add(invoice);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        if (!updated.isEmpty()) {
            // Only changed invoices are saved, all in one call.
            SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
        }
        if (files > 0) {
            // The current millisecond time keeps zip names of separate clicks apart.
            String name = "invoice_" + System.currentTimeMillis() + ".zip";
            plugin.getView().openUrl(getFileUrl(FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("simzip") + name, name,
                    new ByteArrayInputStream(out.toByteArray()))));
        }
        // Counts updated invoices, not files: an invoice whose addresses were all stored already
        // adds its files to the zip but not to this count.
        return updated.size();
    }

    // ---------------- 打印 ----------------

    /** 电子发票打印：打开 pdf 版式文件 */
    public static void elecPrint(AbstractFormPlugin plugin) {
        DynamicObject[] invoices = selected(plugin);
        if (invoices.length == 0) {
            return;
        }
        // The whole selection must be issued and of one kind; a mixed selection throws before any
        // file is opened.
        Set<String> types = checkDownLoadData(invoices, ResManager.loadKDString("打印", "InvoiceQueryControl_9", "imc-sim-formplugin"), false);
        // Since mixed selections are refused, a missing 0 means every invoice is paper.
        if (!types.contains("0")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("纸质发票请使用“打印发票”。", "InvoiceQueryControl_10", "imc-sim-formplugin"));
            return;
        }
        for (DynamicObject invoice : invoices) {
            // Always the pdf layout (type 2). A new address is saved at once for each invoice
            // rather than in a batch, and each invoice opens its own browser page.
            String url = queryUrl(invoice, 2);
            if (!url.equals(invoice.getString("pdffileurl"))) {
                invoice.set("pdffileurl", url);
                SaveServiceHelper.save(new DynamicObject[]{invoice});
            }
            plugin.getView().openUrl(getFileUrl(url));
        }
    }

    /** 纸质发票打印（selectPrinter 为 1 时选择打印机） */
    public static void invPrint(AbstractFormPlugin plugin, String selectPrinter) {
        openPrint(plugin, selectPrinter, "invoice");
    }

    /** 纸质发票清单打印，仅带清单的发票 */
    public static void listPrint(AbstractFormPlugin plugin, String selectPrinter) {
        openPrint(plugin, selectPrinter, "list");
    }

    private static void openPrint(AbstractFormPlugin plugin, String selectPrinter, String printType) {
        DynamicObject[] invoices = selected(plugin);
        if (invoices.length == 0) {
            return;
        }
        // Paper printing takes one invoice at a time, so the checks below see exactly one invoice.
        if (invoices.length > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("每次只能打印一张发票。", "InvoiceQueryControl_11", "imc-sim-formplugin"));
            return;
        }
        DynamicObject invoice = invoices[0];
        // With vehicle false, a paper-format digital invoice counts as electronic and is sent to
        // electronic printing.
        Set<String> types = checkDownLoadData(invoices, ResManager.loadKDString("打印", "InvoiceQueryControl_9", "imc-sim-formplugin"), false);
        if (types.contains("0")) {
            plugin.getView().showTipNotification(ResManager.loadKDString("电子发票请使用“电子发票打印”。", "InvoiceQueryControl_12", "imc-sim-formplugin"));
            return;
        }
        // List printing needs inventorymark 1; invoice printing skips this check.
        if ("list".equals(printType) && !"1".equals(invoice.getString("inventorymark"))) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该发票没有销货清单。", "InvoiceQueryControl_13", "imc-sim-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("invoicecode", invoice.getString("invoicecode"));
        params.put("invoiceno", invoice.getString("invoiceno"));
        params.put("invoicetype", invoice.getString("invoicetype"));
        params.put("jqbh", invoice.getString("jqbh"));
        params.put("terminalno", invoice.getString("terminalno"));
        params.put("printtype", printType);
        params.put("selectprinter", selectPrinter);
        // The primary key goes as a one-element JSON array string.
        params.put("keys", JSON.toJSONString(new Object[]{invoice.getPkValue()}));
        // selectPrinter 1 picks the action key sim_labelape_print_select; any other value, null
        // included, picks sim_labelape_print.
        ViewUtil.openDialog(plugin, params, "sim_invoice_print_confirm", "1".equals(selectPrinter) ? "sim_labelape_print_select" : "sim_labelape_print");
    }

    // ---------------- 导出、导入、同步、重推、回调 ----------------

    /** 导出选中发票为 Excel 并下载 */
    public static void export(AbstractFormPlugin plugin) {
        DynamicObject[] invoices = selected(plugin);
        if (invoices.length == 0) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("invoice");
            // Row 0 holds the property names as headers; invoice r goes to row r + 1.
            Row head = sheet.createRow(0);
            for (int c = 0; c < EXPORT_FIELDS.length; c++) {
                head.createCell(c).setCellValue(EXPORT_FIELDS[c]);
            }
            for (int r = 0; r < invoices.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < EXPORT_FIELDS.length; c++) {
                    Object value = invoices[r].get(EXPORT_FIELDS[c]);
                    // Null gives an empty cell and dates are formatted to the second. Every other
                    // value, amounts included, is written through String.valueOf, so every cell
                    // holds text.
                    row.createCell(c).setCellValue(value == null ? "" : value instanceof java.util.Date
                            ? kd.imc.bdm.common.util.DateUtils.format((java.util.Date) value, "yyyy-MM-dd HH:mm:ss") : String.valueOf(value));
                }
            }
            // Written inside the try, so the workbook closes only after its bytes are in out.
            workbook.write(out);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        String name = "invoice_export_" + System.currentTimeMillis() + ".xlsx";
        plugin.getView().openUrl(getFileUrl(FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("simexport") + name, name,
                new ByteArrayInputStream(out.toByteArray()))));
    }

    /** 打开发票导入页面 */
    public static void invoiceImport(AbstractFormPlugin plugin) {
        ViewUtil.openDialog(plugin, new HashMap<>(2), "sim_invoice_import", "invoice_import");
    }

    /** 打开发票同步页面 */
    public static void invoicesync(AbstractFormPlugin plugin) {
        ViewUtil.openDialog(plugin, new HashMap<>(2), "sim_invoice_sync", "sync_invoice_dialog");
    }

    /** 发票状态同步：打开同步渠道选择页面，带上所选发票（销方、购方税号、代码号码、种类、开票日期） */
    public static void invoiceStSync(AbstractFormPlugin plugin, Map<String, Object> paramMap) {
        // paramMap must carry the loaded invoices under invoices; taxNo and orgId are passed on
        // unchanged.
        DynamicObject[] invoices = (DynamicObject[]) paramMap.get("invoices");
        JSONArray array = new JSONArray();
        for (DynamicObject invoice : invoices) {
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
            for (String field : new String[]{"salertaxno", "buyertaxno", "invoicecode", "invoiceno", "invoicetype"}) {
                json.put(field, invoice.getString(field));
            }
            java.util.Date issueTime = invoice.getDate("issuetime");
            // The issue date is sent as yyyy-MM-dd, or as null when it is missing.
            json.put("issuetime", issueTime == null ? null : kd.imc.bdm.common.util.DateUtils.format(issueTime, "yyyy-MM-dd"));
            json.put("id", invoice.getPkValue());
            array.add(json);
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("taxNo", paramMap.get("taxNo"));
        params.put("orgId", paramMap.get("orgId"));
        params.put("invoices", array);
        ViewUtil.openDialog(plugin, params, "sim_invoice_status_sync", "sync_invoice_st_popup");
    }

    /** 重新推送：单张打开重发页面，多张打开批量重发页面 */
    public static void reSend(AbstractFormPlugin plugin) {
        DynamicObject[] invoices = selected(plugin);
        if (invoices.length == 0) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            // One invoice that is not issued stops the whole action with a tip, and no page opens.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票“%s”未开票成功，不能推送。", "InvoiceQueryControl_14",
                        "imc-sim-formplugin"), StringUtils.defaultString(invoice.getString("invoiceno"))));
                return;
            }
        }
        Map<String, Object> params = new HashMap<>(2);
        // A single key is sent as a string to the single resend page; several keys go as a JSON
        // array to the batch page.
        if (invoices.length == 1) {
            params.put("pks", String.valueOf(invoices[0].getPkValue()));
            ViewUtil.openDialog(plugin, params, "sim_invoice_msg_resend", "msg_resend");
        } else {
            JSONArray pks = new JSONArray();
            for (DynamicObject invoice : invoices) {
                pks.add(invoice.getPkValue());
            }
            params.put("pks", pks);
            ViewUtil.openDialog(plugin, params, "sim_invoice_msg_resend_label", "msg_resend_email");
        }
    }

    /** 开票结果重新回调来源系统 */
    public static void callback(AbstractFormPlugin plugin) {
        DynamicObject[] invoices = selected(plugin);
        int count = 0;
        for (DynamicObject invoice : invoices) {
            // Only issued invoices are called back; the rest count as skipped. Example: 5 selected
            // with 3 issued reports 3 called back and 2 skipped.
            if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                IssueInvoiceService.callBackApiOrFI(invoice);
                count++;
            }
        }
        // With no selection, selected has already shown a tip, so no summary appears.
        if (invoices.length > 0) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已回调%1$s张发票，跳过未开票成功的%2$s张。",
                    "InvoiceQueryControl_15", "imc-sim-formplugin"), count, invoices.length - count));
        }
    }

    /**
     * 作废：来自应收的发票先确认冲销应收单，其余打开作废页面（数电纸票用数电作废页面）
     */
    public static void listAbolish(AbstractFormPlugin plugin) {
        DynamicObject[] invoices = selected(plugin);
        if (invoices.length == 0) {
            return;
        }
        JSONArray arPks = new JSONArray();
        Object[] pks = new Object[invoices.length];
        boolean elePaper = false;
        for (int i = 0; i < invoices.length; i++) {
            pks[i] = invoices[i].getPkValue();
            // One paper-format digital invoice is enough to mark the whole selection as elepaper.
            elePaper |= AllEleAuthHelper.isElePaper(invoices[i].getString("iselepaper"));
            if (BotpHelper.isFromAr(invoices[i].getString("systemsource"))) {
                arPks.add(invoices[i].getPkValue());
            }
        }
        if (elePaper) {
            plugin.getPageCache().put("iselepaper", "1");
        }
        // If any invoice comes from receivables, only a confirmation is opened, with the
        // receivable keys cached and the callback id cancelOrRedArInvoice; no abolish page opens
        // on this path.
        if (!arPks.isEmpty()) {
            plugin.getPageCache().put("cancelOrRedArInvoiceBillPks", arPks.toJSONString());
            ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("所选发票已关联应收单，作废将冲销对应的应收单，是否继续？",
                    "InvoiceQueryControl_16", "imc-sim-formplugin"), "cancelOrRedArInvoice");
            return;
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("keys", pks);
        // iselepaper is removed on this path, so it stays cached only while a receivable
        // confirmation is pending; the page choice below uses the local flag.
        plugin.getPageCache().remove("iselepaper");
        ViewUtil.openDialog(plugin, params, elePaper ? "sim_inv_prev_abolish_alle" : "sim_inv_prev_abolish", "msg_inv_abolish");
    }
}
