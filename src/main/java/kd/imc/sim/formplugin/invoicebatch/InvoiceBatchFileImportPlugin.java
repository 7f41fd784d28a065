/*
 * Drives a form that imports invoice drafts in bulk from an uploaded Excel sheet. The upload
 * handler stores the file path in the model, and the import button checks that the batch label is
 * unique before importData parses the first sheet into rows grouped by bill number.
 * checkAndFillData turns Excel descriptions into codes, validates each row and then each bill, and
 * builds one sim_vatinvoice object per bill whose rows all passed; importData then totals amounts
 * and tax and saves them. An InvoiceBatchImportProcessVo carries template name, issue type,
 * operator lookup, failed bill numbers and cached lookup keys through one run. Failures are
 * reported in an error workbook; otherwise the form returns "success" to its parent and closes.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.google.common.collect.ImmutableSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.dto.InvoiceBatchImportProcessVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.utils.ZeroTaxMarkUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class InvoiceBatchFileImportPlugin extends AbstractFormPlugin implements UploadListener, SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(InvoiceBatchFileImportPlugin.class);
    /** 下载模板-蓝票 */
    private static final String BTN_DOWNLOAD_BLUE = "downtempblue";
    /** 下载模板-红票 */
    private static final String BTN_DOWNLOAD_RED = "downtempred";

    /**
     * Download button for the all-electronic template; click() sends every key that starts with
     * "downtemp" to the template download branch, so this key, like the blue and red ones, is
     * handled there by prefix rather than by name.
     */
    private static final String BTN_DOWNLOAD_EINVOICE = "downtempeinvoice";

    /**
     * Key of the image control that receives files; registerListener attaches this plugin as its
     * upload listener, so selecting a file calls upload() rather than click().
     */
    private static final String BTN_UPLOAD = "btn_upload";

    /**
     * Reset button key: click() deletes the stored file and clears filename and filepath, so a new
     * file must be uploaded before importing again.
     */
    private static final String BTN_RESET_FILE = "btn_reset_file";

    /**
     * Import button key; click() derives the issue type from the template name and runs
     * batcheBelongCheck, which only calls importData when the batch label passes.
     */
    private static final String EXCELUP_LOAD = "excelupload";

    /**
     * Folder holding both the downloadable .xlsx templates and the JSON column definitions that
     * ExcelHelper reads to map sheet columns to fields.
     */
    private static final String TEMPLATE_DIR = "excel_templates";

    /**
     * Column definition for the ordinary batch template; getValidJsonName must pick the definition
     * that matches the template getTemplateName picks, or the column-count check in importData
     * rejects the sheet.
     */
    private static final String TEMPLATE_JSON_NAME = "InvoiceBatch.json";

    /**
     * Column definition used when the form was opened with the red issue type, paired with the
     * negative ordinary invoice template.
     */
    private static final String TEMPLATE_RED_JSON_NAME = "InvoiceBatchRed.json";

    /**
     * Column definition used when importKey selects all-electronic import; it wins over the issue
     * type in both getValidJsonName and getTemplateName.
     */
    private static final String TEMPLATE_AllE_JSON_NAME = "AllEInvoiceBatch.json";

    /**
     * Value of the importKey custom parameter that switches the form to the all-electronic
     * template, its attention texts and its error-row counting.
     */
    private static final String IMPORT_ALL_EINVOICE = "import_all_einvoice";

    public static final int GOODSNAME_LENGTH = 92;

    /**
     * Upper limit on the unit text in GBK bytes, where a Chinese character counts two; 22 bytes
     * therefore allow 11 Chinese characters or 22 ASCII characters.
     */
    public static final int UNIT_LENGTH = 22;

    /**
     * GBK byte limit on the specification for rows that are not all-electronic; all-electronic
     * rows are instead limited to 150 characters in checkAndFillData.
     */
    public static final int SPECIFICATION_LENGTH = 40;

    private static final String DETAIL_STATE = "-1";

    /**
     * Accepted texts for the preferential policy content column; TAX_PREMARKCheck rejects any row
     * that enjoys a policy whose content is not exactly one of these strings.
     */
    private static final ImmutableSet<String> POLICY_CONTENTS =
        new ImmutableSet.Builder<String>().add("出口免税和其它免税优惠政策", "不征增值税", "即征即退50%").add("即征即退30%", "按5%简易征收减按1.5%计征", "稀土产品")
            .add("超税负12%即征即退", "不征税", "即征即退70%").add("简易征收", "按3%简易征收", "即征即退100%").add("免税").add("50%先征后退", "先征后退", "按5%简易征收")
            .add("超税负8%即征即退", "100%先征后退", "超税负3%即征即退").build();

    /**
     * Prepares a new form from its show parameters: issuetype is copied into the model, the
     * attention labels and download buttons of the other modes are hidden, the file area is hidden
     * until a file is uploaded, and batchbelong defaults to the current time as yyyyMMddHHmmss, a
     * 14-character value within the 20-character limit that batcheBelongCheck enforces.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The issuetype custom parameter is read with toString(), so the caller must always pass
        // it.
        String issueType = customParams.get("issuetype").toString();
        getModel().setValue("issuetype", issueType);
        String importKey = (String) customParams.get("importKey");
        // All-electronic mode keeps only the all-electronic attention text and download button;
        // otherwise the red issue type keeps the red ones and any other issue type keeps the blue
        // ones.
        if (IMPORT_ALL_EINVOICE.equals(importKey)) {
            getView().setVisible(Boolean.FALSE, "attention", "attention2", BTN_DOWNLOAD_BLUE, "red_attention", BTN_DOWNLOAD_RED);
        } else {
            if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
                getView().setVisible(Boolean.FALSE, "attention", "attention2", "einvoice_attention", BTN_DOWNLOAD_BLUE, BTN_DOWNLOAD_EINVOICE);
            } else {
                getView().setVisible(Boolean.FALSE, "red_attention", "einvoice_attention", BTN_DOWNLOAD_RED, BTN_DOWNLOAD_EINVOICE);
            }
        }
        // 隐藏文件选择区域
        getView().setVisible(Boolean.FALSE, "filepanel");
        // 批次：当前时间，yyyyMMddHHmmss格式
        getModel().setValue("batchbelong", DateUtils.format(new Date(), "yyyyMMddHHmmss"));
    }

    /**
     * Picks the JSON column definition for the current mode by the same precedence as
     * getTemplateName: importKey first, then red issue type, else the ordinary blue definition.
     */
    private String getValidJsonName() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String importKey = (String) customParams.get("importKey");
        if (IMPORT_ALL_EINVOICE.equals(importKey)) {
            return TEMPLATE_AllE_JSON_NAME;
        }
        String issueType = customParams.get("issuetype").toString();
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            return TEMPLATE_RED_JSON_NAME;
        }
        return TEMPLATE_JSON_NAME;
    }

    /**
     * Returns the template file name for the current mode; the returned string is also compared
     * literally elsewhere to decide the issue type and the counting rules, so these names must
     * stay identical in all places.
     */
    private String getTemplateName() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String importKey = (String) customParams.get("importKey");
        if (IMPORT_ALL_EINVOICE.equals(importKey)) {
            return "数电批量开票导入模板.xlsx";
        }
        String issueType = customParams.get("issuetype").toString();
        if (IssueType.RED_INVOICE.getTypeCode().equals(issueType)) {
            return "批量开票导入模板-负数普通发票.xlsx";
        }
        return "批量开票导入模板.xlsx";
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers click handling for the three download buttons, reset and import; the upload
        // control is wired separately below because it reports through UploadListener.
        this.addClickListeners(BTN_DOWNLOAD_BLUE, BTN_DOWNLOAD_RED, BTN_RESET_FILE, EXCELUP_LOAD,BTN_DOWNLOAD_EINVOICE);
        Image label = this.getControl(BTN_UPLOAD);
        label.addUploadListener(this);
    }

    /**
     * Only the first uploaded URL is used; the part after the last '/' is shown as the file name
     * and the full URL is stored in filepath, which importData later reads through the attachment
     * file service.
     */
    @Override
    public void upload(UploadEvent e) {
        Object[] urls = e.getUrls();
        if (urls.length > 0) {
            IFormView view = getView();
            String url = (String) urls[0];
            IDataModel model = getModel();
            // 显示文件区域，隐藏上传区域
            view.setVisible(Boolean.TRUE, "filepanel");
            view.setVisible(Boolean.FALSE, "uploadpanel");
            // 显示文件名
            model.setValue("filename", url.substring(url.lastIndexOf('/') + 1));
            // 存放文件在服务器中的路径
            model.setValue("filepath", url);
        }
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        // Keys are matched ignoring case for reset and import, while the download branch uses
        // startsWith on the exact key, so it catches all three "downtemp" buttons.
        String key = control.getKey();
        if (BTN_RESET_FILE.equalsIgnoreCase(key)) {
            // 删除已上传的文件
            String filepath = (String) getModel().getValue("filepath");
            FileUploadUtils.delete(filepath);
            // 删除对象中保存的文件名
            getModel().setValue("filename", "");
            // 删除对象中保存的路径
            getModel().setValue("filepath", "");
            // 隐藏文件区域，显示上传区域
            getView().setVisible(Boolean.FALSE, "filepanel");
            getView().setVisible(Boolean.TRUE, "uploadpanel");
        } else if (EXCELUP_LOAD.equalsIgnoreCase(key)) {
            // The batch label the user may have edited is checked for emptiness, length and
            // uniqueness before any parsing happens.
            String batchbelong = getModel().getValue("batchbelong").toString();
            String templateName = getTemplateName();
            // Only the negative ordinary template maps to the red issue type; the all-electronic
            // and ordinary templates both import as blue.
            String issuetype = "批量开票导入模板-负数普通发票.xlsx".equalsIgnoreCase(templateName) ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode();
            batcheBelongCheck(batchbelong, issuetype);
        } else if (key.startsWith("downtemp")) {
            // The download choice reads issuetype from the model, then the all-electronic
            // importKey overrides it, mirroring getTemplateName.
            String issuetype = getModel().getValue("issuetype").toString();
            String templateName =
                IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) ? "批量开票导入模板.xlsx" : "批量开票导入模板-负数普通发票.xlsx";
            if (IMPORT_ALL_EINVOICE.equals(getView().getFormShowParameter().getCustomParam("importKey"))) {
                templateName = "数电批量开票导入模板.xlsx";
            }
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, templateName);
        }
    }

    /**
     * 批次重复校验，不允许相同批次导入
     * @param batchbelong
     * @param issuetype
     */
    private void batcheBelongCheck(String batchbelong, String issuetype) {
        // Rejects an empty label or one longer than 20 characters and stops without importing.
        if (batchbelong.equalsIgnoreCase("") || batchbelong.length() > 20) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString("开票批次不能为空且长度不能超过20个字符。", "InvoiceBatchFileImportPlugin_100", "imc-sim-formplugin", new Object[0]),
                    3000);
            return;
        }
        QFilter filter = new QFilter("batchbelong", "=", batchbelong);
        // The uniqueness check queries sim_vatinvoice by batch label alone, with no organisation
        // filter, so a label already used by any saved invoice blocks the import.
        DynamicObject dObject = QueryServiceHelper.queryOne("sim_vatinvoice", "batchbelong", new QFilter[] {filter});
        if (null != dObject) {
            getView()
                .showTipNotification(
                    ResManager.loadKDString("开票批次已存在，请修改本次的开票批次。", "InvoiceBatchFileImportPlugin_101", "imc-sim-formplugin", new Object[0]),
                    3000);
            return;
        }
        importData(batchbelong, issuetype);
    }

    /**
     * Runs one import: opens the uploaded workbook, checks size and template version, parses rows
     * grouped by bill number, validates and builds invoices through checkAndFillData, recalculates
     * totals per invoice, saves, then either shows the error result or returns success to the
     * parent form. Any exception is logged and rethrown as KDBizException with the original
     * message.
     */
    private void importData(String batchbelong, String issuetype) {
        String filepath = (String) getModel().getValue("filepath");
        if (StringUtils.isBlank(filepath)) {
            getView().showErrorNotification(
                ResManager.loadKDString("请上传数据文件后操作", "InvoiceBatchFileImportPlugin_102", "imc-sim-formplugin", new Object[0]));
            return;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The workbook is opened before the suffix is checked, so a file POI cannot read fails
        // here and surfaces through the catch block rather than as the "upload an Excel file"
        // notice.
        InputStream inputStream = service.getInputStream(filepath);
        try (Workbook workbook = WorkbookFactory.create(inputStream);) {
            StringBuilder strMsg = new StringBuilder();
            // Builds the error file name from the stored path: for ".../orders.xlsx" the name
            // becomes "orders" plus the localized "-错误信息" suffix plus ".xlsx".
            String fileName = filepath.substring(filepath.lastIndexOf('/') + 1, filepath.lastIndexOf('.'));
            String suffix = filepath.substring(filepath.lastIndexOf('.'));
            strMsg.append(fileName).append(ResManager.loadKDString("-错误信息", "InvoiceBatchFileImportPlugin_103", "imc-sim-formplugin", new Object[0]))
                .append(suffix);

            if (suffix.equalsIgnoreCase(".xlsx") || suffix.equalsIgnoreCase(".xls")) {
                // getLastRowNum is the zero-based index of the last row, so a sheet whose last row
                // index is above 5000 is refused before any parsing.
                if (workbook.getSheetAt(0).getLastRowNum() > 5000) {
                    getView().showTipNotification(
                        ResManager.loadKDString("excel数据最大不能超过5000行。", "InvoiceBatchFileImportPlugin_104", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                // Row index 1 holds the column titles, and data rows start at index 2, the start
                // row passed to the parser below.
                Row titleRow = workbook.getSheetAt(0).getRow(1);
                // 导入过程信息
                InvoiceBatchImportProcessVo process = getInvoiceBatchImportProcessVo();
                String validJsonName = getValidJsonName();
                List<FileField> fileFields = ExcelHelper.getFileFields(titleRow, ExcelHelper.readTemplate(TEMPLATE_DIR, validJsonName));
                // If the template definition matches fewer columns than the title row holds, the
                // sheet is treated as an outdated template and the import stops.
                if (fileFields.size() < titleRow.getLastCellNum()) {
                    getView().showErrorNotification(ResManager.loadKDString("当前模板不是最新模板，请下载最新模板后再做导入。",
                        "InvoiceBatchFileImportPlugin_105", "imc-sim-formplugin", new Object[0]));
                    return;
                }

                // Indexes the columns by field code for error marking; if two columns share a code
                // the first one is kept.
                Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (s, a) -> s));

                // 错误信息
                Map<String, String> errMap = new HashMap<>();
                // 待导入的发票信息，按单据编号分组
                Map<String, LinkedList<Map<String, Object>>> mapList = InvoiceBatchFileImportUtil.doParse(workbook, fileFields, 2, errMap, "bill");

                // 错误行对应的单据编号
                HashSet<String> errorRowSet = getErrorRowSet(workbook, errMap, process);
                // Counts all parsed rows across bills; the parser has already left rows it
                // rejected in errMap.
                int baseSuccessSize = 0;
                for (Map.Entry<String, LinkedList<Map<String, Object>>> entry : mapList.entrySet()) {
                    baseSuccessSize += entry.getValue().size();
                }
                // Total used only for all-electronic counting: distinct bill numbers with a row
                // error plus all parsed rows.
                int totalRow = errorRowSet.size() + baseSuccessSize;
                // Must be set before checkAndFillData, which fails every row whose bill number is
                // in this set.
                process.setErrorBillNoMap(errorRowSet);
                List<DynamicObject> objs = new ArrayList<>();
                if (mapList.size() > 0) {
                    // Returns one unsaved sim_vatinvoice per bill whose rows all passed; bills
                    // with any failure produce nothing and leave their messages in errMap.
                    objs = checkAndFillData(workbook, mapList, fieldMap, errMap, batchbelong, process);

                    RequestContext context = RequestContext.get();
                    for (DynamicObject dObject : objs) {
                        DynamicObjectCollection batchItems = dObject.getDynamicObjectCollection("items");
                        if (!batchItems.isEmpty()) {
                            // Totals are rebuilt from the item lines so that header amounts agree
                            // with the line amounts that checkAndFillData already converted.
                            BigDecimal totalTax = BigDecimal.ZERO;
                            BigDecimal totalPrice = BigDecimal.ZERO;
                            Boolean taxFlag = Boolean.TRUE; // 默认含税
                            BigDecimal deduction = dObject.getBigDecimal("deduction");
                            String hsbz = dObject.getString("hsbz"); // 含税标志
                            BigDecimal taxRate = null;
                            for (DynamicObject dDetail : batchItems) {
                                // The header hsbz came from the first row; taxFlag turns false
                                // only when it is "0", so the later write-back stores "0" in that
                                // case and "1" for every other value.
                                if (hsbz.equals("0")) { // 0不含税 1含税
                                    taxFlag = Boolean.FALSE;
                                }
                                String taxRateStr = dDetail.getString("taxrate");
                                // 税率不为空才处理 避免空指针
                                if (StringUtils.isNotBlank(taxRateStr)) {
                                    // Keeps the tax rate of the last line with a non-blank rate;
                                    // it is used only for the deduction recalculation below.
                                    taxRate = new BigDecimal(taxRateStr);
                                }
                                BigDecimal detailTax = dDetail.getBigDecimal("tax");
                                // Tax-inclusive lines keep taxamount as the reference: taxamount
                                // 113.00 with tax 13.00 gives amount 100.00, which is added to
                                // totalPrice.
                                if ("1".equals(hsbz)) {
                                    // 以含税为准,含税金额-税额=不含税金额
                                    BigDecimal hsAmount = dDetail.getBigDecimal("taxamount");
                                    BigDecimal bhsAmount = hsAmount.subtract(detailTax);
                                    dDetail.set("amount", bhsAmount);
                                    totalPrice = totalPrice.add(bhsAmount);
                                } else if ("0".equals(hsbz)) {
                                    // 以不含税为准,不含税金额+税额=含税金额
                                    BigDecimal bhsAmount = dDetail.getBigDecimal("amount");
                                    BigDecimal hsAmount = bhsAmount.add(detailTax);
                                    dDetail.set("taxamount", hsAmount);
                                    totalPrice = totalPrice.add(bhsAmount);
                                }

                                // totalTax is the plain sum of line taxes; handlerZeroTaxMark then
                                // adjusts each line's zero-rate marking after its amounts are
                                // final.
                                totalTax = totalTax.add(detailTax);
                                dDetail.set("tax", detailTax);
                                // 处理零税率标识
                                ZeroTaxMarkUtil.handlerZeroTaxMark(dDetail);

                            }
                            //导入后需要变成数据待开票（无）
                            dObject.set("issuestatus", IssueStatusEnum.none.getCode());
                            // The grand total is taken before any deduction recalculation, so
                            // totalamount stays the sum of line amounts and line taxes even when
                            // totaltax is replaced.
                            BigDecimal totalAmountAndTax = totalTax.add(totalPrice);
                            // A non-zero deduction is only set for red bills against a
                            // deduction-type blue invoice in dealOriginalByRed; then the header
                            // tax is recalculated by TaxCalcUtil from the inclusive total when
                            // hsbz is "1", otherwise from the exclusive total, with the deduction
                            // and the last line rate.
                            if (deduction.compareTo(BigDecimal.ZERO) != 0) {
                                totalTax = TaxCalcUtil.calTax("1".equals(hsbz) ? totalAmountAndTax : totalPrice, deduction,
                                    taxRate, Boolean.valueOf("1".equals(hsbz)), Boolean.FALSE, 2);
                            }
                            dObject.set("buyertype", "1");
                            dObject.set("invoiceamount", totalPrice);
                            dObject.set("totaltax", totalTax);
                            dObject.set("totalamount", totalAmountAndTax);
                            // The current user id from the request context is stored as the
                            // invoicing operator, so it must parse as a long.
                            dObject.set("invoicingoperator", Long.parseLong(context.getUserId()));
                            if (taxFlag == false) {
                                dObject.set("hsbz", "0");
                            } else {
                                dObject.set("hsbz", "1");
                            }
                        }
                    }
                    // All bills are saved in one call; saving happens only when at least one bill
                    // group was parsed.
                    saveInvoiceBatchInfo(objs);
                }
                // Success is counted in item lines, not bills, so it can be compared with row
                // counts.
                int successNum = 0;
                if (!objs.isEmpty()) {
                    for (DynamicObject numObject : objs) {
                        DynamicObjectCollection numCollection = numObject.getDynamicObjectCollection("items");
                        successNum += numCollection.size();
                    }
                }
                int failRowNum = 0;
                // All-electronic imports count failures as totalRow minus saved lines; for example
                // 2 failed bills plus 8 parsed rows with 6 saved lines gives 4.
                if ("数电批量开票导入模板.xlsx".equals(process.getTemplateName())) {
                    failRowNum = totalRow - successNum;
                } else {
                    // Other templates count data rows from the sheet: with data from index 2, a
                    // last row index of 11 means 10 rows, and 7 saved lines leaves 3 failures.
                    failRowNum = workbook.getSheetAt(0).getLastRowNum() - 1 - successNum;
                }
                // 导入结果
                if (failRowNum > 0) {
                    // The result view receives the workbook and errMap so failed rows can be shown
                    // with their messages in a file named from strMsg.
                    InvoiceBatchFileImportUtil.showBatchFileImportResult(workbook, strMsg.toString(), getView(), successNum, failRowNum, errMap);
                } else {
                    // 导入成功，返回父页面
                    getView().returnDataToParent("success");
                    // Closing only after returnDataToParent lets the parent form react to the
                    // "success" value.
                    getView().close();
                }
            } else {
                getView().showErrorNotification(
                    ResManager.loadKDString("请上传导入数据模板的“Excel文件”。", "InvoiceBatchFileImportPlugin_106", "imc-sim-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            // Every failure in the try block, including those from validation helpers, is logged
            // and rethrown as a KDBizException carrying the original message.
            LOGGER.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 数电批量导入，将错误的Excel行数对应的单据编号加入错误Set，处理单据级成功失败
     * @param workbook
     * @param errMap
     * @return
     */
    private HashSet<String> getErrorRowSet(Workbook workbook, Map<String, String> errMap, InvoiceBatchImportProcessVo process) {
        // Only the all-electronic template makes errors bill-level; for other templates an empty
        // set is returned, so the bill check in checkAndFillData never matches.
        HashSet<String> errorBillNoSet = new HashSet<>();
        if (!"数电批量开票导入模板.xlsx".equals(process.getTemplateName())){
            return errorBillNoSet;
        }
        try {
            HashSet<Integer> errRowSet = new HashSet<>();
            // Each errMap key is read as a row label; keys from which no number can be taken are
            // skipped.
            for (Map.Entry<String, String> entry : errMap.entrySet()) {
                String key = entry.getKey();
                boolean isNormal = false;
                StringBuilder rowNumStr = new StringBuilder();
                // 从“第n行”中取出行号，去掉前导0
                for (int i = 0; i < key.length(); i++) {
                    // The '第' marker is skipped, reading stops at '行', and zeros before the first
                    // other character are dropped: "第012行" yields "12", while a later zero is
                    // kept, as in "第102行" giving "102".
                    char c = key.charAt(i);
                    if ('第' == c) {
                        continue;
                    }
                    if ('行' == c) {
                        break;
                    }
                    if (c != '0') {
                        isNormal = true;
                    }
                    if (isNormal) {
                        rowNumStr = rowNumStr.append(c);
                    }
                }
                try {
                    // A key with no digits, such as "第0行" that leaves an empty string, throws on
                    // parsing and is ignored.
                    int rowIntValue = Integer.parseInt(rowNumStr.toString());
                    // The number is treated as one-based and turned into the zero-based index that
                    // sheet.getRow expects: 12 becomes 11.
                    errRowSet.add(rowIntValue - 1);
                } catch (Exception e) {
                    // 无法解析行号的错误信息忽略
                    continue;
                }
            }
            Sheet sheet = workbook.getSheetAt(0);
            Integer first = 0;
            // Rows missing from the sheet are skipped; for the rest, column 0 is read as the bill
            // number and added to the failed set.
            for (Integer errorIndex : errRowSet) {
                Row row = sheet.getRow(errorIndex);
                if (row != null) {
                    Cell billnumber = row.getCell(first);
                    String billnumberNo = ExcelHelper.getStringValueFromCell(billnumber);
                    //错误单据集
                    errorBillNoSet.add(billnumberNo);
                }
            }
        } catch (Exception e) {
            // A failure while scanning is logged and whatever was collected so far is returned, so
            // the import continues.
            LOGGER.error(e.getMessage(), e);
        }
        return errorBillNoSet;

    }

    /**
     * Builds the per-run context from the current template name; the issue type is set to red only
     * for the negative ordinary template, matching the derivation in click().
     */
    private InvoiceBatchImportProcessVo getInvoiceBatchImportProcessVo() {
        String templateName = getTemplateName();
        InvoiceBatchImportProcessVo process = new InvoiceBatchImportProcessVo();
        // 当前导入的模板
        process.setTemplateName(templateName);
        // 预先查询（经办人）信息
        if ("数电批量开票导入模板.xlsx".equals(templateName)) {
            // Operators are loaded only for the all-electronic template, keyed by their number, so
            // checkOperator can resolve the operator column to an id without a query per row.
            QFilter baseDataFilter = ImcBaseDataHelper.getOperatorFilter(RequestContext.get().getOrgId());
            DynamicObject[] operators =
                BusinessDataServiceHelper.load("bdm_operator_info", "id,number", baseDataFilter.toArray());
            HashMap<String, DynamicObject> opertorMap = new HashMap<>();
            for (DynamicObject operator : operators) {
                opertorMap.put(operator.getString("number"), operator);
            }
            process.setOperatorMap(opertorMap);
        }
        // 当前的开票类型
        String issueType =
            ("批量开票导入模板-负数普通发票.xlsx".equalsIgnoreCase(templateName)) ? IssueType.RED_INVOICE.getTypeCode() : IssueType.BLUE_INVOICE.getTypeCode();
        process.setIssueType(issueType);
        return process;
    }

    /**
     * Saves the built invoices in one batch through SaveServiceHelper.
     */
    private void saveInvoiceBatchInfo(List<DynamicObject> dynamicObjectList) {
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }

    /**
     * 校验并填充数据
     * 
     * @param workbook
     * @param mapList
     * @param fieldMap
     * @param errMap
     * @return
     */
    private List<DynamicObject> checkAndFillData(Workbook workbook, Map<String, LinkedList<Map<String, Object>>> mapList,
        Map<String, FileField> fieldMap, Map<String, String> errMap, String batchbelong, InvoiceBatchImportProcessVo process) {
        // The seller information of the current organisation supplies the seller tax number, name
        // and org id used for lookups, length rules and header fields of every bill.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg();
        String issuetype = process.getIssueType();
        List<DynamicObject> dynamicObjectList = new ArrayList<>(mapList.size());
        // 当前组织必须是卷烟厂开卷烟票(明细只能有卷烟明细,不能有卷烟和非卷烟)
        boolean isTobacco = TaxUtils.isTobaccoEnterprise(Long.valueOf(RequestContext.get().getOrgId()));
        // Goods data is loaded once per import, keyed by goods code; checkBillNumber uses it first
        // and falls back to database lookups only on a miss.
        Map<String, Map<String, String>> TAX_NUMBER_MAP = InvoiceBatchFileImportUtil.queryTaxNumber();
        Date today = new Date();
        Boolean msgSendFlag = MsgSendAuthHelper.msgSendAuthByCurrentOrgId();
        // The field-too-long setting decides how overlong goods names and units are handled: the
        // split value truncates, the hint value rejects the row, and with neither the value is
        // left as is.
        DynamicObject issueInvSeting = IssueInvSettingHelper.getIssueInvSetting(RequestContext.get().getOrgId());
        boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSeting.getString("fieldtolong"));
        boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSeting.getString("fieldtolong"));
        // Status written to issuebillstatus of every bill built in this run.
        String invoiceWaitStatus =
            BillHelper.getBillStatusByTableName("sim_invoice_wait", "1", RequestContext.get().getOrgId());
        // Each entry is one bill number with its rows in sheet order; the first row supplies the
        // header fields of the invoice.
        for (Map.Entry<String, LinkedList<Map<String, Object>>> linkeMaps : mapList.entrySet()) {
            QFilter billFilter = new QFilter("billno", "=", linkeMaps.getKey());
            QFilter orgFilter = new QFilter("orgid", "=", RequestContext.get().getOrgId());
            // Checked once per bill; when the bill number already exists for the organisation,
            // every row of the bill gets the "already exists" error.
            boolean exists = QueryServiceHelper.exists("sim_vatinvoice", billFilter.and(orgFilter).toArray());
            LinkedList<Map<String, Object>> linkedMap = linkeMaps.getValue();
            int seq = 0;
            // addFlag carries the current row's result through the chained checks; it is reset by
            // checkOperator at each row, so a failure in an earlier row is kept in switchFlag
            // instead.
            Boolean addFlag = Boolean.TRUE;
            // 校验明细汇总金额
            BigDecimal addMoney = new BigDecimal("-1");
            // taxMoney sums the tax stated on the sheet and countAmout the tax computed from
            // amounts, both only while the bill has no failed row; their difference is checked
            // after the loop.
            BigDecimal taxMoney = BigDecimal.ZERO;
            BigDecimal countAmout = BigDecimal.ZERO;
            // Read before dealExcelChoose rewrites hsbz, so taxKinds holds the raw sheet text such
            // as "不含税", which taxNumberCountAndCheck compares against.
            String taxKinds = linkedMap.getFirst().get("hsbz").toString();
            // 记录最后一个税率
            String lastTaxRate = linkedMap.getFirst().get("taxrate").toString();

            // 明细是否为卷烟
            HashSet<String> isTobaccoSet = new HashSet<>(2);
            // 明细是否含卷烟货物
            Boolean tobaccoFlag = Boolean.FALSE;
            // Latches to false once any row of the bill fails, so the bill is built only when
            // addFlag and switchFlag are both still true after the loop.
            Boolean switchFlag = Boolean.TRUE;

            int farmTaxRateCodeNum = 0;
            int totalTaxRateCodeNum = 0;
            // 数据合规性校验
            for (Map<String, Object> map : linkedMap) {
                // 导入的开票类型（蓝票/红票）
                map.put("issuetype", issuetype);
                // setSpecialType must run before dealExcelChoose because it tests the raw invoice
                // type text, which dealExcelChoose then replaces with a code that all later checks
                // compare.
                setSpecialType(map);
                dealExcelChoose(map);
                // The parser stores each row's sheet index; the matching POI row is used to mark
                // errors at the right cell.
                Integer rowIndex = Integer.parseInt(map.get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                String invoiceType = (String)map.get("invoicetype");
                // When electronic-paper is enabled for the seller tax number and this invoice
                // type, the row is flagged with iselepaper "1" and treated as all-electronic for
                // length and precision rules.
                if ( AllEleAuthHelper.elePaperSetValue(saleInfo.getSaleTaxNo(), invoiceType)) {
                    map.put("iselepaper", "1");
                }
                //数电一致性
                boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(map.get("iselepaper")) ;
                // 备注长度校验
                String remark = (String)map.get("remark");
                // isCutRemark decides whether an overlong remark is truncated or the row is
                // rejected.
                boolean isCutRemark = InvoiceUtils.isCutRemark(saleInfo.getOrgId());
                // After dealExcelChoose, "1" means an individual buyer; special invoices, paper or
                // all-electronic, cannot be issued to one.
                String buyerProperty = map.get("buyerproperty") + "";
                // 发票类型是专票或 数电专票 且购方企业类型是 "个人"
                if ((InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType))
                    && "1".equals(buyerProperty)) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY_CHECK.getMsg(), "buyerproperty");
                }

                if (isAllEle) {
                    // All-electronic remarks are limited to 450 characters; String.valueOf makes a
                    // missing remark the text "null", which never exceeds the limit.
                    if (String.valueOf(remark).length() > 450) {
                        if (isCutRemark) {
                            map.put("remark", InvoiceUtils.cutRemarkChar(remark, 450));
                        } else {
                            addFlag = Boolean.FALSE;
                            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                                    ResManager.loadKDString("备注长度超过450字符。", "InvoiceBatchFileImportPlugin_196", "imc-sim-formplugin", new Object[0]), "remark");
                        }
                    }
                } else {
                    // Other invoices limit the remark to 230 GBK bytes: 120 Chinese characters are
                    // 240 bytes and exceed it, 115 fit.
                    if (GBKUtils.getGBKLength(remark) > 230 ) {
                        if (isCutRemark) {
                            map.put("remark", GBKUtils.cutGBKString(remark,230));
                        } else {
                            addFlag = Boolean.FALSE;
                            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                                ResManager.loadKDString("备注长度超过230字节,一个汉字占两个字节。", "InvoiceBatchFileImportPlugin_197", "imc-sim-formplugin",
                                    new Object[0]),
                                "remark");
                        }
                    }
                }

                // 根据税收分类编码或项目名称查找商品信息
                Map<String, String> goodsInfo = checkBillNumber(map, TAX_NUMBER_MAP);
                // Copies a failure from the remark and buyer checks into switchFlag before addFlag
                // is overwritten by the operator check.
                if (!addFlag) {
                    switchFlag = false;
                }
                // 经办人校验
                addFlag = checkOperator(map, process, row, rowIndex, errMap, fieldMap);
                // Marks every row of an existing bill number on the billno cell.
                if (exists) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("该组织下此单据编号已存在。", "InvoiceBatchFileImportPlugin_107", "imc-sim-formplugin", new Object[0]),
                        "billno");
                    addFlag = Boolean.FALSE;
                }
                // 全电导入才会有此输出
                if (process.getErrorBillNoMap().contains(map.get("billno"))) {
                    // 单据级错误
                    addFlag = Boolean.FALSE;
                }

                Object taxRate = map.get("taxrate");
                // Runs the special invoice and all-electronic rules and fills a blank special type
                // with "00" before the farm product check reads it.
                addFlag = checkAllEInvoice(fieldMap, errMap, addFlag, map, rowIndex, row, taxRate, invoiceType);
                // Goods not found: the row is marked and the remaining checks, including tax
                // counting, are skipped; addFlag stays false, so the next row's latch or the final
                // check keeps the bill from being built.
                if ("-1".equals(goodsInfo.get("success"))) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("“项目名称”不正确，未找到匹配项。", "InvoiceBatchFileImportPlugin_108", "imc-sim-formplugin",
                            new Object[] {}),
                        "goodsname");
                    addFlag = Boolean.FALSE;
                    continue;
                }
                // A goods code typed on the sheet must equal the code resolved from the goods
                // data; a blank sheet code is filled from the lookup.
                if (StringUtils.isNotBlank(map.get("goodscode"))) {
                    if (goodsInfo.get("goodscode").equals(map.get("goodscode"))) {
                        map.put("goodscode", goodsInfo.get("goodscode"));
                    } else {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("“项目名称”和“税收合并编码”不匹配。", "InvoiceBatchFileImportPlugin_109", "imc-sim-formplugin",
                                new Object[0]),
                            "goodscode");
                        addFlag = Boolean.FALSE;
                    }
                } else {
                    map.put("goodscode", goodsInfo.get("goodscode"));
                }

                // The resolved code's short name is wrapped in asterisks and put in front of the
                // goods name, so "Apple" with short name "水果" becomes "*水果*Apple"; without a short
                // name the row fails.
                DynamicObject goodsSimple = TaxClassCodeCheckHelper.geTaxCode(goodsInfo.get("goodscode"));
                if (goodsSimple != null) {
                    String simpleName = '*' + goodsSimple.getString("simplename") + '*';
                    map.put("simplegoodsname", simpleName);
                    map.put("goodsname", simpleName + map.get("goodsname"));
                } else {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("未找到“税收分类编码”对应的商品简码。", "InvoiceBatchFileImportPlugin_110", "imc-sim-formplugin",
                            new Object[0]),
                        "goodscode");
                    addFlag = Boolean.FALSE;
                }

                // 校验商品名称是否超出模板限制
                String goodsName = (String)map.get("goodsname");
                // The 100-character limit is checked after the prefix is added, so the "*short
                // name*" part counts toward it.
                if (StringUtils.isBlank(goodsName)) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("商品名称不能为空", "InvoiceBatchFileImportPlugin_111", "imc-sim-formplugin", new Object[0]),
                        "goodsname");
                } else if (goodsName.length() > 100 && isSplit) {
                    map.put("goodsname", StringUtils.substring(goodsName, 0,100));
                } else if (goodsName.length() > 100 && isHint) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg(), "goodsname");
                }
                String unit = (String)map.get("unit");
                if (StringUtils.isNotBlank(unit)) {
                    // Units above UNIT_LENGTH GBK bytes are truncated under the split setting and
                    // rejected under the hint setting.
                    if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isSplit) {
                        // 校验单位长度
                        map.put("unit", GBKUtils.cutGBKString(unit, UNIT_LENGTH));
                    } else if (GBKUtils.getGBKLength(unit) > UNIT_LENGTH && isHint) {
                        addFlag = Boolean.FALSE;
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(),
                            "unit");
                    }
                }
                String specification = (String)map.get("specification");
                // Specification limits differ by mode: 150 characters for all-electronic rows,
                // SPECIFICATION_LENGTH GBK bytes otherwise, truncated when cutting is enabled for
                // the organisation and rejected when not.
                boolean iscutspecification = InvoiceUtils.isCutSpecification(saleInfo.getOrgId());
                if (StringUtils.isNotBlank(specification)) {
                    if (isAllEle) {
                        if (specification.length() > 150) {
                            if (iscutspecification) {
                                map.put("specification", InvoiceUtils.cutSpecificationChar(specification, 150));
                            } else {
                                addFlag = Boolean.FALSE;
                                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                                        ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getMsg(), "specification");
                            }
                        }
                    } else {
                        // 校验规格型号长度
                        if (GBKUtils.getGBKLength(specification) > SPECIFICATION_LENGTH) {
                            if (iscutspecification) {
                                map.put("specification", GBKUtils.cutGBKString(specification, SPECIFICATION_LENGTH));
                            } else {
                                addFlag = Boolean.FALSE;
                                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                                        ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), "specification");
                            }

                        }
                    }
                }

                // 校验明细是否是卷烟
                boolean isTobaccoDetail = TaxUtils.isTobaccoGoods(map.get("goodscode").toString());
                // Stores "true" or "false" per row, discount rows included, so the set grows to
                // two entries as soon as the bill mixes tobacco and non-tobacco goods.
                isTobaccoSet.add(Boolean.toString(isTobaccoDetail));
                // 折扣行
                if (map.get("rowtype").toString().equals("1")) {
                    // Discount rows take their negative amount from parseDiscountRow and skip the
                    // buyer, policy, price and base field checks that ordinary rows run.
                    Map<String, Object> parseMap = parseDiscountRow(map, addMoney);
                    map = (Map<String, Object>)parseMap.get("result");
                    addMoney = new BigDecimal(parseMap.get("addMoney").toString());
                } else {
                    if (isTobaccoDetail) {
                        tobaccoFlag = Boolean.TRUE;
                        // Tobacco goods are allowed only for a tobacco enterprise, which sets the
                        // special type to "11"; a row marked "2" for tobacco goods must also carry
                        // a unit.
                        if (isTobacco) {
                            map.put("specialtype", "11");
                            if (map.get("rowtype").toString().equals("2")
                                && StringUtils.isBlank(map.get("unit"))) {
                                // 卷烟商品的被折扣行的单位必填
                                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                                    ResManager.loadKDString("卷烟商品的被折扣行的“单位”不允许为空。", "InvoiceBatchFileImportPlugin_112", "imc-sim-formplugin",
                                        new Object[0]),
                                    "unit");
                                addFlag = Boolean.FALSE;
                            }
                        } else {
                            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                                ResManager.loadKDString("非卷烟企业，不允许导入卷烟明细发票。", "InvoiceBatchFileImportPlugin_113", "imc-sim-formplugin",
                                    new Object[0]),
                                "saleraddr");
                            addFlag = Boolean.FALSE;
                        }
                    }
                    // 校验购方名称
                    boolean isCompany = "0".equals(map.get("buyerproperty"));
                    // Only enterprise buyers (code "0") are completed from the customer records.
                    if (isCompany) {
                        // 获取客商信息，补全购方信息
                        checkBuyerName(map);
                    }
                    // 校验优惠政策
                    addFlag = TAX_PREMARKCheck(map, row, errMap, addFlag, rowIndex, fieldMap);
                    // 校验数量，单价，金额
                    Map<String, Object> priceMap = priceAndQuantityCheck(map, row, errMap, addFlag, rowIndex, fieldMap, addMoney);
                    // priceAndQuantityCheck returns both the row result and the running bill
                    // amount, which starts at -1 and is reset to 0 on the first priced row.
                    addFlag = (Boolean)priceMap.get("addFlag");
                    addMoney = new BigDecimal(priceMap.get("addMoney").toString());
                    // 基础信息校验
                    addFlag = baseFieldCheck(map, row, errMap, addFlag, rowIndex, fieldMap, msgSendFlag);
                    lastTaxRate = StringUtils.isBlank(lastTaxRate) ? map.get("taxrate").toString()
                            : !StringUtils.equals(lastTaxRate, map.get("taxrate").toString())
                                    ? map.get("taxrate").toString()
                                    : lastTaxRate;

                }
                // 卷烟明细与非卷烟明细不能混开
                if (isTobaccoSet.size() > 1) {
                    // Once the set holds both values, this row and every later row of the bill get
                    // the mixing error.
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                        .loadKDString("卷烟企业开卷烟票，明细只能有卷烟明细，不能有卷烟和非卷烟。", "InvoiceBatchFileImportPlugin_114", "imc-sim-formplugin", new Object[0]),
                        "goodsname");
                    addFlag = Boolean.FALSE;
                }
                // 校验自产农产品销售发票
                addFlag = checkFarmSaleItems(map, row, errMap, addFlag, rowIndex, fieldMap);
                // The organisation id is written into each row map so it reaches both the header
                // and the item objects.
                map.put("orgid", RequestContext.get().getOrgId());
                // Computes the row tax from quantity, rate, price and amount; a sheet tax that
                // differs by more than 0.06 fails the row.
                Map<String, Object> taxMap = taxNumberCountAndCheck(map, row, errMap, addFlag, rowIndex, fieldMap, taxKinds);
                map = (Map<String, Object>)taxMap.get("result");
                addFlag = (Boolean)taxMap.get("addFlag");
                // Latches a failure from any check since the operator check, so a later row that
                // passes cannot make the bill valid again.
                if (!addFlag) {
                    switchFlag = false;
                }
                // Every row whose tax check passed returns countAmout, the computed tax, which adds
                // to countAmout while the row's tax adds to taxMoney. They stop adding once any row
                // of the bill has failed.
                if (addFlag && switchFlag && StringUtils.isNotBlank(taxMap.get("countAmout"))) {
                    taxMoney = taxMoney.add(new BigDecimal(map.get("tax").toString()));
                    countAmout = countAmout.add(new BigDecimal(taxMap.get("countAmout").toString()));
                }
            }

            // Runs after validation: rows get seq 0, 1, 2 in order, and the row before each
            // discount row is marked "2" as the discounted row, overriding the value the checks
            // saw.
            for (int i = 0; i < linkedMap.size(); i++) {
                Map<String, Object> map = linkedMap.get(i);
                map.put("seq", seq++);
                // 折扣行的上一行标记为被折扣行
                if ("1".equals(map.get("rowtype"))) {
                    Map<String, Object> lastRow = linkedMap.get(i - 1);
                    lastRow.put("rowtype", "2");
                }
            }
            // Bill-level checks report on the first row: a blue bill whose amounts sum to exactly
            // 0 and a red bill whose sum is 0 or more are rejected.
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) && addMoney.compareTo(BigDecimal.ZERO) == 0) {
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("该单据编号的明细汇总金额为0，不做导入。", "InvoiceBatchFileImportPlugin_115", "imc-sim-formplugin", new Object[0]),
                    "amount");
                addFlag = Boolean.FALSE;
            } else if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype) && addMoney.compareTo(BigDecimal.ZERO) >= 0) {
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("该负数单据明细汇总金额为大于等于0，不做导入。", "InvoiceBatchFileImportPlugin_116",
                        "imc-sim-formplugin", new Object[0]),
                    "amount");
                addFlag = Boolean.FALSE;
            }

            // 税额汇总误差校验
            if (taxMoney.subtract(countAmout).abs().compareTo(InvoiceConstant.DIFF_127) > 0) {
                // Compares the stated tax sum with the computed tax sum and fails the bill when
                // the difference exceeds the InvoiceConstant.DIFF_127 tolerance.
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("该单据编号的“税额”汇总误差大于1.27。", "InvoiceBatchFileImportPlugin_117", "imc-sim-formplugin",
                        new Object[0]),
                    "tax");
                addFlag = Boolean.FALSE;
            }
            Boolean redFlag = null;
            try {
                // For red bills this validates the original blue invoice and writes taxedtype,
                // deduction and original invoice fields into the first row, which becomes the
                // header; any MsgException becomes a bill-level error on the first row.
                redFlag = dealOriginalByRed(issuetype, linkedMap.get(0), addMoney, taxMoney, saleInfo.getSaleTaxNo());
            } catch (MsgException e) {
                // 红字校验为单据级校验，错误记录在首行
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getErrorMsg(), "billno");
                addFlag = Boolean.FALSE;
            }
            if (null != redFlag && !redFlag) {
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("该单据总金额大于对应蓝票可红冲金额。", "InvoiceBatchFileImportPlugin_118", "imc-sim-formplugin", new Object[0]),
                    "billno");
                addFlag = Boolean.FALSE;
            }

            // 一个单据编号对应的明细超过8行时的处理
            if (linkedMap.size() > 8) {
                // Bills with more than 8 lines: tobacco and red bills are rejected, while blue
                // bills get inventorymark 1 so the invoice is issued with a detail list; 8 lines
                // or fewer get 0.
                int rowIndex = Integer.parseInt(linkedMap.getFirst().get("rowIndex").toString());
                Row row = workbook.getSheetAt(0).getRow(rowIndex);
                if (tobaccoFlag) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("卷烟单据明细不能超过8行。", "InvoiceBatchFileImportPlugin_119", "imc-sim-formplugin", new Object[0]),
                        "billno");
                    addFlag = Boolean.FALSE;
                } else if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
                    linkedMap.getFirst().put("inventorymark", 0);
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("负数单据明细不能超过8行。", "InvoiceBatchFileImportPlugin_120", "imc-sim-formplugin", new Object[0]),
                        "billno");
                    addFlag = Boolean.FALSE;
                } else {
                    // 蓝票明细超过8行时开具清单
                    linkedMap.getFirst().put("inventorymark", 1);
                }
            } else {
                linkedMap.getFirst().put("inventorymark", 0);
            }
            // Only bills whose every row passed and whose bill-level checks passed are built;
            // nothing is saved here.
            if (addFlag && switchFlag) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                // Header fields come from the first row map, including values that
                // dealOriginalByRed and checkAllEInvoice wrote into it.
                DynamicObjectUtil.map2DynamicObject(linkedMap.get(0), dynamicObject);
                DynamicObjectCollection dc = dynamicObject.getDynamicObjectCollection("items");
                // 后续判断税额用
                String hsbz = dynamicObject.getString("hsbz");
                String invoiceType = dynamicObject.getString("invoicetype");
                String isElePaper = dynamicObject.getString("iselepaper");
                //数电一致性
                boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
                // Converts each line by the header's hsbz before it becomes an item, so every item
                // has both an inclusive and an exclusive amount.
                for (Map<String, Object> map : linkedMap) {
                    // 按含税标志换算金额与单价
                    BigDecimal amount = new BigDecimal(map.get("amount").toString());
                    BigDecimal tax = new BigDecimal(map.get("tax").toString());
                    // On inclusive bills the sheet amount is the inclusive one: amount 113 with
                    // tax 13 gives taxamount 113 and amount 100; a non-zero unit price is also
                    // taken as inclusive and the exclusive price is derived from it.
                    if ("1".equals(hsbz)) {
                        map.put("taxamount", amount);
                        BigDecimal bhsAmount = amount.subtract(tax);
                        map.put("amount", bhsAmount);
                        if (map.get("unitprice") instanceof BigDecimal
                            && (!MathUtils.isZero((BigDecimal)map.get("unitprice")))) {
                            BigDecimal unitPrice = (BigDecimal)map.get("unitprice");
                            BigDecimal num = new BigDecimal(map.get("num").toString());
                            BigDecimal taxRate = new BigDecimal(map.get("taxrate").toString());
                            BigDecimal bhsdj = PriceHelper.getUnitPriceByHS(taxRate, num, bhsAmount, unitPrice, isAllEle);
                            map.put("taxunitprice", PriceHelper.getValue(unitPrice, "单价",isAllEle));
                            map.put("unitprice", bhsdj);
                        }
                    } else {
                        // On exclusive bills the sheet amount stays and taxamount is amount plus
                        // tax; a non-zero unit price is taken as exclusive and the inclusive price
                        // is derived.
                        BigDecimal hsAmount = amount.add(tax);
                        map.put("taxamount", hsAmount);
                        if (map.get("unitprice") instanceof BigDecimal
                            && (!MathUtils.isZero((BigDecimal)map.get("unitprice")))) {
                            BigDecimal unitPrice = (BigDecimal)map.get("unitprice");
                            BigDecimal num = new BigDecimal(map.get("num").toString());
                            BigDecimal taxRate = new BigDecimal(map.get("taxrate").toString());
                            BigDecimal hsdj = PriceHelper.getTaxUnitPriceByBHS(taxRate, num, hsAmount, unitPrice, isAllEle);
                            map.put("taxunitprice", hsdj);
                            map.put("unitprice", PriceHelper.getValue(unitPrice, "单价",isAllEle));
                        }
                    }
                    // Each row map becomes a new item line of the invoice.
                    DynamicObjectUtil.map2DynamicObject(map, dc.addNew());
                }
                // 销方银行、地址为空时取组织的默认值
                DynamicObject saleData = TaxUtils.getSaleAddrBankByOrg(saleInfo);
                // Seller bank and address left blank on the sheet fall back to the organisation's
                // defaults when they exist.
                if (saleData != null) {
                    if (StringUtils.isBlank(dynamicObject.getString("salerbank"))) {
                        dynamicObject.set("salerbank", saleData.getString("openuserbank"));
                    }
                    if (StringUtils.isBlank(dynamicObject.getString("saleraddr"))) {
                        dynamicObject.set("saleraddr", saleData.getString("invoiceaddr"));
                    }
                }
                // The tax organisation and the base invoice type key per invoice type are looked
                // up once and cached in the process object, then reused for every later bill of
                // the run.
                if (null == process.getTaxOrg()) {
                    Long taxOrgPk =IssueInvoiceService.getTaxOrgLongValue(saleInfo.getSaleTaxNo());
                    process.setTaxOrg(taxOrgPk);
                }
                dynamicObject.set("taxorg", process.getTaxOrg());
                if (null == process.getBaseInvoiceTypePk(invoiceType)) {
                    Long baseInvoiceType = IssueInvoiceService.getBaseInvoiceType(invoiceType);
                    process.getBaseInvoiceTypeMap().put(invoiceType, baseInvoiceType);
                }
                dynamicObject.set("baseinvoicetype", process.getBaseInvoiceTypeMap().get(invoiceType));
                // Each bill gets a random order number and the batch label; all bills of one run
                // share the same createtime and issuebillstatus.
                dynamicObject.set("orderno", UUID.randomUUID());
                dynamicObject.set("batchbelong", batchbelong);
                dynamicObject.set("billdate", new Date());
                dynamicObject.set("salertaxno", saleInfo.getSaleTaxNo());
                dynamicObject.set("salername", saleInfo.getSaleName());
                dynamicObject.set("createtime", today);
                dynamicObject.set("issuebillstatus", invoiceWaitStatus);
                dynamicObjectList.add(dynamicObject);
            }

        }
        return dynamicObjectList;
    }

    /**
     * Excel中农产品销售发票校验
     * 
     * @param map
     * @param row
     * @param errMap
     * @param addFlag
     * @param rowIndex
     * @param fieldMap
     * @return
     */
    private Boolean checkFarmSaleItems(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex,
        Map<String, FileField> fieldMap) {
        // Rules for rows whose special type code is E12, the self-produced farm product sales
        // invoice per its messages: the invoice type must be all-electronic normal, the policy
        // must be enjoyed with content "免税", and the tax rate must be 0.
        Object specialType = map.get("specialtype");
        Object invoiceType = map.get("invoicetype");
        if ("E12".equals(specialType)) {
            // 发票类型 数电普通发票
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("发票类型不支持“自产农产品销售发票”。", "InvoiceBatchFileImportPlugin_188", "imc-sim-formplugin", new Object[0]),
                    "invoicetype");
            }
            String zzstsgl = (String)map.get("zzstsgl");
            String taxpremark = (String)map.get("taxpremark");

            String taxRate = (String)map.get("taxrate");
            // A tax rate that cannot be parsed keeps the default of ten, so it fails the zero-rate
            // rule instead of passing unchecked.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            } catch (Exception e) {}

            // 是否享受优惠政策：享受
            if (!"1".equals(taxpremark)) {
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“自产农产品销售发票”的是否享受优惠政策必须为“享受”。", "InvoiceBatchFileImportPlugin_189",
                        "imc-sim-formplugin", new Object[0]),
                    "taxpremark");
            }
            // 优惠政策内容:免税
            if (!"免税".equals(zzstsgl)) {
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“自产农产品销售发票”的“优惠政策类型”必须为“免税”。", "InvoiceBatchFileImportPlugin_190",
                        "imc-sim-formplugin", new Object[0]),
                    "zzstsgl");
            }
            // 税率0
            if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                // Rates are compared numerically here, so "0", "0.00" and "0.0" all pass.
                addFlag = false;
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“自产农产品销售发票”的“税率”必须为0。", "InvoiceBatchFileImportPlugin_191", "imc-sim-formplugin", new Object[0]),
                    "taxrate");
            }
        }
        return addFlag;
    }

    /**
     * For invoice type texts containing "数电票", the special type description from the sheet is
     * replaced by its code; other rows keep the sheet value.
     */
    private void setSpecialType(Map<String, Object> map) {
        if (String.valueOf(map.get("invoicetype")).contains("数电票")) {
            String specialType =
                InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String)map.get("specialtype"));
            map.put("specialtype", specialType);
        }
    }

    /**
     * 校验数电发票
     * 
     * @param fieldMap
     * @param errMap
     * @param addFlag
     * @param map
     * @param rowIndex
     * @param row
     * @param taxRate
     * @param invoiceType
     * @return
     */
    private Boolean checkAllEInvoice(Map<String, FileField> fieldMap, Map<String, String> errMap, Boolean addFlag, Map<String, Object> map,
        Integer rowIndex, Row row, Object taxRate, Object invoiceType) {
        // Special invoices, paper or all-electronic, need a non-zero tax rate and a buyer tax
        // number; a rate that cannot be parsed is left to later checks.
        if (InvoiceUtils.isSpecialInvoice(String.valueOf(invoiceType)) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            // 专票不能为0税率
            try {
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(taxRate));
                if (BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("专票不能开具0税率", "InvoiceBatchFileImportPlugin_122", "imc-sim-formplugin", new Object[0]),
                        "taxrate");
                    addFlag = Boolean.FALSE;
                }
            } catch (Exception e) {
                // 税率无法解析时不在此处校验
            }

            String buyerTaxNo = (String)map.get("buyertaxno");
            if (StringUtils.isBlank(buyerTaxNo)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("数电专票购方税号必填。", "InvoiceBatchFileImportPlugin_123", "imc-sim-formplugin", new Object[0]),
                    "taxrate");
                addFlag = Boolean.FALSE;
            }
        }
        // For all-electronic special invoices, address plus phone and bank plus account are each
        // joined and limited to 100 GBK bytes, and the joined strings are written back into
        // buyeraddr and buyerbank for submission.
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
            // 购方地址+购方电话的长度小于等于 100个字符或 50个汉字
            String buyerAddr = map.get("buyeraddr") == null ? "" : (String)map.get("buyeraddr");
            String buyerphone = map.get("buyeraddrphone") == null ? "" : (String)map.get("buyeraddrphone");
            String comAddr = buyerAddr + buyerphone;
            if (GBKUtils.getGBKLength(comAddr) > 100) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("购方地址加购方电话长度应小于等于100个字符或50个汉字。", "InvoiceBatchFileImportPlugin_124",
                        "imc-sim-formplugin", new Object[0]),
                    "taxrate");
                addFlag = Boolean.FALSE;
            }
            // 用于提交
            map.put("buyeraddr", comAddr);

            // 购方开户行+购方账号的长度小于等于 100个字符或 50个汉字
            String buyerBank = map.get("buyerbank") == null ? "" : (String)map.get("buyerbank");
            String buyeraccount = map.get("buyeraccount") == null ? "" : (String)map.get("buyeraccount");
            String comBank = buyerBank + buyeraccount;
            if (GBKUtils.getGBKLength(comBank) > 100) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("购方开户行加购方账号长度应小于等于100个字符或50个汉字。", "InvoiceBatchFileImportPlugin_125",
                        "imc-sim-formplugin", new Object[0]),
                    "taxrate");
                addFlag = Boolean.FALSE;
            }
            map.put("buyerbank", comBank);
        }
        // Rows that reach here with no special type get "00", so later checks and the saved
        // invoice always see a value.
        if (StringUtils.isBlank(map.get("specialtype"))) {
            // 特殊票种为空时默认为00
            map.put("specialtype", "00");
        }
        return addFlag;
    }

    /**
     * A blank operator number passes; otherwise the number must exist in the operator map loaded
     * for the run, and its id is stored under "operator" for the invoice.
     */
    private Boolean checkOperator(Map<String, Object> map, InvoiceBatchImportProcessVo process, Row row, Integer rowIndex,
        Map<String, String> errMap, Map<String, FileField> fieldMap) {
        Object operatornumber = map.get("operatornumber");
        if (StringUtils.isBlank(operatornumber)) {
            return Boolean.TRUE;
        }
        // 经办人存在，进行校验
        Map<String, DynamicObject> operatorMap = process.getOperatorMap();
        DynamicObject operateObj = operatorMap.get(String.valueOf(operatornumber));
        if (null == operateObj) {
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, String
                .format(ResManager.loadKDString("当前组织未找到编码为%s的经办人。", "InvoiceBatchFileImportPlugin_126", "imc-sim-formplugin", new Object[0]),
                    operatornumber),
                "operatornumber");
            return Boolean.FALSE;
        }
        map.put("operator", operateObj.getLong("id"));
        return Boolean.TRUE;
    }

    /**
     * Returns TRUE for blue bills after setting taxedtype to normal; for red bills it either
     * returns TRUE after filling original invoice data into the first row or throws MsgException
     * with the reason.
     */
    private Boolean dealOriginalByRed(String issuetype, Map<String, Object> insertInvoice, BigDecimal totalAmount, BigDecimal totalTaxAmt,
        String saleTaxNo) throws MsgException {
        if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
            // 查询条件
            String originalinvoicecode = insertInvoice.get("originalinvoicecode").toString();
            String originalinvoiceno = insertInvoice.get("originalinvoiceno").toString();
            // A 12-character original code ending in "13", or a 10-character code whose eighth
            // character is "1" or "5", is rejected and the user is pointed to the red-letter
            // information table import.
            if (originalinvoicecode.length() == 12 && "13".equals(originalinvoicecode.substring(10))) {
                throw new MsgException(ResManager.loadKDString("检测到对应蓝票为专票类型，请使用红字信息表导入。", "InvoiceBatchFileImportPlugin_127",
                    "imc-sim-formplugin", new Object[0]));
            }
            if (originalinvoicecode.length() == 10 && ("1".equals(originalinvoicecode.substring(7, 8))
                || "5".equals(originalinvoicecode.substring(7, 8)))) {
                throw new MsgException(ResManager.loadKDString("检测到对应蓝票为专票类型，请使用红字信息表导入。", "InvoiceBatchFileImportPlugin_127",
                    "imc-sim-formplugin", new Object[0]));
            }
            // 冲红原因必填
            if (StringUtils.isBlank(insertInvoice.get("redreason"))) {
                throw new MsgException(ResManager.loadKDString("“冲红原因”不能为空。", "InvoiceBatchFileImportPlugin_128", "imc-sim-formplugin",
                    new Object[0]));
            }
            // Looks up the original invoice by code, number and invoicestatus "0"; the result
            // decides whether sheet data or stored data supplies the original type and date.
            QFilter filter = new QFilter("invoicecode", "=", originalinvoicecode);
            filter.and(new QFilter("invoiceno", "=", originalinvoiceno));
            filter.and(new QFilter("invoicestatus", "=", "0"));
            DynamicObject vatInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                "id,remainredamount,canredtaxamount,salertaxno,invoicetype,taxedtype,deduction,issuetype,issuetime", new QFilter[]{filter});
            // When the original invoice is not in the system, its type and issue date must come
            // from the sheet, and the bill is treated as normal with no deduction.
            if (null == vatInvoice) {
                if (StringUtils.isBlank(insertInvoice.get("originalinvoicetype"))) {
                    throw new MsgException(ResManager.loadKDString("“原蓝票种类”不能为空。", "InvoiceBatchFileImportPlugin_129", "imc-sim-formplugin",
                        new Object[0]));
                }
                if (StringUtils.isBlank(insertInvoice.get("originalissuetime"))) {
                    throw new MsgException(
                        ResManager.loadKDString("原蓝票“开票日期”不能为空。", "InvoiceBatchFileImportPlugin_130", "imc-sim-formplugin", new Object[0]));
                }
                insertInvoice.put("taxedtype", TaxedTypeEnum.normal.getValue());
                insertInvoice.put("deduction", BigDecimal.ZERO);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(
                        String.format("负数发票导入:在系统中未找到蓝票发票代码:%s,发票号码:%s的发票", originalinvoicecode, originalinvoiceno));
                }
            } else {
                // A found original must belong to the same seller tax number, be a blue issue, and
                // be a normal or paper roll invoice.
                if (!saleTaxNo.equals(vatInvoice.getString("salertaxno"))) {
                    throw new MsgException(ResManager.loadKDString("在系统中找到对应蓝票的税号与当前组织税号不同, 不允许导入。",
                        "InvoiceBatchFileImportPlugin_132", "imc-sim-formplugin", new Object[0]));
                }
                // 开票类型:0是蓝票
                if (!"0".equalsIgnoreCase(vatInvoice.getString("issuetype"))) {
                    throw new MsgException(
                        ResManager.loadKDString("检测到原始发票代码号码在系统中对应的“发票类型”不是蓝票, 不能导入。", "InvoiceBatchFileImportPlugin_133",
                            "imc-sim-formplugin", new Object[0]));
                }
                if (!(InvoiceUtils.isNormalInvoice(vatInvoice.getString("invoicetype"))
                    || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(vatInvoice.getString("invoicetype")))) {
                    throw new MsgException(
                        ResManager.loadKDString("待冲发票的发票种类只能是普票或卷票。", "InvoiceBatchFileImportPlugin_134", "imc-sim-formplugin", new Object[0]));
                }
                if (InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(vatInvoice.getString("invoicetype"))
                    && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(vatInvoice.getString("invoicetype"))) {
                    throw new MsgException(
                        ResManager.loadKDString("卷票的待冲发票的发票种类只能是卷票。", "InvoiceBatchFileImportPlugin_135", "imc-sim-formplugin", new Object[0]));
                }
                BigDecimal remainredamount = vatInvoice.getBigDecimal("remainredamount");
                BigDecimal canredtaxamount = vatInvoice.getBigDecimal("canredtaxamount");
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("蓝票可红冲金额：" + remainredamount);
                    LOGGER.info("蓝票可红冲税额：" + canredtaxamount);
                }
                String hsbz = insertInvoice.get("hsbz").toString();
                if ("1".equals(hsbz)) {
                    String taxrate = insertInvoice.get("taxrate").toString();
                    // For inclusive bills the total is converted to exclusive with the first row's
                    // rate before comparing: -113 at rate 0.13 gives -100.00, rounded half-up to 2
                    // places.
                    totalAmount = totalAmount.divide(BigDecimal.ONE.add(new BigDecimal(taxrate)), 2, 4);
                }
                // Red amounts are negative, so the remaining red-off amount plus the bill total
                // must not go below zero: remaining 80 with total -100 gives -20 and is rejected.
                if (remainredamount.add(totalAmount).compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(ResManager.loadKDString("系统中找到对应蓝票的“可红冲金额”大于导入的“金额”, 不能导入。",
                        "InvoiceBatchFileImportPlugin_138", "imc-sim-formplugin", new Object[0]));
                }
                // The same rule applies to tax, using the remaining red-off tax and the bill's
                // stated tax sum.
                if (canredtaxamount.add(totalTaxAmt).compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(ResManager.loadKDString("在系统中找到对应蓝票的“可红冲税额”大于导入的“税额”, 不允许导入。",
                        "InvoiceBatchFileImportPlugin_139", "imc-sim-formplugin", new Object[0]));
                }
                insertInvoice.put("originalinvoicetype", vatInvoice.getString("invoicetype"));
                insertInvoice.put("originalissuetime", DateUtils.format(vatInvoice.getDate("issuetime"), "yyyy-MM-dd"));
                // Deduction-type originals carry their deduction negated and allow only a full
                // red-off: remaining 100 with total -100 gives 0 and passes, while -60 gives 40
                // and throws.
                if (TaxedTypeEnum.deduction.getValue().equals(vatInvoice.getString("taxedtype"))) {
                    insertInvoice.put("taxedtype", TaxedTypeEnum.deduction.getValue());
                    insertInvoice.put("deduction", vatInvoice.getBigDecimal("deduction").negate());
                    if (remainredamount.add(totalAmount).compareTo(BigDecimal.ZERO) != 0) {
                        throw new MsgException(ResManager.loadKDString("带差额的发票不能“部分红冲”。", "InvoiceBatchFileImportPlugin_140",
                            "imc-sim-formplugin", new Object[0]));
                    }
                } else {
                    insertInvoice.put("taxedtype", TaxedTypeEnum.normal.getValue());
                    insertInvoice.put("deduction", BigDecimal.ZERO);
                }
            }
        } else {
            insertInvoice.put("taxedtype", TaxedTypeEnum.normal.getValue());
        }
        return Boolean.TRUE;
    }

    /**
     * Computes the row tax with InvoiceBatchFileImportUtil.countTaxMount, using taxKinds "不含税" as
     * exclusive and anything else as inclusive, and returns the row map, the pass flag and the
     * computed tax as countAmout.
     */
    private Map<String, Object> taxNumberCountAndCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag,
        Integer rowIndex, Map<String, FileField> fieldMap, String taxKinds) {
        Map<String, Object> result = new HashMap<>(3);
        // 按含税标志计算本行税额
        Map<String, Object> taxamountMap = InvoiceBatchFileImportUtil.countTaxMount(
            taxKinds.equals("不含税") ? "0" : "1", map.get("num").toString(),
            map.get("taxrate").toString(), map.get("unitprice").toString(),
            map.get("amount").toString(), map.get("rowtype").toString());
        // Any result other than errCode "0000" is an error written on the tax cell with the
        // helper's message.
        if (taxamountMap.get("errCode") == null || !taxamountMap.get("errCode").toString().equals("0000")) {
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, taxamountMap.get("errMsg").toString(),
                "tax");
            addFlag = Boolean.FALSE;
        } else {
            // 如果填了，以excel 中为准（需要误差校验） 没填则补充并统计
            if (StringUtils.isNotBlank(map.get("tax"))) {
                BigDecimal taxamount = new BigDecimal(map.get("tax").toString());
                BigDecimal countAmout = new BigDecimal(taxamountMap.get("tax").toString());
                // A stated tax may differ from the computed one by at most 0.06: 13.00 against
                // 13.05 passes, 13.00 against 13.10 fails.
                if (taxamount.subtract(countAmout).abs().compareTo(BigDecimal.valueOf(0.06)) > 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("明细中“税额”误差应小于等于0.06。", "InvoiceBatchFileImportPlugin_142", "imc-sim-formplugin",
                            new Object[0]),
                        "tax");
                    addFlag = Boolean.FALSE;
                }
                result.put("countAmout", countAmout);
            } else {
                map.put("tax", taxamountMap.get("tax"));
                // countAmout is returned whether or not the sheet tax was blank.
                result.put("countAmout", taxamountMap.get("tax"));
            }
            // taxflag becomes "0" only when taxKinds equals the localized text of "不含税", otherwise
            // "1".
            map.put("taxflag",
                taxKinds.equals(ResManager.loadKDString("不含税", "InvoiceBatchFileImportPlugin_141", "imc-sim-formplugin", new Object[0]))
                    ? "0" : "1");
        }
        result.put("result", map);
        result.put("addFlag", addFlag);
        return result;
    }

    /**
     * 根据税收分类编码获取商品信息，未找到时按商品名称查询
     */
    private Map<String, String> checkBillNumber(Map<String, Object> map, Map<String, Map<String, String>> TAX_NUMBER_MAP) {
        // Tries the preloaded goods map first by the sheet goods code; on a miss falls back to a
        // lookup by goods name and code.
        String goodsCode = (String)map.getOrDefault("goodscode", "");
        Map<String, String> goodsInfo = TAX_NUMBER_MAP.get(goodsCode);
        if (goodsInfo == null) {
            goodsInfo = findParamsByName((String)map.get("goodsname"), goodsCode);
        }
        return goodsInfo;
    }

    /**
     * Loads one customer record by exact name within the organisation's invoice title filter; the
     * returned map is empty when the name is blank or nothing matches.
     */
    private Map<String, String> findParamsByBuyerName(String buyerName) {
        Map<String, String> result = new HashMap<>(8);
        if (StringUtils.isNotBlank(buyerName)) {
            QFilter fQFilter = new QFilter("name", "=", buyerName);
            String field = "id,taxno,companycode,email,openingbank,addr,mobilephone,buyertype";
            QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(RequestContext.get().getOrgId());
            DynamicObject dObject =
                BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", field,
                    new QFilter[] {baseDataFilter.and(fQFilter)});
            if (null != dObject) {
                result.put("buyertaxno", dObject.getString("taxno"));
                result.put("buyerproperty", dObject.getString("buyertype"));
                result.put("buyerbank", dObject.getString("openingbank"));
                result.put("buyeraddr", dObject.getString("addr"));
                result.put("buyerphone", dObject.getString("mobilephone"));
                result.put("buyeremail", dObject.getString("email"));
            }
        }
        return result;

    }

    /**
     * Returns a map whose "success" is "-1" unless a goods record with this name exists in the
     * organisation, or failing that a tax class code equals the given code; the goods record also
     * supplies unit, price, rate and policy values.
     */
    private Map<String, String> findParamsByName(String name, Object goodscode) {
        Map<String, String> result = new HashMap<>(8);
        // 找不到 默认为-1
        result.put("success", "-1");
        // 按组织和商品名称查询商品信息
        QFilter orgFilter = ImcBaseDataHelper.getGoodsInfoFilter(RequestContext.get().getOrgId()).and("name", "=", name);
        DynamicObject goodsInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
            "id,taxcode,specifications,price,unit,taxrate,privilegeflag,privilegetype", orgFilter.toArray());
        if (goodsInfo != null) {
            // The goods code returned is the merge code of the goods record's tax code.
            result.put("goodscode", goodsInfo.getDynamicObject("taxcode").getString("mergecode"));
            result.put("unit", goodsInfo.getString("unit"));
            result.put("specification", goodsInfo.getString("specifications"));
            result.put("unitprice", goodsInfo.getString("price"));
            result.put("taxrate", goodsInfo.getString("taxrate"));
            result.put("taxpremark", goodsInfo.getString("privilegeflag"));
            result.put("zzstsgl", goodsInfo.getString("privilegetype"));
            result.put("success", "1");
        } else if (StringUtils.isNotBlank(goodscode)) {
            // 未找到商品时按税收合并编码查询
            QFilter qFilter = new QFilter("mergecode", "=", goodscode);
            goodsInfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode",
                "id,mergecode,taxrate", new QFilter[] {qFilter});
            if (goodsInfo != null) {
                result.put("goodscode", goodsInfo.getString("mergecode"));
                result.put("taxrate", goodsInfo.getString("taxrate"));
                result.put("success", "1");
            }
        }
        return result;
    }

    /**
     * Replaces sheet descriptions with the codes the checks use; it must run once per row, before
     * any check that compares codes.
     */
    private void dealExcelChoose(Map<String, Object> map) {
        // 将Excel中的描述转换为编码
        String invoicetype = InvoiceType.getCodeByDesc(map.get("invoicetype").toString());
        String buyerProperty = map.get("buyerproperty").toString();
        String buyerepinfotype;
        // Buyer type "企业" maps to "0", "个人" to "1" and anything else to "2".
        if ("企业".equals(buyerProperty)) {
            buyerepinfotype = "0";
        } else if ("个人".equals(buyerProperty)) {
            buyerepinfotype = "1";
        } else {
            buyerepinfotype = "2";
        }
        // Only the exact text "不含税" makes a row exclusive ("0"); every other value, blank
        // included, becomes inclusive ("1").
        String taxincluded = map.get("hsbz").toString().equals("不含税") ? "0" : "1";
        String invoicenature;
        // Blue rows map "折扣行" to "1", "普通商品行" to "0" and any other text to "2"; red rows are
        // always ordinary ("0").
        if (IssueType.BLUE_INVOICE.getTypeCode().equals(map.get("issuetype").toString())) {
            invoicenature = map.get("rowtype").toString().equals("折扣行") ? "1"
                : map.get("rowtype").toString().equals("普通商品行") ? "0" : "2";
        } else {
            // 负数发票均为普通行
            invoicenature = "0";
        }
        // Policy flag "享受" maps to "1"; anything else maps to "0".
        String TAX_PREMARK = map.get("taxpremark").toString().equals("享受") ? "1" : "0";
        // 原蓝票种类
        if (StringUtils.isNotBlank(map.get("originalinvoicetype"))) {
            String originalinvoicetype = InvoiceType.getCodeByDesc(map.get("originalinvoicetype").toString());
            map.put("originalinvoicetype", originalinvoicetype);
        }
        // 冲红原因
        if (StringUtils.isNotBlank(map.get("redreason"))) {
            String redReason = RedReasonEnum.getTypeCodeByDescreption(map.get("redreason").toString());
            map.put("redreason", redReason);
        }
        map.put("invoicetype", invoicetype);
        map.put("buyerproperty", buyerepinfotype);
        map.put("hsbz", taxincluded);
        map.put("rowtype", invoicenature);
        map.put("taxpremark", TAX_PREMARK);
    }

    /**
     * 获取客商信息
     * 
     * @param map
     */
    private void checkBuyerName(Map<String, Object> map) {
        // Fills only fields left blank on the sheet from the matching customer record; values
        // typed on the sheet always win.
        Map<String, String> buyerInfo = findParamsByBuyerName(map.get("buyername").toString());
        if (!buyerInfo.isEmpty()) {
            // 导入模板中没有值时，使用客商中的值
            map.put("buyertaxno",
                StringUtils.isBlank(map.get("buyertaxno")) ? buyerInfo.get("buyertaxno")
                    : map.get("buyertaxno"));
            map.put("buyerproperty",
                StringUtils.isBlank(map.get("buyerproperty")) ? buyerInfo.get("buyerproperty")
                    : map.get("buyerproperty"));
            map.put("buyerbank",
                StringUtils.isBlank(map.get("buyerbank")) ? buyerInfo.get("buyerbank")
                    : map.get("buyerbank"));
            map.put("buyeraddr",
                StringUtils.isBlank(map.get("buyeraddr")) ? buyerInfo.get("buyeraddr")
                    : map.get("buyeraddr"));
            map.put("buyerphone",
                StringUtils.isBlank(map.get("buyerphone")) ? buyerInfo.get("buyerphone")
                    : map.get("buyerphone"));
            map.put("buyeremail",
                StringUtils.isBlank(map.get("buyeremail")) ? buyerInfo.get("buyeremail")
                    : map.get("buyeremail"));
        }
    }

    /**
     * When a policy is enjoyed its content is required and must be in POLICY_CONTENTS; when not
     * enjoyed the content must be blank. Rates are compared as exact strings, so the sheet rate
     * text must match.
     */
    private Boolean TAX_PREMARKCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex,
        Map<String, FileField> fieldMap) {
        // 优惠政策校验
        if (map.get("taxpremark").equals("1")) {
            if (StringUtils.isBlank(map.get("zzstsgl"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("优惠政策为“享受”时不能为空。", "InvoiceBatchFileImportPlugin_147", "imc-sim-formplugin", new Object[0]),
                    "zzstsgl");
                addFlag = Boolean.FALSE;
            } else {
                String privilegeType = map.get("zzstsgl").toString();// 使用优惠政策内容
                String taxRate = map.get("taxrate").toString();// 使用的税率

                if (!POLICY_CONTENTS.contains(map.get("zzstsgl"))) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("优惠政策内容匹配不正确。", "InvoiceBatchFileImportPlugin_148", "imc-sim-formplugin", new Object[0]), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }

                // "免税" and "不征税" require the rate text "0", so "0.00" is rejected here.
                if(("免税".equals(privilegeType) || "不征税".equals(privilegeType)) && !"0".equals(taxRate)){
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                        .loadKDString("免税或不征税税率不合法", "InvoiceBatchFileImportPlugin_151", "imc-sim-formplugin", new Object[0]), "zzstsgl");
                    addFlag = Boolean.FALSE;
                }

                if ("简易征收".equals(privilegeType)) {
                    // "简易征收" accepts 0.05, 0.04 or 0.03; the other simplified methods each accept
                    // a single rate, for example 0.015 for the 1.5% reduction.
                    if (!"0.05".equals(taxRate) && !"0.04".equals(taxRate) && !"0.03".equals(taxRate)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("简易征收税率不合法", "InvoiceBatchFileImportPlugin_153", "imc-sim-formplugin", new Object[0]),
                            "zzstsgl");
                        addFlag = Boolean.FALSE;
                    }
                } else if ("按5%简易征收减按1.5%计征".equals(privilegeType)) {
                    if (!"0.015".equals(taxRate)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("按5%简易征收减按1.5%征,税率不合法", "InvoiceBatchFileImportPlugin_155",
                                "imc-sim-formplugin", new Object[0]),
                            "zzstsgl");
                        addFlag = Boolean.FALSE;
                    }
                } else if ("按5%简易征收".equals(privilegeType)) {
                    if (!"0.05".equals(taxRate)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("按5%简易征收,税率不合法", "InvoiceBatchFileImportPlugin_157", "imc-sim-formplugin", new Object[0]),
                            "zzstsgl");
                        addFlag = Boolean.FALSE;
                    }
                } else if ("按3%简易征收".equals(privilegeType)) {
                    if (!"0.03".equals(taxRate)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("按3%简易征收,税率不合法", "InvoiceBatchFileImportPlugin_159", "imc-sim-formplugin", new Object[0]),
                            "zzstsgl");
                        addFlag = Boolean.FALSE;
                    }
                }
            }
        } else if (map.get("taxpremark") == null || map.get("taxpremark").equals("")
            || map.get("taxpremark").equals("0")) {
            // A blank or "0" policy flag with a content filled in is an error.
            if (StringUtils.isNotBlank(map.get("zzstsgl"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("优惠政策为“不享受”时需为空。", "InvoiceBatchFileImportPlugin_160", "imc-sim-formplugin", new Object[0]),
                    "zzstsgl");
                addFlag = Boolean.FALSE;
            }
        }
        return addFlag;
    }

    /**
     * Handles four cases of quantity, price and amount: both blank needs an amount; both present
     * computes amount and checks it; one present with an amount derives the other; otherwise both
     * cells are marked. It returns the row result and the bill amount with this row added.
     */
    private Map<String, Object> priceAndQuantityCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag,
        Integer rowIndex, Map<String, FileField> fieldMap, BigDecimal addMoney) {
        Map<String, Object> result = new HashMap<>(2);
        // 汇总金额初始值为-1时从0开始累加
        addMoney = addMoney.compareTo(new BigDecimal("-1")) == 0 ? BigDecimal.ZERO : addMoney;
        String invoiceType = (String)map.get("invoicetype");
        String isElePaper = (String)map.get("iselepaper");
        //数电一致性
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
        // 数量和单价都为空时金额必填
        if (StringUtils.isBlank(map.get("num")) && StringUtils.isBlank(map.get("unitprice"))) {
            // With no quantity or price the amount is required and added to the bill total as
            // typed.
            if (StringUtils.isBlank(map.get("amount"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“数量”和“单价”同时为空时，金额不能为空。", "InvoiceBatchFileImportPlugin_161",
                        "imc-sim-formplugin", new Object[0]),
                    "amount");
                addFlag = Boolean.FALSE;
            } else {
                addMoney = addMoney.add(new BigDecimal(map.get("amount").toString()));
            }
        } else if (StringUtils.isNotBlank(map.get("num")) && StringUtils.isNotBlank(map.get("unitprice"))) {
            // 校验数量
            BigDecimal number = new BigDecimal(map.get("num").toString());
            try {
                // Quantity and price are normalized by the helpers, which throw KDBizException for
                // invalid values; the error is recorded and checking continues with the
                // unnormalized number.
                number = UnitPriceHelper.getNumValue(number,ResManager.loadKDString("数量", "InvoiceBatchFileImportPlugin_162", "imc-sim-formplugin", new Object[0]));
                map.put("num", number.toPlainString());
            } catch (KDBizException e) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "num");
                addFlag = Boolean.FALSE;
            }
            BigDecimal price = new BigDecimal(map.get("unitprice").toString());
            try {
                price = PriceHelper.getValue(price, ResManager.loadKDString("单价", "InvoiceBatchFileImportPlugin_121", "imc-sim-formplugin", new Object[0]),isAllEle);
                map.put("unitprice", price.toPlainString());
            } catch (KDBizException e) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "unitprice");
                addFlag = Boolean.FALSE;
            }
            // 价格*数量，保留2位小数
            BigDecimal amountmoney = number.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP);
            // A blank amount is filled with quantity times price rounded half-up to 2 places: 3 ×
            // 1.235 = 3.705 becomes 3.71 and is added to the total.
            if (StringUtils.isBlank(map.get("amount"))) {
                map.put("amount", amountmoney);
                addMoney = addMoney.add(amountmoney);
            } else {
                BigDecimal oldMoney = new BigDecimal(map.get("amount").toString());
                // A typed amount may differ from the product by at most 0.01: 3.70 against 3.71
                // passes, 3.69 fails; the typed amount is what gets added.
                if (amountmoney.subtract(oldMoney).abs().compareTo(BigDecimal.valueOf(0.01)) > 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                        .loadKDString("明细中“数量”和“单价”的乘积与“金额”的误差应小于等于0.01。", "InvoiceBatchFileImportPlugin_163", "imc-sim-formplugin", new Object[0]),
                        "amount");
                    addFlag = Boolean.FALSE;
                }
                addMoney = addMoney.add(oldMoney);
            }
        } else if (StringUtils.isNotBlank(map.get("amount"))) {
            // With an amount and only one of quantity or price, the missing one is derived from
            // the amount by the price helpers.
            BigDecimal money = new BigDecimal(map.get("amount").toString());
            // 数量和单价 存在任意一个
            if (StringUtils.isNotBlank(map.get("num"))) {
                // 计算单价
                try {
                    map.put("unitprice", PriceHelper.calcPriceOrNum(money, new BigDecimal(map.get("num").toString()),isAllEle));
                } catch (KDBizException e) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "unitprice");
                }
            } else {
                // 计算数量
                try {
                    map.put("num",
                        UnitPriceHelper.calcNum(money, new BigDecimal(map.get("unitprice").toString())));
                } catch (KDBizException e) {
                    addFlag = Boolean.FALSE;
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "num");
                }
            }
            addMoney = addMoney.add(money);
        } else {
            // 单价和数量要么都为空 要么都不为空
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                ResManager.loadKDString("“数量”和“单价”需同时为空或同时不为空。", "InvoiceBatchFileImportPlugin_164", "imc-sim-formplugin", new Object[0]),
                "num");
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                ResManager.loadKDString("“数量”和“单价”需同时为空或同时不为空。", "InvoiceBatchFileImportPlugin_164", "imc-sim-formplugin", new Object[0]),
                "unitprice");
            addFlag = Boolean.FALSE;
        }
        // For rows marked "2" on the sheet, a discount amount larger than the row amount is
        // rejected.
        if (addFlag && map.get("rowtype").toString().equals("2")
            && StringUtils.isNotBlank(map.get("discountamount"))) {
            // 折扣金额应小于等于金额
            String amountmoney = map.get("amount").toString();
            String discountamount = map.get("discountamount").toString();
            if (new BigDecimal(amountmoney).compareTo(new BigDecimal(discountamount)) < 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“折扣金额”应小于等于“金额”。", "InvoiceBatchFileImportPlugin_165", "imc-sim-formplugin", new Object[0]),
                    "discountamount");
                addFlag = Boolean.FALSE;
            }
        }
        result.put("addFlag", addFlag);
        result.put("addMoney", addMoney);
        return result;
    }

    /**
     * 计算折扣行金额并累加汇总金额
     * 
     * @param map
     * @param addMoney
     */
    private Map<String, Object> parseDiscountRow(Map<String, Object> map, BigDecimal addMoney) {
        // Turns a discount row into a negative amount and clears its specification, unit, quantity
        // and prices, then adds the amount to the running total as passed in, without the -1 reset
        // that priced rows get.
        Map<String, Object> result = new HashMap<>(2);
        // A discount amount wins over a rate; its sign is ignored, so 20 and -20 both give -20.
        if (StringUtils.isNotBlank(map.get("discountamount"))) {
            BigDecimal strAmount = new BigDecimal(map.get("discountamount").toString()).abs();
            map.put("amount", strAmount.negate());
        } else if (StringUtils.isNotBlank(map.get("discountrate"))) {
            BigDecimal strRate = new BigDecimal(map.get("discountrate").toString());
            BigDecimal disAmount;
            // 有金额时按金额计算，否则按数量*单价计算
            if (StringUtils.isNotBlank(map.get("amount"))) {
                // A discount rate is applied to the row's own amount, or to quantity times price
                // when the amount is blank: 200 at rate 0.1 gives -20.00, rounded half-up to 2
                // places.
                disAmount = (new BigDecimal(map.get("amount").toString()).multiply(strRate)).setScale(2, 4).abs();
            } else {
                disAmount = ((new BigDecimal(map.get("num").toString()))
                    .multiply(new BigDecimal(map.get("unitprice").toString()))).multiply(strRate).setScale(2, 4).abs();
            }
            map.put("amount", disAmount.negate());
        }
        map.put("specification", "");
        map.put("unit", "");
        map.put("num", "0");
        map.put("unitprice", "0");
        map.put("taxunitprice", "0");
        addMoney =
            addMoney.add(StringUtils.isNotBlank(map.get("amount")) ? new BigDecimal(map.get("amount").toString()) : BigDecimal.ZERO);
        result.put("result", map);
        result.put("addMoney", addMoney);
        return result;
    }

    /**
     * Checks billno, buyer, email and number formats on ordinary rows and normalizes quantity,
     * price, amount, tax and discount; it only lowers addFlag, never raises it.
     */
    private Boolean baseFieldCheck(Map<String, Object> map, Row row, Map<String, String> errMap, Boolean addFlag, Integer rowIndex,
        Map<String, FileField> fieldMap, Boolean msgSendFlag) {
        String issuetype = map.get("issuetype").toString();
        // 单据编号不能含有中文
        if (InvoiceBatchFileImportUtil.isContainChinese(map.get("billno").toString())) {
            InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                ResManager.loadKDString("“单据编号”不能包含中文，只能是字母或数字。", "InvoiceBatchFileImportPlugin_166", "imc-sim-formplugin", new Object[0]),
                "billno");
            addFlag = Boolean.FALSE;
        }
        // 购方纳税人识别号
        if (StringUtils.isNotBlank(map.get("buyertaxno"))) {
            // Bill numbers and buyer tax numbers are rejected if they contain Chinese characters.
            String strTaxNum = map.get("buyertaxno").toString();
            if (InvoiceBatchFileImportUtil.isContainChinese(strTaxNum)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“购方纳税人识别号”不能包含中文，只能是字母或数字。", "InvoiceBatchFileImportPlugin_167",
                        "imc-sim-formplugin", new Object[0]),
                    "buyertaxno");
                addFlag = Boolean.FALSE;
            }
        }

        // 专用发票
        if (map.get("invoicetype").toString().equals("028")
            || map.get("invoicetype").toString().equals("004")) {
            // Invoice types "028" and "004", the special invoices per the comment above, need
            // buyer tax number, bank and address, a non-individual buyer and a rate above 0.
            if (StringUtils.isBlank(map.get("buyertaxno"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“发票种类”为“专用发票”类型时，“购方纳税人识别号”必填。", "InvoiceBatchFileImportPlugin_170",
                        "imc-sim-formplugin", new Object[0]),
                    "buyertaxno");
                addFlag = Boolean.FALSE;
            }
            if (StringUtils.isBlank(map.get("buyerbank"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“发票种类”为“专用发票”类型时，“购方开户行”及“账号”必填。", "InvoiceBatchFileImportPlugin_171",
                        "imc-sim-formplugin", new Object[0]),
                    "buyerbank");
                addFlag = Boolean.FALSE;
            }
            if (StringUtils.isBlank(map.get("buyeraddr"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“发票种类”为“专用发票”类型时，“购方地址电话”必填。", "InvoiceBatchFileImportPlugin_172",
                        "imc-sim-formplugin", new Object[0]),
                    "buyeraddr");
                addFlag = Boolean.FALSE;
            }
            // 购方企业类型
            if (map.get("buyerproperty").toString().equals("1")) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“购方企业类型”为“个人”时，“发票种类”不能为“专用发票”类型。", "InvoiceBatchFileImportPlugin_173",
                        "imc-sim-formplugin", new Object[0]),
                    "invoicetype");
                addFlag = Boolean.FALSE;
            }
            // 税率大于0
            if (StringUtils.isNotBlank(map.get("taxrate"))
                && new BigDecimal(map.get("taxrate").toString()).compareTo(BigDecimal.ZERO) <= 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“发票种类”为“专用发票”类型时，“税率”不能为0。", "InvoiceBatchFileImportPlugin_174",
                        "imc-sim-formplugin", new Object[0]),
                    "taxrate");
                addFlag = Boolean.FALSE;
            }
        }

        // 电子/通行费发票的蓝票，收票手机收票邮箱至少填一个
        if (InvoiceUtils.isEtcInvoice(map.get("invoicetype").toString())
            && IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype)) {
            // Blue ETC invoices need a phone or email only when the organisation's cached phone
            // setting is the default one.
            String cachePhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(RequestContext.get().getOrgId());
            if (CheckPhoneEnum.DEFAULT.getCode().equals(cachePhone) && IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype)
                && StringUtils.isBlank(map.get("buyerphone")) && StringUtils.isBlank(map.get("buyeremail"))) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                    .loadKDString("“收票手机”和“收票邮箱”请至少填写一项。", "InvoiceBatchFileImportPlugin_175", "imc-sim-formplugin", new Object[0]),
                    "buyerphone");
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                    .loadKDString("“收票手机”和“收票邮箱”请至少填写一项。", "InvoiceBatchFileImportPlugin_175", "imc-sim-formplugin", new Object[0]),
                    "buyeremail");
                addFlag = Boolean.FALSE;
            }
        }
        // 购方电子邮箱
        if (StringUtils.isNotBlank(map.get("buyeremail"))) {
            String strEmail = map.get("buyeremail").toString();
            // Several emails are split on ';'; more than 10 are rejected, and the first badly
            // formed one marks the cell and stops the loop.
            String[] strArr = strEmail.split(";");
            if (strArr.length <= 10) {
                for (String str : strArr) {
                    if (!StringUtils.isEmail(str)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("“收票邮箱”格式不正确。", "InvoiceBatchFileImportPlugin_177", "imc-sim-formplugin", new Object[0]),
                            "buyeremail");
                        addFlag = Boolean.FALSE;
                        break;
                    }
                }
            } else {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“收票邮箱”个数应小于等于10。", "InvoiceBatchFileImportPlugin_176", "imc-sim-formplugin", new Object[0]),
                    "buyeremail");
                addFlag = Boolean.FALSE;
            }
        }
        // 数量
        if (StringUtils.isNotBlank(map.get("num"))) {
            String strNum = map.get("num").toString();
            // 超过8位小数时舍入保留8位小数
            int i = strNum.indexOf('.');
            // The length check rounds only a local copy to 8 decimals half-up when the text has at
            // least 8 digits after the point: "1.123456789" becomes "1.12345679" (10 characters);
            // the minus sign is not counted toward the 16-character limit.
            if (i > 0 && strNum.length() - i > 8) {
                strNum = new BigDecimal(strNum).setScale(8, 4).toString();
            }
            
            String invoiceType = (String)map.get("invoicetype");
            String isElePaper = (String)map.get("iselepaper");
            //数电一致性
            boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);

            // 负数和正数 都是16位数
            if (strNum.replace("-", "").length() > 16) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“数量”总长度应小于等于16位。", "InvoiceBatchFileImportPlugin_178", "imc-sim-formplugin", new Object[0]),
                    "num");
                addFlag = Boolean.FALSE;
            } else {
                try {
                    // The value stored back is normalized from the original quantity, not from the
                    // rounded copy.
                    map.put("num", UnitPriceHelper.getNumValue(new BigDecimal(map.get("num").toString()), "数量"));
                } catch (KDBizException e) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "num");
                    addFlag = Boolean.FALSE;
                }
            }
            // Red rows need a strictly negative quantity.
            if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
                if (new BigDecimal(map.get("num").toString()).compareTo(BigDecimal.ZERO) >= 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("负数发票的“数量”必须为负数。", "InvoiceBatchFileImportPlugin_179", "imc-sim-formplugin", new Object[0]),
                        "num");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        // 单价
        if (StringUtils.isNotBlank(map.get("unitprice"))) {
            String strPrice = map.get("unitprice").toString();
            // 超过8位小数时舍入保留8位小数
            int i = strPrice.indexOf('.');
            // Unit price uses the same 8-decimal rounding for its length check, but here a minus
            // sign counts toward the 16 characters.
            if (i > 0 && strPrice.length() - i > 8) {
                strPrice = new BigDecimal(strPrice).setScale(8, 4).toString();
            }
            if (strPrice.length() > 16) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“单价”总长度应小于等于16位。", "InvoiceBatchFileImportPlugin_180", "imc-sim-formplugin", new Object[0]),
                    "unitprice");
                addFlag = Boolean.FALSE;
            } else {
                try {
                    String invoiceType = (String)map.get("invoicetype");
                    String isElePaper = (String)map.get("iselepaper");
                    //数电一致性
                    boolean isAllEle = InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(isElePaper);
                    map.put("unitprice",
                        PriceHelper.getValue(new BigDecimal(map.get("unitprice").toString()), "单价",isAllEle));
                } catch (KDBizException e) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, e.getMessage(), "unitprice");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        // 金额，结果保留2位小数
        if (StringUtils.isNotBlank(map.get("amount"))) {
            String amountmoney = map.get("amount").toString();
            // Amounts may have at most 12 integer digits; valid amounts are stored rounded half-up
            // to 2 places with trailing zeros stripped, so 100.00 is stored as 1E+2.
            if (!bigDecimalRegexCheck(12, null, amountmoney)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap, ResManager
                    .loadKDString("“金额”（单价和数量的乘积）整数位应小于等于12位。", "InvoiceBatchFileImportPlugin_181", "imc-sim-formplugin", new Object[0]),
                    "amount");
                addFlag = Boolean.FALSE;
            }else {
                map.put("amount",new BigDecimal(amountmoney).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros());
            }

            // Sign rules use the text as typed: red amounts must be negative, and blue amounts
            // must be positive except on discount rows ("1").
            if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
                if (new BigDecimal(amountmoney).compareTo(BigDecimal.ZERO) >= 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("负数发票的“金额”应为负数。", "InvoiceBatchFileImportPlugin_182", "imc-sim-formplugin", new Object[0]),
                        "amount");
                    addFlag = Boolean.FALSE;
                }
            }
            // 折扣行金额可以为负数
            Object rowType = map.get("rowtype");
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(issuetype) && (!"1".equals(rowType))
                && new BigDecimal(amountmoney).compareTo(BigDecimal.ZERO) <= 0) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("正数发票的“金额”应为正数。", "InvoiceBatchFileImportPlugin_183", "imc-sim-formplugin", new Object[0]),
                    "amount");
                addFlag = Boolean.FALSE;
            }
        }
        // 税额
        if (StringUtils.isNotBlank(map.get("tax"))) {
            String taxamount = map.get("tax").toString();

            // Tax follows the amount rules: at most 12 integer digits, stored rounded to 2 places,
            // and negative on red rows.
            if (!bigDecimalRegexCheck(12, null, taxamount)) {
                InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“税额”整数位应小于等于12位。", "InvoiceBatchFileImportPlugin_184", "imc-sim-formplugin", new Object[0]),
                    "tax");
                addFlag = Boolean.FALSE;
            }else {
                map.put("tax",new BigDecimal(taxamount).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros());
            }

            if (IssueType.RED_INVOICE.getTypeCode().equals(issuetype)) {
                if (new BigDecimal(taxamount).compareTo(BigDecimal.ZERO) >= 0) {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("负数发票的“税额”应为负数。", "InvoiceBatchFileImportPlugin_185", "imc-sim-formplugin", new Object[0]),
                        "tax");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        // 折扣金额，去除负号后校验精度
        if (StringUtils.isNotBlank(map.get("discountamount"))) {
            // The discount is checked without its minus sign; a value with up to 12 integer digits
            // and at most 2 decimals passes unchanged.
            String strDiscount = map.get("discountamount").toString().replace("-", "");
            if (!floatRegexCheck(12, 2, strDiscount)) {
                if (strDiscount.contains(".")) {
                    if (!floatRegexCheck(12, null, strDiscount)) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("“折扣金额”整数位应小于等于12位。", "InvoiceBatchFileImportPlugin_186", "imc-sim-formplugin",
                                new Object[0]),
                            "discountamount");
                        addFlag = Boolean.FALSE;
                    } else if (new BigDecimal(strDiscount).setScale(2, 4).toString().length() > 12) {
                        InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                            ResManager.loadKDString("“折扣金额”小数部分大于等于2位时，总长度不能大于12位。",
                                "InvoiceBatchFileImportPlugin_187", "imc-sim-formplugin", new Object[0]),
                            "discountamount");
                    } else {
                        // A discount with more decimals is rounded half-up to 2 places and stored:
                        // "12.345" becomes 12.35.
                        map.put("discountamount", new BigDecimal(strDiscount).setScale(2, 4));
                    }
                } else {
                    InvoiceBatchFileImportUtil.setErrorMessage(row, rowIndex, errMap, fieldMap,
                        ResManager.loadKDString("“折扣金额”整数位应小于等于12位。", "InvoiceBatchFileImportPlugin_186", "imc-sim-formplugin", new Object[0]),
                        "discountamount");
                    addFlag = Boolean.FALSE;
                }
            }
        }
        return addFlag;
    }

    // 邮箱格式正则校验
    private Boolean checkRegexEmail(String email) {

        Pattern patten = Pattern.compile("[a-zA-Z0-9_]+@[a-zA-Z0-9]+(\\.[a-zA-Z]+)");
        Matcher matcher = patten.matcher(email);
        return matcher.matches();
    }

    /**
     * Checks a plain number string: "0" always passes; without a decimal limit only the digits
     * before the first '.' are counted against integerLen.
     */
    private Boolean floatRegexCheck(Integer integerLen, Integer decimalLen, String value) {
        // “0”直接通过
        if ("0".equals(value)) {
            return Boolean.TRUE;
        }
        // 未限制小数位时只校验整数位长度
        if (decimalLen == null) {
            String prefix = value.split("\\.")[0];
            return (prefix.length() > integerLen) ? Boolean.FALSE : Boolean.TRUE;
        }
        // With matches(), the whole string must fit one branch: a non-zero leading digit followed
        // by up to integerLen - 1 digits and 1 to decimalLen decimals, or "0." followed by up to
        // decimalLen decimals; "012" and "0" followed by no point fail both.
        String regex = "^([1-9][0-9]{0," + (integerLen - 1) + "}(\\.[0-9]{1," + decimalLen + "})?)|(0\\.[0-9]{0," + decimalLen + "})$";
        Pattern patten = Pattern.compile(regex);
        Matcher matcher = patten.matcher(value);
        return matcher.matches();
    }

    /**
     * 校验数值的整数位和小数位长度
     * 
     * @param integerLen
     * @param decimalLen
     * @param value
     * @return
     */
    private Boolean bigDecimalRegexCheck(Integer integerLen, Integer decimalLen, String value) {
        if (StringUtils.isBlank(value)) {
            return Boolean.FALSE;
        }
        // 去掉末尾的0后计算精度
        BigDecimal decimal = (new BigDecimal(value)).stripTrailingZeros();
        // Precision and scale are taken after stripping trailing zeros: "1234567890123.5" has
        // precision 14 and scale 1, so 13 integer digits exceed 12.
        int precision = decimal.precision();
        int scale = decimal.scale();
        // A null limit is not checked; "100" strips to 1E+2 with scale -2, giving 1 - (-2) = 3
        // integer digits. A non-numeric value throws NumberFormatException from the BigDecimal
        // constructor.
        return (null == decimalLen || scale <= decimalLen) && (null == integerLen || precision - scale <= integerLen);
    }
}
