/*
 * Imports invoice-issue applications from an Excel workbook into sim_original_bill records.
 * uploadFile checks permission and row count, then reads the detail sheet and an optional
 * special-business sheet against JSON column templates. It normalises the row maps in place with
 * fillOrgInfo, fillInData and fillInExtraData, and only then calls checkOriginalBill. That method
 * groups rows by bill number and validates each bill as its own task on a thread pool, sharing
 * per-organisation caches and one concurrent error map. Bills that pass every check become
 * DynamicObjects that are matched, cleaned and saved; cell errors go back into an error workbook.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.invoice.ReductionTaxTypeEnum;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.enums.MedicalInsuranceTypeEnum;
import kd.imc.sim.common.enums.SeatClassTypeEnum;
import kd.imc.sim.common.enums.TransportTypeEnum;
import kd.imc.sim.common.enums.TravelerCardTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 原始底账导入
 */
/**
 * Excel 导入申请管理
 */
/**
 * Holds, among others, the checks that validate real-estate sale/lease and building service
 * details of an imported original bill.
 */
/**
 * Plugin that imports original bills from Excel.
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);
    /**
     * Resource folder from which both JSON column templates, the detail one and the
     * special-business one, are read by ExcelHelper.readTemplate.
     */
    private static final String TEMPLATE_DIR = "excel_templates";
    //明细模板
    private static final String TEMPLATE_JSON_NAME = "originalBill.json";
    //特定业务模板
    private static final String TEMPLATE_EXTRA_JSON_NAME = "originalBillSpecialType.json";
    public static final int GOODSNAME_LENGTH = 92;
    /**
     * Limit in GBK bytes (a Chinese character counts as two) for the unit of measure;
     * checkItemCommon either cuts a longer unit to this size or reports it, depending on the
     * organisation's over-long field setting.
     */
    public static final int UNIT_LENGTH = 22;
    /**
     * Limit in GBK bytes for the specification on invoices that are not all-electronic;
     * all-electronic invoices use a 150-character limit in checkItemCommon instead.
     */
    public static final int SPECIFICATION_LENGTH = 40;
    /**
     * Traveler columns of the special-business sheet; checkAndDeleteNullTraveler keeps a traveler
     * row only when at least one of these eight keys holds a non-blank value.
     */
    private static final List<String> TRAVELERS_KEYS = Arrays.asList("traveler", "travelercardtype", "travelercardno", "traveldate", "travelerstartplace", "travelerendplace", "travelertransporttype", "travelerseatclass");

    /**
     * Runs when the import dialog opens. It hides the file panel and binds the device-number field
     * jqbh to the devices of the current organisation; writeDefaultData later copies that jqbh
     * value into every row, and checkOriginalBill uses it to load the device record used by the
     * drawer strategy.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", RequestContext.get().getOrgId(), null);
    }

    /**
     * Handles an uploaded workbook from start to finish. It checks the import permission, rejects
     * empty or oversized sheets, and parses both sheets. It normalises and validates the rows,
     * then matches, cleans and saves the bills that passed. Any exception inside the Excel branch
     * is caught and shown as an error notification, so a failure during parsing or saving leaves
     * the dialog open.
     */
    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.BDM_TITLE_IMPORT);

        // The suffix keeps its dot, so "bills.xlsx" gives ".xlsx"; the same suffix is used both
        // for the Excel test and for naming the error workbook.
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        // A file that ExcelHelper does not accept as Excel falls through without any message.
        if (ExcelHelper.isExcelFile(suffix)) {
            try {
                // Row index 1 holds the column headers and data starts at index 2. With
                // getLastRowNum() = 11 the data count is 11 - 2 + 1 = 10.
                int startRow = 2;
                int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;

                // Both limits are checked before any template is read; for example 20001 data rows
                // stop the import with the 20000-row tip and nothing is parsed.
                if (dataNum < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                } else if (dataNum > 20000) {
                    this.getView().showTipNotification(ResManager.loadKDString("一次最多引入20000行“明细”信息。", "OriginalBillImportPlugin_131", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }

                // Column definitions come from the JSON template, their names are adjusted for the
                // sim_original_bill entity, and getFileFields binds them to the real header row
                // (startRow - 1), so column positions follow the uploaded sheet rather than a
                // fixed layout.
                List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);

                // Must run before doParse, because it switches off GBK length checking on buyer
                // and seller fields that doParse would otherwise enforce cell by cell.
                dealSetGbkRuleMethod(workbook, fileFields, startRow);

                // Keyed by field code, and the first definition wins on a duplicate code. Every
                // later check uses this map to find the cell an error message belongs to.
                Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                // Concurrent because the worker tasks in checkOriginalBill write into it at the
                // same time. doParse also records its parse errors here, so one map ends up
                // holding all messages. Initial capacity is half the data row count.
                Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
                // Each parsed row becomes a map of field code to cell text; the later code also
                // reads "row" (the POI Row used as error anchor) and "flag" (false when the row
                // failed parsing) from these maps.
                List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
                // A sheet whose rows all parse to nothing gets the same "fill in data" tip as an
                // empty sheet.
                if (CollectionUtils.isEmpty(list)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin", new Object[0]),
                            CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }

                //获取特殊业务sheet
                Sheet extraSheet = workbook.getSheet(ResManager.loadKDString("2-特定业务信息（仅数电票适用）", "OriginalBillImportPlugin_132", "imc-sim-formplugin", new Object[0]));
                // Without the special-business sheet, extraList stays empty and extraFieldMap
                // stays empty. Each bill then gets a null list in checkOriginalBill, and
                // fillInAndCheckSpecialTypeData returns at once.
                List<Map<String, Object>> extraList = new ArrayList<>(4);
                Map<String, FileField> extraFieldMap = new HashMap<>();
                if (extraSheet != null) {
                    // The special-business sheet sits one row lower than the detail sheet: its
                    // headers are at index startRow (2) and its data starts at index 3.
                    List<FileField> extraFileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_EXTRA_JSON_NAME);
                    List<FileField> extraFileFields = ExcelHelper.getFileFields(extraSheet.getRow(startRow), extraFileFieldList);
                    extraFieldMap = extraFileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                    // Parse errors of this sheet go into the same errMap, so the result workbook
                    // reports both sheets together.
                    extraList = ExcelHelper.doParse(extraSheet, extraFileFields, startRow + 1, true, errMap);
                }

                // The order matters. fillOrgInfo resolves orgid from orgcode, and fillInData turns
                // labels into codes, fills missing bill numbers and inserts discount rows.
                // fillInExtraData fills placeholder bill numbers on special rows. All three mutate
                // the maps that checkOriginalBill then groups by billno.
                fillOrgInfo(list);
                fillInData(list);
                fillInExtraData(extraList);
                //校验数据
                Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, extraList, extraFieldMap, errMap);
                // Holds only the bills that passed every check; failed bills never reach matching,
                // special-character removal or saving.
                List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
                // 自动找关联票据
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                billMatchHelper.matchAll(objs, "1");

                BotpHelper.dealPushArFields(objs.toArray(new DynamicObject[0]));
                //去除特殊字符
                removeSpecialChars(objs);
                //存储数据
                ImcSaveServiceHelper.save(objs);

                // successSize counts detail rows, not bills, and list.size() also counts rows
                // including the discount rows fillInData inserted. Bills of 4, 2 and 1 rows that
                // all pass therefore give 7 on both sides.
                int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                // Full success resets the file, asks the parent to refresh and closes. Otherwise
                // the valid bills have already been saved above, and the error workbook is offered
                // with the total and success counts.
                if (successSize == list.size()) {
                    super.resetFile();
                    this.getView().returnDataToParent("refresh");
                    this.getView().close();
                } else {
                    ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this,
                            "sim_original_bill_import", "sim_inv_import_result");
                }

            } catch (Exception e) {
                // Falls back to toString when the message is blank, so the notification never
                // shows empty text.
                this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
                LOGGER.error("原始单据导入出错", e);
            }
        }
    }

    /**
     * Decides, before parsing, whether GBK byte limits should apply to buyer and seller name, tax
     * number, bank and address. The first pass collects rows whose invoice type fails
     * InvoiceType.checkIsTaxInvoice, using the template default when the cell is blank. The second
     * pass visits those rows and switches the flag off on the shared FileField objects. Because
     * one FileField serves every row, a single such row turns the check off for the whole sheet.
     */
    private void dealSetGbkRuleMethod(Workbook workbook, List<FileField> fileFields, int startRow) {
        Sheet sheet = workbook.getSheetAt(0);
        if (null == sheet) {
            return;
        }
        Set<Integer> idxSet = new HashSet<>(fileFields.size());
        // getLastRowNum is zero-based, so the loop bound is inclusive.
        int rowNum = sheet.getLastRowNum();
        for (int i = startRow; i <= rowNum; i++) {
            Row row = sheet.getRow(i);
            // Rows that are blank or have no physical cells are skipped in both passes, matching
            // how doParse ignores them.
            if (!ExcelHelper.isRowNotEmpty(row) || row.getPhysicalNumberOfCells() <= 0) {
                continue;
            }
            try {
                for (FileField field : fileFields) {
                    String fieldCode = field.getFieldCode();
                    if ("invoicetype".equals(fieldCode)) {
                        // Template column indexes are one-based, while POI cell indexes are
                        // zero-based.
                        int index = field.getColIndex() - 1;
                        String invoiceType = ExcelHelper.getStringValueFromCell(row.getCell(index));
                        if (StringUtils.isBlank(invoiceType) && StringUtils.isNotBlank(field.getDefaultValue())) {
                            invoiceType = field.getDefaultValue();
                        }
                        if (!InvoiceType.checkIsTaxInvoice(invoiceType)) {
                            // Only the invoicetype column matters for the decision, so the field
                            // loop stops at the first hit for this row.
                            idxSet.add(i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A row whose invoice type cannot be read is logged and left out of the set; GBK
                // checks stay on for it.
                LOGGER.error(e);
            }
        }
        // The second pass repeats the emptiness test so that only real data rows marked in the
        // first pass reach the field updates.
        for (int i = startRow; i <= rowNum; i++) {
            if (idxSet.contains(i)) {
                Row row = sheet.getRow(i);
                if (!ExcelHelper.isRowNotEmpty(row) || row.getPhysicalNumberOfCells() <= 0) {
                    continue;
                }
                for (FileField field : fileFields) {
                    String fieldCode = field.getFieldCode();
                    if ("buyertaxno".equals(fieldCode) || "buyername".equals(fieldCode) || "buyerbank".equals(fieldCode) || "buyeraddr".equals(fieldCode)) {
                        field.setGbkLength(false);
                    } else if ("salertaxno".equals(fieldCode) || "salername".equals(fieldCode) || "salerbank".equals(fieldCode) || "saleraddr".equals(fieldCode)) {
                        field.setGbkLength(false);
                    }
                }
            }
        }
    }

    /**
     * 去除特殊字符
     */
    private void removeSpecialChars(List<DynamicObject> objs) {
        // The characters to strip come from one configuration entry as a comma-separated list; a
        // blank or missing entry disables stripping for the whole import.
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isRepalce = StringUtils.isNotBlank(specialChars);
        if (isRepalce) {
            for (DynamicObject bill : objs) {
                // Only goods name and specification of item rows are cleaned; header fields such
                // as buyer name keep what was imported.
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    replaceItemSpecialChars(item, specialChars);
                }
            }
        }
    }

    /**
     * 替换明细字段中的特殊字符
     */
    private void replaceItemSpecialChars(DynamicObject item, String specialChars) {
        // Each comma-separated token is removed from goods name and then from specification, and
        // each cleaned value is also written to its ori* field. With tokens "#,&" and goods name
        // "A#B&C" both goodsname and origoodsname become "ABC". Any exception is swallowed, so a
        // failure leaves the fields set so far and the bill is still saved.
        try {
            // A token may be longer than one character; "ab,#" yields the tokens "ab" and "#".
            String[] charArray = specialChars.split(",");
            String goodsName = item.getString("goodsname");
            for (String c : charArray) {
                goodsName = getReplacedChar(goodsName, c);
            }
            item.set("goodsname", goodsName);
            item.set("origoodsname", goodsName);

            String specification = item.getString("specification");
            for (String c : charArray) {
                specification = getReplacedChar(specification, c);
            }
            item.set("specification", specification);
            item.set("orispecification", specification);
        } catch (Exception e) {
            //暂不处理
        }
    }

    /**
     * Removes every occurrence of c, then repeats while the removal has created a new occurrence.
     * With c = "ab", "aabb" becomes "ab" on the first pass and "" on the second. A blank input is
     * returned unchanged.
     */
    private String getReplacedChar(String goodsName, String c) {
        // an empty token would be found again forever
        if (StringUtils.isBlank(goodsName) || c.isEmpty()) {
            return goodsName;
        }
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        }
        return getReplacedChar(result, c);
    }

    /**
     * Prepares special-business rows before grouping. A row without billno gets "extrabillno" plus
     * its index, for example the fourth row gets "extrabillno3", so it is grouped under that key
     * and attaches to no detail bill unless one carries the same number. The evidence type label
     * is mapped to its code, and an unknown or missing label becomes "", which
     * checkAllEleDeduction later reports as blank.
     */
    private void fillInExtraData(List<Map<String, Object>> extraList) {
        for (int i = 0; i < extraList.size(); i++) {
            Map<String, Object> extraBill = extraList.get(i);
            String billNo = (String) extraBill.get("billno");
            if (StringUtils.isBlank(billNo)) {
                extraBill.put("billno", "extrabillno" + i);
            }
            String evidenceType = (String) extraBill.getOrDefault("evidencetype", "");
            extraBill.put("evidencetype", InvoiceConstant.NEW_ALL_E_DEDUCTION_MAP.getOrDefault(evidenceType, ""));
        }
    }

    /**
     * 校验发票数据并组装校验通过的开票申请单
     *
     * @param list                    数据
     * @return 成功条数（successSize）及组装好的单据（objs）
     */

    private Map<String, Object> checkOriginalBill(List<Map<String, Object>> list, Map<String, FileField> fieldMap,
                                                  List<Map<String, Object>> extraList, Map<String, FileField> extraFieldMap,
                                                  Map<String, String> errMap) {

        // When bill status is routed by business-field conditions, status must be computed from
        // each built bill, so the per-org status caches are not created; otherwise status depends
        // only on the organisation and is cached per org. The two maps are therefore null exactly
        // when fieldRouted is true and are read only in the non-routed branch.
        boolean fieldRouted = BillHelper.isOriginalBillFieldConditionConfigured();

        // 当根据业务字段路由时，状态获取需要到具体的表单实体里
        Map<Object, String> originalBillStatusOrgMap = fieldRouted ? null : new ConcurrentHashMap<>(1);
        Map<Object, String> comprehensiveStatusOrgMap = fieldRouted ? null : new ConcurrentHashMap<>(1);
        // Groups detail rows by bill number in file order (LinkedHashMap). The first row of each
        // group doubles as the bill header: header checks and bill-level error messages use it.
        // fillInData has already filled any blank billno, so no group key is null.
        Map<String/* 单据编号 */, List<Map<String, Object>>/* 单据发票明细 */> invoiceListMap =
                list.stream().collect(Collectors.groupingBy(map -> (String) map.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));

        //扩展字段（按单据编号分组）
        Map<String/* 单据编号 */, List<Map<String, Object>>/* 扩展行 */> extraMap =
                extraList.stream().collect(Collectors.groupingBy(k -> (String) k.get("billno"),
                        LinkedHashMap::new, Collectors.toList()));

        // One task is submitted per entry, and the latch below is sized to the same count, so
        // every task must count down exactly once.
        Set<Map.Entry<String, List<Map<String, Object>>>> entries = invoiceListMap.entrySet();
        // Each bill is validated as a separate task on this pool; the tasks share the caches,
        // errMap and result list declared in this method.
        ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
        //统计所有线程是否运行完
        CountDownLatch countdownlatch = new CountDownLatch(entries.size());
        // 成功条数
        AtomicLong successSize = new AtomicLong(0);
        // Counts down per bill on the submitting thread before the task starts. The first bill
        // gets suffix 9999 and the second 9998, so with batch number B the sequences read
        // 100_B_9999, 100_B_9998, following file order.
        int serialNo = 9999;
        String batchNumber = "100_" + UUID.getBatchNumber() + '_';
        //批量插入的数据，线程安全的List
        List<DynamicObject> originBillDynamicObjectList = Collections.synchronizedList(new ArrayList<>(invoiceListMap.size()));
        // Captured on the calling thread because pool threads do not carry the user's request
        // context; each task installs a copy of it before doing any work.
        RequestContext context = RequestContext.get();

        // 导入excel使用的字段集合, 用于对导入功能进行配置
        Set<String> importFieldSet = new HashSet<>(fieldMap.size());
        // Records which columns the uploaded header really had; writeBillShowConfig uses it to
        // tell a show* flag taken from the file apart from one that must come from system
        // parameters.
        for (Map.Entry<String, FileField> entry : fieldMap.entrySet()) {
            importFieldSet.add(entry.getKey());
        }

        //处理自定义字段
        List<FileField> isvFieldList = ExcelHelper.getIsvFieldList(fieldMap);
        // Shared by all tasks for ExcelHelper.setIsvField, hence synchronized.
        Map<String, Object> isvValMap = Collections.synchronizedMap(new HashMap<>(16));
        // Entity metadata loaded once and handed to setIsvField for every bill.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sim_original_bill");

        // Per-organisation caches shared by all tasks. Each lookup below tests the map, loads on a
        // miss and stores the result, so an organisation's operators, seller data, settings, tax
        // org and drawer strategy are normally loaded once per import instead of once per bill.
        Map<Long, Map<Object, Object>> orgOperatorNumberPkMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Map<String, DynamicObject>> orgBueryAddrMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, SaleAddrAndPayeeDTO> orgSaleAddrAndPayeeDTOMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, DynamicObject> orgIssueInvSettingMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Boolean> orgIsTobaccoEnterpriseMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, String> orgCheckPhoneMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, Long> orgTaxOrgIdMap = Collections.synchronizedMap(new HashMap<>(4));
        Map<Long, DrawerStrategyDTO> orgDrawerStrategyMap = Collections.synchronizedMap(new HashMap<>(4));

        // Bills are submitted in file order, but the tasks may finish in any order.
        for (Map.Entry<String, List<Map<String, Object>>> entry : entries) {
            // 设置单据序列号
            String originbillseq = batchNumber + serialNo;
            // The sequence is stored on the first row, which later becomes the bill header through
            // map2DynamicObject.
            entry.getValue().get(0).put("originbillseq", originbillseq);
            serialNo--;
            // Everything inside the lambda runs on a pool thread. Every path, including the early
            // returns, ends in the finally block that counts the latch down.
            executorService.execute(() -> {
                try {
                    // Makes RequestContext.get() inside this task return the importing user and
                    // organisation, which the permission check, creator and drawer defaults rely
                    // on.
                    RequestContext.copyAndSet(context);

                    // 单据行
                    Map<String, Object> originalBill = entry.getValue().get(0);
                    // The first row's POI Row anchors all bill-level error messages.
                    Row invoiceRow = (Row) originalBill.get("row");
                    // Most checks below clear this flag and carry on instead of returning, so one
                    // pass reports every error of the bill; only the org, permission, matching and
                    // duplicate checks stop the task early.
                    boolean checkFlag = true;
                    // Holds the message of a MsgException from matching; it is reported only after
                    // the electronic-paper flag has been decided.
                    String error = "";

                    // A blank orgid means fillOrgInfo found no organisation for the typed orgcode.
                    // The bill is rejected with that code in the message, and the finally block
                    // still counts down.
                    if (StringUtils.isBlank(originalBill.get("orgid"))) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(
                                ResManager.loadKDString("组织编码%s在系统中不存在。", "OriginalBillImportPlugin_313",
                                        "imc-sim-formplugin", new Object[0]), originalBill.get("orgcode")),
                                errMap);
                        return;
                    }

                    // A permission result other than 1 rejects the whole bill; the check is per
                    // organisation, so one file can mix permitted and refused organisations.
                    Long orgId = Long.parseLong(originalBill.get("orgid").toString());
                    if (PermissionServiceHelper.checkPermission(
                            Long.valueOf(Long.parseLong(RequestContext.get().getUserId())),
                            orgId, "sim", "sim_original_bill", ImcPermItemEnum.IMC_IMPORT.getPermId()) != 1) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                String.format(
                                ResManager.loadKDString("当前用户没有%s组织的“开票申请单导入”权限。", "OriginalBillImportPlugin_314",
                                        "imc-sim-formplugin", new Object[0]), originalBill.get("orgcode")),
                                errMap);
                        return;
                    }
                    // 创建单据
                    DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    // This first object is used only as input to getAddrAndPayee below. The object
                    // that is saved is built later from the header map after all filling and
                    // checks have run.
                    DynamicObjectUtil.map2DynamicObject(originalBill, bill);
                    // 创建人
                    bill.set("creator", RequestContext.get().getUserId());


                    // 根据当前组织查询开票人
                    Map<Object, Object> operatorNumberPkMap;
                    // Maps operator number to primary key for this organisation, so fillInOperator
                    // can turn the operator number typed in the sheet into a record id.
                    if (orgOperatorNumberPkMap.containsKey(orgId)) {
                        operatorNumberPkMap = orgOperatorNumberPkMap.get(orgId);
                    } else {
                        // Operators are loaded with the organisation's operator filter and keyed
                        // by their number field.
                        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bdm_operator_info",
                                "number", ImcBaseDataHelper.getOperatorFilter(orgId).toArray());
                        operatorNumberPkMap = operatorMap.values().stream().collect(
                                Collectors.toMap(k -> k.get("number"), DataEntityBase::getPkValue));
                        orgOperatorNumberPkMap.put(orgId, operatorNumberPkMap);
                    }

                    // 根据组织和购方名称获取购方地址信息
                    Map<String, DynamicObject> bueryAddrMap = getBueryAddrMap(orgBueryAddrMap, orgId, (String) originalBill.get("buyername"));

                    // 获取销方地址及账号
                    SaleAddrAndPayeeDTO saleAddrAndPaye;
                    // Seller address and payee data are derived once per organisation.
                    // getAddrAndPayee receives the first bill of that organisation, and later
                    // bills of the same organisation reuse its result.
                    if (orgSaleAddrAndPayeeDTOMap.containsKey(orgId)) {
                        saleAddrAndPaye = orgSaleAddrAndPayeeDTOMap.get(orgId);
                    } else {
                        saleAddrAndPaye = OriginalBillPluginAddControl.getAddrAndPayee(TaxUtils.getSaleInfoByOrg(orgId),
                                bill);
                        orgSaleAddrAndPayeeDTOMap.put(orgId, saleAddrAndPaye);
                    }

                    // 字段超长处理方式：拆分或提示
                    boolean isSplit, isHint;
                    // The organisation's over-long field setting yields two booleans. Split cuts
                    // over-long values and hint reports them; when neither value matches,
                    // checkItemCommon lets over-long unit and goods name through unchanged.
                    if (orgIssueInvSettingMap.containsKey(orgId)) {
                        DynamicObject issueInvSetting = orgIssueInvSettingMap.get(orgId);
                        isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                        isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                    } else {
                        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(orgId);
                        isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                        isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                                .equals(issueInvSetting.getString("fieldtolong"));
                        orgIssueInvSettingMap.put(orgId, issueInvSetting);
                    }

                    boolean isTobaccoEnterprise;
                    // Tobacco status is looked up from the seller tax number in upper case and is
                    // used by normalRowType to refuse tobacco goods for non-tobacco sellers on
                    // paper-style invoices.
                    if (orgIsTobaccoEnterpriseMap.containsKey(orgId)) {
                        isTobaccoEnterprise = orgIsTobaccoEnterpriseMap.get(orgId);
                    } else {
                        // 判断销方是否为烟草企业
                        isTobaccoEnterprise = TaxUtils.isTobaccoEnterprise(saleAddrAndPaye.getSaleTaxNo().toUpperCase());
                        orgIsTobaccoEnterpriseMap.put(orgId, isTobaccoEnterprise);
                    }

                    //查询组织的手机号校验配置
                    String checkPhone;
                    // The phone-check setting decides later whether an electronic invoice must
                    // carry a delivery phone or email.
                    if (orgCheckPhoneMap.containsKey(orgId)) {
                        checkPhone = orgCheckPhoneMap.get(orgId);
                    } else {
                        checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(orgId);
                        orgCheckPhoneMap.put(orgId, checkPhone);
                    }

                    long taxOrgId;
                    // Tax organisation derived from the seller tax number and written to taxorg on
                    // successful bills.
                    if (orgTaxOrgIdMap.containsKey(orgId)) {
                        taxOrgId = orgTaxOrgIdMap.get(orgId);
                    } else {
                        taxOrgId = RedInfoHelper.getTaxOrgId(saleAddrAndPaye.getSaleTaxNo());
                        orgTaxOrgIdMap.put(orgId, taxOrgId);
                    }

                    DrawerStrategyDTO drawerStrategy;
                    // Drawer strategy for this organisation; getDrawer uses it to choose drawer,
                    // payee and reviewer.
                    if (orgDrawerStrategyMap.containsKey(orgId)) {
                        drawerStrategy = orgDrawerStrategyMap.get(orgId);
                    } else {
                        // 开票信息-查询开票人策略-缓存
                        drawerStrategy = DrawerStrategyHelper.getDrawerStrategyFromCache(orgId);
                        orgDrawerStrategyMap.put(orgId, drawerStrategy);
                    }

                    // 设置设备信息
                    DynamicObject devDynamicObject;
                    // With no device number chosen in the dialog, an empty device object is used,
                    // so a strategy that reads names from the device yields empty values.
                    if (StringUtils.isBlank(getModel().getValue("jqbh"))) {
                        devDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
                    } else {
                        // 开票机号
                        devDynamicObject = EquipmentUtil.getEquipmentDynamicObject(orgId, getModel().getValue("jqbh"));
                    }

                    // Matches seller, buyer title and goods data into the row maps. A MsgException
                    // is turned into a bill-level error, while other exceptions are absorbed
                    // inside matchingOriginalBill.
                    try {
                        matchingOriginalBill(entry.getValue(), saleAddrAndPaye, orgId);
                    } catch (MsgException e) {
                        error = e.getErrorMsg();
                    }

                    // 根据业务规则设置电子票面
                    Object salerTaxNo = originalBill.get("salertaxno");
                    Object invoiceType = originalBill.get("invoicetype");
                    // Some seller and invoice-type combinations are issued as electronic paper;
                    // setting iselepaper to "1" makes every later all-electronic rule apply to
                    // this bill too.
                    if (AllEleAuthHelper.elePaperSetValue(salerTaxNo, invoiceType)) {
                        originalBill.put("iselepaper", "1");
                    }
                    // 判断是否是全电发票
                    boolean isAllEle = InvoiceUtils.isAllEInvoice((String) invoiceType)
                            || "1".equals(originalBill.get("iselepaper"));

                    // 重复：组织+开票申请单编号
                    QFilter qFilter = new QFilter("orgid", "=", orgId).and("billno", "=",
                            entry.getKey());

                    // A matching error wins over the duplicate check. Either one rejects the whole
                    // bill with a single message on the billno cell and skips all further checks.
                    if (StringUtils.isNotEmpty(error)) {
                        // 单据匹配失败
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), error, errMap);
                        return;
                    } else if (QueryServiceHelper.exists("sim_original_bill", qFilter.toArray())) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                ResManager.loadKDString("当前组织下“开票申请单编号”已存在。", "OriginalBillImportPlugin_134",
                                        "imc-sim-formplugin", new Object[0]),
                                errMap);
                        return;
                    }

                    // Null when the special-business sheet has no row with this bill number, in
                    // which case fillInAndCheckSpecialTypeData does nothing.
                    List<Map<String, Object>> extraBillList = extraMap.get(entry.getKey());
                    // 填充特殊类型数据
                    fillInAndCheckSpecialTypeData(originalBill, extraBillList);

                    // 校验机动车
                    if (!checkMotorVehicle(entry.getValue(), fieldMap, errMap)) {
                        checkFlag = false;
                    }

                    // 开票人
                    fillInOperator(operatorNumberPkMap, originalBill);

                    // 填充销方、购方信息
                    fillInSaleAndBuyerData(originalBill, saleAddrAndPaye, bueryAddrMap);

                    // 主单校验，作为错误信息预处理
                    Map<String, String> billErrMap = new HashMap<>(entry.getValue().size());
                    // 主单校验
                    checkOrigianlBillMain(billErrMap, originalBill, fieldMap);

                    // 扣除额校验
                    checkDeduction(originalBill, entry, fieldMap, billErrMap);

                    // 折扣校验
                    checkDiscount(entry, fieldMap, billErrMap);

                    // 填充开票信息
                    fillInDrawerInfo(drawerStrategy, devDynamicObject, originalBill);

                    // 单据校验有错误，汇总到错误信息并标记失败
                    if (billErrMap.size() != 0) {
                        // Header, deduction and discount checks write only into the local
                        // billErrMap, so whether they found anything can be seen here. Merging it
                        // into errMap marks the bill failed; checks after this point write into
                        // errMap directly and clear checkFlag themselves.
                        errMap.putAll(billErrMap);
                        checkFlag = false;
                    }

                    // 组装待导入开票明细
                    DynamicObject originBillDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                    // Built after matching, operator, seller/buyer and drawer filling, so those
                    // values reach the saved bill; item rows are not taken from the map here but
                    // added one by one below through saveOriginBillItem.
                    DynamicObjectUtil.map2DynamicObject(originalBill, originBillDynamicObject);
                    // Copies the custom (isv) columns of the first row onto the header object.
                    ExcelHelper.setIsvField(originBillDynamicObject, originalBill, mainEntityType, isvFieldList, isvValMap);

                    // 待导入开票申请单头金额合计,初始
                    BigDecimal totalTax, totalAmount, totalTaxAmount, totalAmountAllDiscount, totalTaxAmountAllDiscount;
                    // Running totals over saved item rows, including discount rows and the
                    // discount rows generated from a whole-bill discount.
                    totalTax = totalAmount = totalTaxAmount = BigDecimal.ZERO;
                    // 不含税金额(整单折扣用)
                    totalAmountAllDiscount = totalTaxAmountAllDiscount = BigDecimal.ZERO;
                    // 待导入开票申请单行表
                    List<Map<String, Object>> itemList = entry.getValue();
                    // Empty at this point; every item row of the saved bill is appended below.
                    DynamicObjectCollection originBillDynamicObjectCollection = originBillDynamicObject
                            .getDynamicObjectCollection("sim_original_bill_item");
                    // 明细税率集合
                    Set<String> taxRateSet = new HashSet<>(originBillDynamicObjectCollection.size());

                    // Any exception in item processing is logged and fails the bill, but execution
                    // still continues with the red-invoice section so its messages are recorded
                    // too.
                    try {
                        // 优化性能，在for循环外部定义一些全局变量
                        HashSet<Integer> tobaccoHashSet = new HashSet<>();
                        // Number of whole-bill discount rows; more than one is an error.
                        int allDiscountSize = 0;
                        // Stays null when the bill has no whole-bill discount row, and every
                        // whole-bill discount step below tests for null.
                        BigDecimal allDiscountAmount = null;
                        // Gets 1 for whole-bill discount rows and 0 for every other row, so a set
                        // of exactly {1} means the bill has nothing but whole-bill discount rows.
                        HashSet<Integer> allDiscountSet = new HashSet<>();
                        // Last non-empty deduction found among the rows; a whole-bill discount is
                        // refused when it is set.
                        String deduction = null;

                        // 行性质
                        String rowType;
                        // 备注长度校验
                        String remark = (String) originalBill.get("invoiceremark");
                        // When the organisation allows cutting, an over-long remark is shortened
                        // instead of reported.
                        boolean isCut = InvoiceUtils.isCutRemark(orgId);
                        // All-electronic invoices allow 450 characters, others 230 GBK bytes. A
                        // remark of 120 Chinese characters is 240 bytes, so it is too long on a
                        // paper-style invoice but fine on an all-electronic one.
                        if (isAllEle) {
                            // String.valueOf turns a missing remark into "null", which is far
                            // below the limit, so a missing remark passes.
                            if (String.valueOf(remark).length() > 450) {
                                if (isCut) {
                                    remark = InvoiceUtils.cutRemarkChar(remark, 450);
                                } else {
                                    ExcelHelper.setErrorMessage(invoiceRow,
                                                    fieldMap.get("invoiceremark"),
                                                    String.format(
                                                    ResManager.loadKDString("“备注”字符长度应小于等于%s个字符。",
                                                            "OriginalBillImportPlugin_326", "imc-sim-formplugin",
                                                            new Object[0]),
                                                            450),
                                                    errMap);
                                    checkFlag = false;
                                }
                            }
                        } else {
                            if (GBKUtils.getGBKLength(remark) > 230) {
                                if (isCut) {
                                    remark = GBKUtils.cutGBKString(remark, 230);
                                } else {
                                    ExcelHelper.setErrorMessage(invoiceRow,
                                            fieldMap.get("invoiceremark"),
                                                    String.format(
                                                    ResManager.loadKDString(
                                                            "“备注”字节长度应小于等于%s个字节,一个汉字占两个字节。",
                                                            "OriginalBillImportPlugin_327", "imc-sim-formplugin",
                                                            new Object[0]),
                                                            230),
                                                    errMap);
                                    checkFlag = false;
                                }
                            }
                        }
                        originalBill.put("invoiceremark", remark);
                        // Collects every row except whole-bill discount rows; the whole-bill
                        // discount row itself is not saved but is replaced by generated discount
                        // rows after each goods row.
                        List<Map<String, Object>> newItemList = new ArrayList<>();

                        // Organisation setting that lets checkItemCommon cut an over-long
                        // specification instead of reporting it.
                        boolean isCutSpec = InvoiceUtils.isCutSpecification(orgId);
                        for (int i = 0; i < itemList.size(); i++) {
                            Map<String, Object> originalItemMap = itemList.get(i);
                            String policylogo = (String) originalItemMap.get("policylogo");
                            // A blank policy flag is stored as "0" before
                            // checkTaxpremarkAndTaxRate reads it.
                            if (StringUtils.isBlank(policylogo)) {
                                originalItemMap.put("policylogo", "0");
                            }
                            Row row = (Row) originalItemMap.get("row");
                            // 行数据初始化校验未通过
                            if (!(Boolean) originalItemMap.get("flag")) {
                                // flag false means doParse rejected a cell in this row; the row is
                                // still checked so its other problems are reported as well.
                                checkFlag = false;
                            }
                            // 把扣除额取出来，最后设置到行上

                            String deductionItem = (String) originalItemMap.get("deduction");
                            // Only the deduction is remembered, not its row; it is used after the
                            // loop to refuse a deduction combined with a whole-bill discount.
                            if (!StringUtils.isEmpty(deductionItem)) {
                                deduction = deductionItem;
                            }
                            // Row kinds here are "0" whole-bill discount, "1" discount row, "2"
                            // goods row and "3" goods row followed by its discount row.
                            rowType = (String) originalItemMap.get("rowtype");

                            // A whole-bill discount row is validated here and then left out of
                            // newItemList.
                            if ("0".equals(rowType)) {
                                // 处理整单折扣行
                                if (i != 0) {
                                    // Only position 0 is accepted, which is also what lets the
                                    // rows after it add to the discount base below.
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                                    ResManager.loadKDString("整单折扣行需位于“单据首行”。",
                                                    "OriginalBillImportPlugin_135", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }

                                // fillInData copied the sheet's discount amount into amount for
                                // this row kind.
                                String allDiscountAmountStr = (String) originalItemMap
                                        .get("amount");
                                if (StringUtils.isEmpty(allDiscountAmountStr)) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                                    ResManager.loadKDString("整单折扣行的“折扣金额”不能为空。",
                                                    "OriginalBillImportPlugin_136", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }else{
                                    // Kept as typed; the sign is forced negative after the loop.
                                    allDiscountAmount = new BigDecimal(allDiscountAmountStr);
                                }

                                // A zero discount amount is refused as well as an empty one.
                                if(MathUtils.isZero(new BigDecimal(allDiscountAmountStr))){
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"),
                                            ResManager.loadKDString("整单折扣行的“折扣金额”不能为0。",
                                                    "OriginalBillImportPlugin_137", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }

                                allDiscountSize++;
                                allDiscountSet.add(1);
                            } else {
                                // Every row kind other than "0" goes through the item checks,
                                // including discount rows "1", which carry their own amount and
                                // tax.
                                boolean normalRowTypeCheckFlag = normalRowType(fieldMap, errMap, isSplit, isHint,
                                        isTobaccoEnterprise, tobaccoHashSet, originalItemMap, row, isAllEle, isCutSpec);
                                if(!normalRowTypeCheckFlag){
                                    checkFlag = false;
                                }
                                // Added even when its checks failed, so the totals and messages
                                // still cover it; checkFlag already holds the failure.
                                newItemList.add(originalItemMap);
                                // 整单折扣行存在，则计算折扣金额计算需要的总金额和总税额
                                if (allDiscountAmount != null) {
                                    // 只算普通行的，赠品不算
                                    if ("2".equals(rowType)) {
                                        // Only rowtype "2" rows form the whole-bill discount base;
                                        // "3" rows already have their own discount and "1" rows
                                        // are discounts. Because the whole-bill discount row must
                                        // be first, allDiscountAmount is already set when these
                                        // rows arrive.
                                        totalAmountAllDiscount = totalAmountAllDiscount
                                                .add(new BigDecimal(originalItemMap.get("amount").toString()));
                                        totalTaxAmountAllDiscount = totalTaxAmountAllDiscount
                                                .add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                    }
                                }
                                // A row without a tax value cannot be totalled, so the bill fails;
                                // the header totals include every kind of row kept, discount rows
                                // subtracting because their amounts are negative.
                                if (null != originalItemMap.get("tax")) {
                                    // 这里总各种金额是包含赠品的
                                    totalTaxAmount = totalTaxAmount
                                            .add(new BigDecimal(originalItemMap.get("taxamount").toString()));
                                    totalAmount = totalAmount
                                            .add(new BigDecimal(originalItemMap.get("amount").toString()));
                                    totalTax = totalTax.add(new BigDecimal(originalItemMap.get("tax").toString()));
                                } else {
                                    checkFlag = false;
                                }
                                // Marks that the bill has at least one row that is not a
                                // whole-bill discount.
                                allDiscountSet.add(0);
                            }
                        }

                        // 负数单据的折扣行校验
                        for (Map<String, Object> originalItemMap : itemList) {
                            // Both totals below zero mark a negative (red) bill, on which no
                            // discount of any kind is allowed.
                            rowType = (String) originalItemMap.get("rowtype");

                            // 如果为负数
                            if (totalAmount.compareTo(BigDecimal.ZERO) < 0
                                    && totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                                // A whole-bill discount on a negative bill is reported on the
                                // header row.
                                if (allDiscountAmount != null) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"),
                                                ResManager.loadKDString("“负数单据”不能有“整单折扣行”。",
                                                "OriginalBillImportPlugin_138", "imc-sim-formplugin",
                                                new Object[0]),
                                        errMap);
                                }
                                // 负数单 明细行出现折扣行或 整单折扣行 报错
                                if ("1".equals(rowType) || "0".equals(rowType)) {
                                    // Discount rows "1" and whole-bill discount rows "0" are both
                                    // refused on a negative bill.
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("rowtype"),
                                            ResManager.loadKDString("“负数单据”不能有“折扣行”或“整单折扣行”。",
                                                    "OriginalBillImportPlugin_139", "imc-sim-formplugin",
                                                    new Object[0]),
                                            errMap);
                                }
                            }
                        }

                        // 整单折扣行的校验--开始
                        if (allDiscountAmount != null) {
                            // 整单折扣时不能有扣除额
                            if (!StringUtils.isEmpty(deduction)) {
                                // Whole-bill discount and deduction exclude each other, whichever
                                // row carried the deduction.
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("amount"),
                                        ResManager.loadKDString("整单折扣，不能有“扣除额”。",
                                                "OriginalBillImportPlugin_140", "imc-sim-formplugin",
                                                new Object[0]),
                                        errMap);
                            }
                            // 如果折扣行存在，和普通行对比折扣金额
                            if ("1".equals(originalBill.get("hsbz"))) {
                                // 折扣金额应小于累计含税金额
                                if (allDiscountAmount.compareTo(totalTaxAmountAllDiscount) >= 0) {
                                    // With tax-included pricing the discount is compared with the
                                    // tax-included total of the "2" rows, otherwise with their
                                    // tax-excluded total. A discount equal to the base is already
                                    // refused: base 100.00 with discount 100.00 fails, and 99.99
                                    // passes.
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(
                                            ResManager.loadKDString("整单折扣行的“折扣金额”应小于等于%s。",
                                                    "OriginalBillImportPlugin_259", "imc-sim-formplugin",
                                                    new Object[0]),
                                            totalTaxAmountAllDiscount),
                                        errMap);
                                }
                            } else {
                                // 折扣金额应小于累计不含税金额
                                if (allDiscountAmount.compareTo(totalAmountAllDiscount) >= 0) {
                                    checkFlag = false;
                                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("discountamount"),
                                            String.format(
                                            ResManager.loadKDString("整单折扣行的“折扣金额”应小于等于%s。",
                                                    "OriginalBillImportPlugin_259", "imc-sim-formplugin",
                                                    new Object[0]),
                                            totalAmountAllDiscount),
                                        errMap);
                                }
                            }
                        }

                        // 折扣行和整单折扣，不能全是整单折扣行
                        if (allDiscountSet.size() == 1 && allDiscountSet.iterator().next() == 1) {
                            // A bill made only of whole-bill discount rows has nothing to
                            // discount.
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                    ResManager.loadKDString("不能全部为“整单折扣行”。",
                                            "OriginalBillImportPlugin_142", "imc-sim-formplugin",
                                            new Object[0]),
                                    errMap);
                        }

                        // 不能有两行及以上整单折扣行
                        if (allDiscountSize > 1) {
                            // Two or more whole-bill discount rows are refused on the header row,
                            // independent of the position check inside the loop.
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"),
                                    ResManager.loadKDString("“整单折扣行”只能有一行。",
                                            "OriginalBillImportPlugin_143", "imc-sim-formplugin",
                                            new Object[0]),
                                    errMap);
                        }

                        // 整单折扣行的校验--结束

                        // 若原金额为正数需变为负数
                        if(allDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(allDiscountAmount)){
                            // The discount may be typed as positive; it is turned negative here,
                            // so 30 becomes -30 before it is spread over the rows.
                            allDiscountAmount = allDiscountAmount.negate();
                        }

                        // 剩余整单折扣金额，默认为全额
                        BigDecimal surplusAllDiscountAmount = allDiscountAmount;
                        // Iterates a list that grows: each generated discount row is inserted
                        // right after its goods row, and i is moved onto it so the next pass
                        // reaches the following goods row.
                        for (int i = 0; i < newItemList.size(); i++) {
                            Map<String, Object> originalItemMap = newItemList.get(i);

                            // 存明细
                            saveOriginBillItem(originalBill, originBillDynamicObjectCollection, originalItemMap, i);

                            // 收集明细税率，用于设置头上的税率
                            String itemTaxRate = (String) originalItemMap.get("taxrate");
                            // Only non-blank rates are collected; a single distinct rate is later
                            // copied to the header as billtaxrate.
                            if (StringUtils.isNotBlank(itemTaxRate)) {
                                taxRateSet.add(itemTaxRate);
                            }

                            // 根据整单折扣行的金额，去插入折扣行
                            if (allDiscountAmount != null && !"1".equals(originalItemMap.get("rowtype"))
                                    && !"3".equals(newItemList.get(i).get("rowtype"))) {
                                // 根据整单折扣金额，总不含税，总税额，算出折扣比例，根据折扣比例算出对应折扣行的金额
                                // 若原金额为正数需变为负数
                                if(surplusAllDiscountAmount != null && !MathUtils.bigDecimalIsNegativeValue(surplusAllDiscountAmount)){
                                    // The remaining amount is kept negative before each share is
                                    // taken, so subtracting negative shares moves it toward zero.
                                    surplusAllDiscountAmount = surplusAllDiscountAmount.negate();
                                }
                                // The last row gets whatever remains, so rounding cannot leave a
                                // gap. Example, tax-excluded: -10.00 over 33.33, 33.33 and 33.34
                                // gives -3.33, then -3.33, and the last row takes the remaining
                                // -3.34, summing exactly to -10.00.
                                boolean isLastLine = false;
                                if (i == newItemList.size() - 1) {
                                    isLastLine = true;
                                }
                                // Builds a discount row from the goods row's data with this row's
                                // share of the discount.
                                Map<String, Object> newDiscountMap = addZKLineByAllDiscount(
                                        allDiscountAmount, totalAmountAllDiscount, totalTaxAmountAllDiscount,
                                        originalItemMap, itemTaxRate, isLastLine, surplusAllDiscountAmount);
                                // The generated row carries the reduced remainder back to this
                                // loop.
                                surplusAllDiscountAmount = (BigDecimal) newDiscountMap.get("surplusAllDiscountAmount");
                                // Inserting at ++i puts the discount row right after its goods row
                                // and moves i onto it, so the loop's own i++ skips it.
                                newItemList.add(++i, newDiscountMap);
                                // Saved with seq i + 1, directly after its goods row.
                                saveOriginBillItem(originalBill, originBillDynamicObjectCollection, newDiscountMap, i);
                                // Header totals include the generated discount rows, so a 100.00
                                // goods row with a -10.00 discount leaves 90.00.
                                totalTaxAmount = totalTaxAmount.add(new BigDecimal(newDiscountMap.get("taxamount").toString()));
                                totalAmount = totalAmount.add(new BigDecimal(newDiscountMap.get("amount").toString()));
                                totalTax = totalTax.add(new BigDecimal(newDiscountMap.get("tax").toString()));
                            }
                        }

                        // 非全电发票时，明细中既有卷烟明细又有其它明细需要报错
                        if (!InvoiceUtils.isAllEInvoice(originalBill.get("invoicetype").toString())) {
                            // A set of size two means both tobacco and non-tobacco goods appear on
                            // one non-electronic bill, which is refused.
                            if (tobaccoHashSet.size() == 2) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("goodscode"),
                                    ResManager.loadKDString("开具卷烟发票：明细只能有“卷烟明细”。",
                                        "OriginalBillImportPlugin_144", "imc-sim-formplugin",
                                        new Object[0]),
                                    errMap);
                            }
                        }
                        // Read from the object built earlier from the header map, so this is the
                        // special type after convertExcelDataToDbData.
                        String specialType = originBillDynamicObject.getString("specialtype");
                        if (StringUtils.isBlank(specialType) || StringUtils.equals(specialType, "00")) {
                            // A blank or "00" special type is derived from the goods: a set
                            // holding only tobacco (1) sets E18 for all-electronic invoices and 11
                            // otherwise, and a set holding only non-tobacco (0) keeps "00".
                            if (tobaccoHashSet.iterator().next() == 1) {
                                originBillDynamicObject.set("specialtype",
                                        InvoiceUtils.isAllEInvoice(originBillDynamicObject.getString("invoicetype")) ? "E18" : "11");
                            } else if (tobaccoHashSet.iterator().next() == 0) {
                                // 保持为00-不涉及
                                originBillDynamicObject.set("specialtype", "00");
                            }
                        }

                        // 全电特殊票种校验
                        if (!checkAllEleSpecialType(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap, itemList)) {
                            // The special-type check runs whatever happened before it, so its
                            // messages are always collected.
                            checkFlag = false;
                        }

                        // 全电扣除额校验
                        if (checkFlag && !checkAllEleDeduction(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            // Runs only when everything so far passed, because on success it
                            // rebuilds the deductions collection of the bill object.
                            checkFlag = false;
                        }

                        // 全电煤炭发票校验
                        if (checkFlag && !checkAllEleCoalQuality(errMap, originalBill, originBillDynamicObject, extraFieldMap, fieldMap)) {
                            // Coal quality lengths are checked only for bills still valid at this
                            // point.
                            checkFlag = false;
                        }

                        // 手机/邮箱校验
                        if (totalAmount.compareTo(BigDecimal.ZERO) > 0
                                && !checkOrigianlBillCustPhoneAndEmail(errMap, originalBill, fieldMap, checkPhone)) {
                            // The phone or email requirement applies only to bills with a positive
                            // total; red bills skip it.
                            checkFlag = false;
                        }

                    } catch (Exception e) {
                        // Any unexpected exception in item processing fails the bill without a
                        // cell message, so only the log shows the cause.
                        LOGGER.error("明细校验出错" + e.getMessage(), e);
                        checkFlag = false;
                    }

                    // 设置红蓝字标记,和红冲申请信息
                    // 价税合计为负数时才校验红冲申请信息
                    if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                        // For a negative bill the red-invoice source is taken, in order, from the
                        // red info number, else from the blue invoice number, else only from the
                        // red reason.
                        if (StringUtils.isNotBlank(originalBill.get("infocode"))) {
                            // 信息表编号不为空，查红字信息表或红字确认单
                            DynamicObject redInfo;
                            // All-electronic bills look up a red confirmation bill by number with
                            // applicant "2"; others look up red info by infocode with the seller
                            // as applicant. Both are limited to the organisation's
                            // red-confirmation filter.
                            if (isAllEle) {
                                QFilter filter = ImcBaseDataHelper.getRedConfirmFilter(orgId)
                                        .and(new QFilter("applicant", "=", "2"))
                                        .and(new QFilter("number", "=", originalBill.get("infocode")));
                                redInfo = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false), filter.toArray());
                            } else {
                                QFilter filter = ImcBaseDataHelper.getRedConfirmFilter(orgId)
                                        .and(new QFilter("applicant", "=", RedInfoConstant.ApplicantEnum.SALER.getCode()))
                                        .and(new QFilter("infocode", "=", originalBill.get("infocode")));
                                redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info",
                                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", false), filter.toArray());
                            }

                            // An unknown number fails the bill with the number in the message.
                            if (null == redInfo) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("infocode"),
                                        String.format(
                                                ResManager.loadKDString("红字信息表或红字确认单%s不存在。",
                                                        "OriginalBillImportPlugin_315", "imc-sim-formplugin", new Object[0]),
                                                originalBill.get("infocode")),
                                        errMap);
                            } else {
                                // The entity actually loaded decides what is copied: a red
                                // confirmation bill also supplies the red reason and the blue
                                // invoice type, while red info supplies only issue time, code and
                                // number.
                                if ("sim_red_confirm_bill".equals(redInfo.getDataEntityType().getName())) {
                                    originBillDynamicObject.set("redreason",
                                            RedConfirmBillRedReasonEnum.getBillCodeByCode(redInfo.getString("redreason")));
                                    originBillDynamicObject.set("originalissuetime", redInfo.getDate("originalissuetime"));
                                    originBillDynamicObject.set("blueinvoicetype", redInfo.getString("originalinvoicetype"));
                                    originBillDynamicObject.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
                                    originBillDynamicObject.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
                                } else {
                                    originBillDynamicObject.set("originalissuetime", redInfo.getDate("originalissuetime"));
                                    originBillDynamicObject.set("blueinvoicecode", redInfo.getString("originalinvoicecode"));
                                    originBillDynamicObject.set("blueinvoiceno", redInfo.getString("originalinvoiceno"));
                                }
                            }
                        } else if (StringUtils.isNotBlank(originalBill.get("blueinvoiceno"))) {
                            // 蓝字发票号码不空，查发票
                            QFilter filter = InvoiceQFilterUtil
                                    .getInvoiceByCodeAndNo(originalBill.get("blueinvoicecode") + "", originalBill.get("blueinvoiceno") + "")
                                    .and("orgid", "=", orgId);
                            // The blue invoice is looked up by code and number within the same
                            // organisation.
                            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                    String.join(",", "id", "issuetime","invoicetype"), filter.toArray());

                            // A missing blue invoice fails the bill; a found one supplies issue
                            // time and type, while the red reason comes from the sheet text.
                            if (null == invoice) {
                                checkFlag = false;
                                ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("blueinvoiceno"),
                                        ResManager.loadKDString("“蓝票”不存在。", "OriginalBillImportPlugin_316",
                                                "imc-sim-formplugin", new Object[0]),
                                        errMap);
                            } else {
                                originBillDynamicObject.set("originalissuetime", invoice.getDate("issuetime"));
                                originBillDynamicObject.set("blueinvoicetype", invoice.getString("invoicetype"));
                                originBillDynamicObject.set("redreason",
                                        RedConfirmBillRedReasonEnum.getBillCodeByStr((String) originalBill.get("redreason")));
                            }
                        } else if (StringUtils.isNotBlank(originalBill.get("redreason"))) {
                            originBillDynamicObject.set("redreason",
                                    RedConfirmBillRedReasonEnum.getBillCodeByStr((String) originalBill.get("redreason")));
                        }
                        // All-electronic red bills mark the seller side in salerorbuyer; others
                        // mark the seller as applicant.
                        if (isAllEle) {
                            originBillDynamicObject.set("salerorbuyer", "0");
                        } else {
                            originBillDynamicObject.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
                        }
                    } else {
                        // Non-negative bills clear every red-invoice field, so values typed into
                        // the sheet for a blue bill are not saved.
                        originBillDynamicObject.set("redreason", null);
                        originBillDynamicObject.set("blueinvoicecode", null);
                        originBillDynamicObject.set("blueinvoiceno", null);
                        originBillDynamicObject.set("infocode", null);
                    }

                    // 最后检查本单据的明细行及特定业务行是否有解析错误
                    if (Stream.concat(entry.getValue().stream(), null == extraBillList ? Stream.<Map<String, Object>>empty() : extraBillList.stream())
                            .anyMatch(m -> Boolean.FALSE.equals(m.get("flag")))) {
                        // A last check that no detail row and no special-business row of this bill
                        // failed parsing, since some earlier checks only look at part of the rows.
                        checkFlag = false;
                    }

                    if (checkFlag) {
                        // Adds the row count of this bill, including inserted discount rows, which
                        // matches how uploadFile counts list.size().
                        successSize.getAndAdd(entry.getValue().size());
                        // 明细只有一种税率时设置到头上
                        originBillDynamicObject.set("billtaxrate",
                                taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
                        // Status is set only on successful bills, just before the object is added
                        // to the result list.
                        String originalBillStatus;
                        String comprehensiveStatus;
                        // In routed mode the status depends on the built bill's field values, so
                        // it is recomputed per bill.
                        if (fieldRouted) {
                            originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1", orgId.longValue(), originBillDynamicObject);
                            comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);
                        } else {
                            // In plain mode the status depends only on the organisation and is
                            // computed once per organisation.
                            if (originalBillStatusOrgMap.containsKey(orgId)) {
                                originalBillStatus = originalBillStatusOrgMap.get(orgId);
                                comprehensiveStatus = comprehensiveStatusOrgMap.get(orgId);
                            } else {
                                originalBillStatus = BillHelper.getBillStatusByTableName("sim_original_bill", "1", orgId.longValue());
                                comprehensiveStatus = BillHelper.getComprehensiveStatusByBillStatus(originalBillStatus);
                                originalBillStatusOrgMap.put(orgId, originalBillStatus);
                                comprehensiveStatusOrgMap.put(orgId, comprehensiveStatus);
                            }
                        }

                        originBillDynamicObject.set("billstatus", originalBillStatus);
                        originBillDynamicObject.set("comprehensivestatus", comprehensiveStatus);
                        // Tax organisation resolved earlier from the seller tax number.
                        originBillDynamicObject.set("taxorg", taxOrgId);

                        // 写入单据金额、税额、价税合计
                        writeBillMainData(originBillDynamicObject, totalAmount, totalTax, totalTaxAmount);
                        // 写入单据字段显示配置
                        writeBillShowConfig(originBillDynamicObject, importFieldSet);

                        // Counts the saved item rows, generated whole-bill discount rows included.
                        originBillDynamicObject.set("itemcount",
                                originBillDynamicObject.getDynamicObjectCollection("sim_original_bill_item").size());

                        // The list is synchronized because tasks add to it concurrently; its order
                        // follows task completion, not file order.
                        originBillDynamicObjectList.add(originBillDynamicObject);
                    }
                } catch (Exception e) {
                    // An unexpected exception rejects the bill with its message on the billno cell
                    // of the first row; nothing is added to the success count.
                    LOGGER.error(String.format("单据编号%s校验出错", entry.getKey()), e);
                    Row invoiceRow = (Row) entry.getValue().get(0).get("row");
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("billno"), e.getMessage(), errMap);
                } finally {
                    // Counting down in finally releases the latch on every path, early returns and
                    // exceptions included; without it await would never return.
                    countdownlatch.countDown();
                }
            });
        }

        try {
            // Blocks the upload thread until every bill task has finished, then shuts the pool
            // down.
            countdownlatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            // An interruption while waiting is rethrown as a business exception, which uploadFile
            // shows as an error notification.
            throw new KDBizException(e.toString());
        }

        // successSize is handed back as an int and read by uploadFile through toString and
        // parseInt.
        Map<String, Object> returnMap = Maps.newHashMapWithExpectedSize(2);
        returnMap.put("successSize", successSize.intValue());
        returnMap.put("objs", originBillDynamicObjectList);
        return returnMap;
    }

    /**
     * Applies the motor-vehicle rules to every row of specialtype E14 that is not a discount row.
     * Invoice type must be 08xdp, unit must be 辆, unit price must be filled, and deduction or
     * reduced taxation styles are refused. The quantity rule depends on whether a specification is
     * given. Every failure is written to errMap at once, and the method returns false if any row
     * failed.
     */
    public boolean checkMotorVehicle(List<Map<String, Object>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        for (Map<String, Object> originalBill : entry) {
            Row invoiceRow = (Row) originalBill.get("row");
            // 校验机动车明细的发票类型、单位、单价、征税方式与数量
            if ("E14".equals(originalBill.get("specialtype")) && !"1".equals(originalBill.get("rowtype"))) {
                if (!"08xdp".equals(originalBill.get("invoicetype"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"), ResManager.loadKDString("“机动车”只能开“数电专票”。", "OriginalBillImportPlugin_278", "imc-sim-formplugin"), errMap);
                    flag = false;
                }
                if (!"辆".equals(originalBill.get("unit"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("unit"), ResManager.loadKDString("机动车明细单位必填,应为“辆”。", "OriginalBillImportPlugin_279", "imc-sim-formplugin"), errMap);
                    flag = false;
                }
                if (StringUtils.isBlank(originalBill.get("unitprice"))) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("unitprice"), ResManager.loadKDString("请填写机动车明细“单价”。", "OriginalBillImportPlugin_280", "imc-sim-formplugin"), errMap);
                    flag = false;
                }
                String taxationStyle = (String) originalBill.get("taxationstyle");
                // All three deduction-style taxation values are refused for motor vehicles.
                if (TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxationStyle) || TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("taxationstyle"), ResManager.loadKDString("机动车增值税发票，不支持差额征税", "OriginalBillImportPlugin_333", "imc-sim-formplugin"), errMap);
                    flag = false;
                }
                if (TaxedTypeEnum.subtract.getValue().equals(taxationStyle) || TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxationStyle)) {
                    ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("taxationstyle"), ResManager.loadKDString("机动车增值税发票，不支持减按征税", "OriginalBillImportPlugin_334", "imc-sim-formplugin"), errMap);
                    flag = false;
                }
                String specification = (String) originalBill.get("specification");
                Object numObj = originalBill.get("num");
                BigDecimal num = null;
                // A missing quantity leaves num null; a value that does not parse reports an error
                // here and also leaves num null.
                if (numObj != null) {
                    try {
                        num = new BigDecimal(numObj.toString());
                    } catch (NumberFormatException e) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细“数量”不能为空,且须为整数。", "OriginalBillImportPlugin_281", "imc-sim-formplugin"), errMap);
                        flag = false;
                    }
                }
                // With a specification the quantity must be exactly one, compared by value, so
                // "1.00" passes and "2" fails.
                if (StringUtils.isNotEmpty(specification)) {
                    if (num == null || num.compareTo(BigDecimal.ONE) != 0) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车规格型号不为空时，数量只能填写“1”", "OriginalBillImportPlugin_331", "imc-sim-formplugin"), errMap);
                        flag = false;
                    }
                } else {
                    // Without a specification the quantity must be a positive whole number. "2.50"
                    // fails because stripTrailingZeros leaves scale 1, while "3.00" becomes 3 with
                    // scale 0 and "30" becomes 3E+1 with scale -1, so both pass.
                    if (num == null) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细“数量”不能为空,且须为整数。", "OriginalBillImportPlugin_335", "imc-sim-formplugin"), errMap);
                        flag = false;
                    } else if (num.compareTo(BigDecimal.ZERO) <= 0) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细“数量”必须大于0。", "OriginalBillImportPlugin_336", "imc-sim-formplugin"), errMap);
                        flag = false;
                    } else if (num.stripTrailingZeros().scale() > 0) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细“数量”须为整数。", "OriginalBillImportPlugin_337", "imc-sim-formplugin"), errMap);
                        flag = false;
                    }
                }
            }
        }
        return flag;
    }

   /**
     * 填充并校验特殊票种数据
     */
    private void fillInAndCheckSpecialTypeData(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        // Moves the special-business rows of one bill into its header map under the keys the
        // entity uses; it applies only to all-electronic or electronic-paper bills that have such
        // rows. It sets the deduction summary, coal data and a type-specific list or set of
        // fields, and then copies every column whose key ends with the special type, stripping the
        // suffix. Finally it records the first special row as extra_row, which later marks that
        // sheet 2 had this bill.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBillList)) {
            return;
        }
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        // Paper-style bills ignore the special sheet entirely, so their rows are neither copied
        // nor checked.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            return;
        }
        String taxedType = (String) originalBill.get("taxationstyle");

        // The deduction summary is built for the all-electronic deduction style; any other style
        // forces the header deduction to "0".
        if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxedType)) {
            fillInAlleDeduction(originalBill, extraBillList);
        } else {
            originalBill.put("deduction", "0");
        }
        // Coal quality is read from the first special row whenever the header carries a coal type
        // code.
        if (StringUtils.isNotEmpty((String)originalBill.get("coaltypecode"))) {
            fillInAlleCoalQuality(originalBill, extraBillList);
        }
        // Single-value types read their data from the first special row only; an empty first row
        // stops everything after this point.
        Map<String, Object> extraBill = extraBillList.get(0);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(extraBill)) {
            return;
        }
        String specialType = (String) originalBill.get("specialtype");
        // A special type that is not an all-electronic one returns here, so extra_row is never set
        // for it.
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            return;
        }

        // Freight rows are stored as parsed, one map per transport leg, for checkAllEleFreight.
        if (StringUtils.equals(specialType, "E04")) {
            // 运费单行
            originalBill.put("freights", extraBillList);
        } else if (StringUtils.equals(specialType, "E09")) {
            // 旅客运输单行
            List<Map<String, Object>> travelerList = checkAndDeleteNullTraveler(extraBillList);
            // Traveler rows with every traveler column blank are removed before they are stored.
            originalBill.put("travelers", travelerList);
        } else if (StringUtils.equals(specialType, "E05")) {
            // The bill's parse flag is combined with the flags of all special rows, so a bad cell
            // on any of them fails the bill.
            boolean flag = (boolean) originalBill.get("flag");
            // 共同购买人单行
            List<Map<String, Object>> coBuyerList = new ArrayList<>(extraBillList.size());
            // 房地产销售单行
            List<Map<String, Object>> estateSaleList = new ArrayList<>(extraBillList.size());
            // 共同购买人标识
            String cobuyerFlag = "0";
            for (int i = 0; i < extraBillList.size(); i++) {
                if (!(boolean) extraBillList.get(i).get("flag")) {
                    flag = false;
                }
                // A row marked 是 (yes) sets the co-buyer flag. A row marked this way with all
                // three co-buyer cells empty is skipped entirely, its estate columns included.
                if ("是".equals(extraBillList.get(i).get("cobuyerflag") + "")) {
                    cobuyerFlag = "1";
                    Map<String, Object> coBuyerMap = new HashMap<>();
                    if (Handle.isEmpty(extraBillList.get(i).get("cobuyer")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardtype")) && Handle.isEmpty(extraBillList.get(i).get("cobuyercardno"))) {
                        continue;
                    }
                    coBuyerMap.put("cobuyer", extraBillList.get(i).get("cobuyer"));
                    coBuyerMap.put("cobuyercardtype", TravelerCardTypeEnum.getCodeByDesc((String) extraBillList.get(i).get("cobuyercardtype")));
                    coBuyerMap.put("cobuyercardno", extraBillList.get(i).get("cobuyercardno"));
                    coBuyerMap.put("extra_row", extraBillList.get(i).get("row"));
                    coBuyerList.add(coBuyerMap);
                }
                Map<String, Object> estateSaleMap = new HashMap<>();
                // A row with all nine estate columns empty adds no estate entry.
                if (Handle.isEmpty(extraBillList.get(i).get("estateid_E05")) && Handle.isEmpty(extraBillList.get(i).get("simpleaddress_E05")) && Handle.isEmpty(extraBillList.get(i).get("detailaddress_E05")) && Handle.isEmpty(extraBillList.get(i).get("estatecode_E05")) && Handle.isEmpty(extraBillList.get(i).get("onlinecontracteno"))
                        && Handle.isEmpty(extraBillList.get(i).get("landtaxno_E05")) && Handle.isEmpty(extraBillList.get(i).get("approvedprice_E05")) && Handle.isEmpty(extraBillList.get(i).get("actualturnover_E05")) && Handle.isEmpty(extraBillList.get(i).get("areaunit_E05"))) {
                    continue;
                }
                // Sheet columns are renamed to the estate-sale entry fields; extra_row keeps the
                // source row so each estate error can point at its own row.
                estateSaleMap.put("saleestatecode", extraBillList.get(i).get("estatecode_E05"));
                estateSaleMap.put("onlinecontracteno", extraBillList.get(i).get("onlinecontracteno"));
                String simpleAddress = extraBillList.get(i).get("simpleaddress_E05") + "";
                // The short address is split into province, city and detail, and the detail part
                // is joined with the detailed address column.
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                estateSaleMap.put("saleprincename", adrressMap.get("province"));
                estateSaleMap.put("salecityname", adrressMap.get("city"));
                estateSaleMap.put("saledetailaddress", adrressMap.get("detail") + extraBillList.get(i).get("detailaddress_E05"));
                estateSaleMap.put("salelandtaxno", extraBillList.get(i).get("landtaxno_E05"));
                String crosscitysign = extraBillList.get(i).get("crosscitysign_E05") + "";
                // 是 becomes "1" and anything else, blank included, becomes "0".
                if ("是".equals(crosscitysign)) {
                    estateSaleMap.put("salecrosscitysign", "1");
                } else {
                    estateSaleMap.put("salecrosscitysign", "0");
                }
                estateSaleMap.put("assessmenttaxamount", extraBillList.get(i).get("approvedprice_E05"));
                estateSaleMap.put("actualtotalamount", extraBillList.get(i).get("actualturnover_E05"));
                estateSaleMap.put("saleestateid", extraBillList.get(i).get("estateid_E05"));
                estateSaleMap.put("saleunit", extraBillList.get(i).get("areaunit_E05"));
                estateSaleMap.put("extra_row", extraBillList.get(i).get("row"));
                estateSaleList.add(estateSaleMap);
            }
            coBuyerList.remove(null);
            estateSaleList.remove(null);
            // E05 and E06 both store their entries under estatesales, the key
            // checkAllEleEstateSaleType reads.
            originalBill.put("estatesales", estateSaleList);
            originalBill.put("cobuyerflag", cobuyerFlag);
            originalBill.put("cobuyers", coBuyerList);
            originalBill.put("flag", flag);
        } else if (StringUtils.equals(specialType, "E07")) {
            // Vehicle and vessel tax rows are stored as parsed;
            // setVesselVehicheShipPeriodDateMethod later pairs them by index with the bill's
            // collection.
            originalBill.put("vehichevesselships", extraBillList);
        } else if (StringUtils.equals(specialType, "E06")) {
            // Same flag merging as E05, without co-buyers.
            boolean flag = (boolean) originalBill.get("flag");
            // 不动产租赁单行
            List<Map<String, Object>> estateLeaseList = new ArrayList<>(extraBillList.size());
            for (Map<String, Object> stringObjectMap : extraBillList) {
                if (!(boolean) stringObjectMap.get("flag")) {
                    flag = false;
                }

                Map<String, Object> estateLeaseMap = new HashMap<>();
                // A row with all eight lease columns empty adds no lease entry.
                if (Handle.isEmpty(stringObjectMap.get("estateid_E06")) && Handle.isEmpty(stringObjectMap.get("simpleaddress_E06")) && Handle.isEmpty(stringObjectMap.get("detailaddress_E06")) && Handle.isEmpty(stringObjectMap.get("startleasedate_E06"))
                        && Handle.isEmpty(stringObjectMap.get("endleasedate_E06")) && Handle.isEmpty(stringObjectMap.get("crosscitysign_E06")) && Handle.isEmpty(stringObjectMap.get("areaunit_E06")) && Handle.isEmpty(stringObjectMap.get("carbrandno"))) {
                    continue;
                }
                estateLeaseMap.put("saleestateid", stringObjectMap.get("estateid_E06"));
                String simpleAddress = stringObjectMap.get("simpleaddress_E06") + "";
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleAddress);
                estateLeaseMap.put("saleprincename", adrressMap.get("province"));
                estateLeaseMap.put("salecityname", adrressMap.get("city"));
                estateLeaseMap.put("saledetailaddress", adrressMap.get("detail") + stringObjectMap.get("detailaddress_E06"));
                String crosscitysign = stringObjectMap.get("crosscitysign_E06") + "";
                if ("是".equals(crosscitysign)) {
                    estateLeaseMap.put("salecrosscitysign", "1");
                } else {
                    estateLeaseMap.put("salecrosscitysign", "0");
                }
                estateLeaseMap.put("saleunit", stringObjectMap.get("areaunit_E06"));
                estateLeaseMap.put("leasestartdate", stringObjectMap.get("startleasedate_E06"));
                estateLeaseMap.put("leaseenddate", stringObjectMap.get("endleasedate_E06"));
                // Lease entries also carry carbrandno from the sheet.
                estateLeaseMap.put("carbrandno", stringObjectMap.get("carbrandno"));
                estateLeaseMap.put("extra_row", stringObjectMap.get("row"));
                estateLeaseList.add(estateLeaseMap);
            }
            estateLeaseList.remove(null);
            originalBill.put("estatesales", estateLeaseList);
            originalBill.put("flag", flag);
        } else if (StringUtils.equals(specialType, "E13")) {
            // 是 becomes "Y" and anything else, blank included, becomes "N".
            String forRegister = (String) extraBill.get("forregister");
            originalBill.put("forregister", "是".equals(forRegister) ? "Y" : "N");
            originalBill.put("chassisno", extraBill.get("chassisno"));
            originalBill.put("engineno", extraBill.get("engineno"));
        } else if (StringUtils.equals(specialType, "E10")) {
            // E10 reads columns prefixed "E10-" from the first special row. Gender 男 becomes "1"
            // and anything else "2".
            originalBill.put("medicalbizserialno", extraBill.get("E10-medicalbizserialno"));
            originalBill.put("patientname", extraBill.get("E10-patientname"));
            originalBill.put("patientidtypecode", TravelerCardTypeEnum.getCodeByDesc(extraBill.get("E10-patientidtypecode") + ""));
            originalBill.put("patientidno", extraBill.get("E10-patientidno"));
            originalBill.put("patientgendercode", "男".equals(extraBill.get("E10-patientgendercode")) ? "1" : "2");
            originalBill.put("medicalrecordno", extraBill.get("E10-medicalrecordno"));
            originalBill.put("hospitalizationno", extraBill.get("E10-hospitalizationno"));
            originalBill.put("hospitaldepartment", extraBill.get("E10-hospitaldepartment"));
            originalBill.put("hospitalizationstartdate", extraBill.get("E10-hospitalizationstartdate"));
            originalBill.put("hospitalizationenddate", extraBill.get("E10-hospitalizationenddate"));
            // The institution type keeps only the text before the first '-', so "A-B" is stored as
            // "A" and a missing value as "".
            String medicalinstitetypecode = null == extraBill.get("E10-medicalinstitetypecode") ? "" : String.valueOf(extraBill.get("E10-medicalinstitetypecode"));
            originalBill.put("medicalinstitetypecode", medicalinstitetypecode.split("-")[0]);
            originalBill.put("othermedicalinstite", extraBill.get("E10-othermedicalinstite"));
            originalBill.put("medicalinsurancetype", MedicalInsuranceTypeEnum.getCodeByDesc(extraBill.get("E10-medicalinsurancetype") + ""));
            originalBill.put("othermedicalinsurtype", extraBill.get("E10-othermedicalinsurtype"));
            originalBill.put("medicalinsuranceno", extraBill.get("E10-medicalinsuranceno"));
            originalBill.put("insurancepoolfundamount", extraBill.get("E10-insurancepoolfundamount"));
            originalBill.put("otherpaymentamount", extraBill.get("E10-otherpaymentamount"));
            originalBill.put("personalaccountamount", extraBill.get("E10-personalaccountamount"));
            originalBill.put("personalcashamount", extraBill.get("E10-personalcashamount"));
            originalBill.put("personalselfpayamount", extraBill.get("E10-personalselfpayamount"));
            originalBill.put("personaloutofamount", extraBill.get("E10-personaloutofamount"));
            originalBill.put("prepaidamount", extraBill.get("E10-prepaidamount"));
            originalBill.put("supplementaryamount", extraBill.get("E10-supplementaryamount"));
            originalBill.put("refundamount", extraBill.get("E10-refundamount"));
            // 住院缴费清单
            List<Map<String, Object>> inpatientCharges = new ArrayList<>(extraBillList.size());
            // Every special row of the bill becomes one inpatient charge entry, whether or not it
            // is filled. The tax flag 含税 becomes "1" and anything else "0", and the tax rate goes
            // through TaxRateUtil.convertTaxRate.
            for (int i = 0; i < extraBillList.size(); i++) {
                Map<String, Object> stringObjectMap = extraBillList.get(i);
                Map<String, Object> inpatientChargeMap = new HashMap<>();
                inpatientChargeMap.put("detailseq", stringObjectMap.get("E10-detailseq"));
                inpatientChargeMap.put("expensedetail", stringObjectMap.get("E10-expensedetail"));
                inpatientChargeMap.put("medicalunit", stringObjectMap.get("E10-medicalunit"));
                inpatientChargeMap.put("medicalstandardcode", stringObjectMap.get("E10-medicalstandardcode"));
                inpatientChargeMap.put("medicaltaxflag", "含税".equals(stringObjectMap.get("E10-medicaltaxflag")) ? "1" : "0");
                inpatientChargeMap.put("medicalremark", stringObjectMap.get("E10-medicalremark"));
                inpatientChargeMap.put("quantity", stringObjectMap.get("E10-quantity"));
                inpatientChargeMap.put("medicalamount", stringObjectMap.get("E10-medicalamount"));
                inpatientChargeMap.put("medicaltaxrate", TaxRateUtil.convertTaxRate((String)stringObjectMap.get("E10-medicaltaxrate")));
                inpatientChargeMap.put("medicaltaxamount", stringObjectMap.get("E10-medicaltaxamount"));
                inpatientCharges.add(inpatientChargeMap);
            }
            originalBill.put("inpatientcharges", inpatientCharges);
        } else if (StringUtils.equals(specialType, "E11")) {
            // E11 reads the same patient and payment fields as E10, with the "E11-" prefix, plus
            // outpatient number and visit time instead of the inpatient list.
            originalBill.put("medicalbizserialno", extraBill.get("E11-medicalbizserialno"));
            originalBill.put("patientname", extraBill.get("E11-patientname"));
            originalBill.put("patientidtypecode", TravelerCardTypeEnum.getCodeByDesc(extraBill.get("E11-patientidtypecode") + ""));
            originalBill.put("patientidno", extraBill.get("E11-patientidno"));
            originalBill.put("patientgendercode", "男".equals(extraBill.get("E11-patientgendercode")) ? "1" : "2");
            originalBill.put("outpatientno", extraBill.get("E11-outpatientno"));
            originalBill.put("outpatientvisittime", extraBill.get("E11-outpatientvisittime"));
            String medicalinstitetypecode = null == extraBill.get("E11-medicalinstitetypecode") ? "" : String.valueOf(extraBill.get("E11-medicalinstitetypecode"));
            originalBill.put("medicalinstitetypecode", medicalinstitetypecode.split("-")[0]);
            originalBill.put("othermedicalinstite", extraBill.get("E11-othermedicalinstite"));
            originalBill.put("medicalinsurancetype", MedicalInsuranceTypeEnum.getCodeByDesc(extraBill.get("E11-medicalinsurancetype") + ""));
            originalBill.put("othermedicalinsurtype", extraBill.get("E11-othermedicalinsurtype"));
            originalBill.put("medicalinsuranceno", extraBill.get("E11-medicalinsuranceno"));
            originalBill.put("insurancepoolfundamount", extraBill.get("E11-insurancepoolfundamount"));
            originalBill.put("otherpaymentamount", extraBill.get("E11-otherpaymentamount"));
            originalBill.put("personalaccountamount", extraBill.get("E11-personalaccountamount"));
            originalBill.put("personalcashamount", extraBill.get("E11-personalcashamount"));
            originalBill.put("personalselfpayamount", extraBill.get("E11-personalselfpayamount"));
            originalBill.put("personaloutofamount", extraBill.get("E11-personaloutofamount"));
        }
        // Any column of the first special row whose key ends with the special type is copied with
        // the suffix removed, so "buildingname_E03" becomes "buildingname".
        Set<Map.Entry<String, Object>> entries = extraBill.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getKey().endsWith(specialType)) {
                originalBill.put(entry.getKey().replace('_' + specialType,""), entry.getValue());
            }
        }
        // Later special checks use extra_row as the anchor for their messages, and
        // checkAllEleSpecialType treats its absence as "no matching row on sheet 2".
        originalBill.put("extra_row",extraBill.get("row"));
        String crossCitySign = (String) originalBill.get("crosscitysign");
        if (StringUtils.isNotBlank(crossCitySign)) {
            // 是 becomes "1" and any other non-blank text "0"; a blank value is left as it was.
            originalBill.put("crosscitysign", "是".equals(crossCitySign) ? "1" : "0");
        }

    }

    /**
     * 特殊票种填充扣除额总计
     */
    private void fillInAlleDeduction(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
        // Adds up the numeric deductionamount values of all special rows and blanks the
        // non-numeric ones. For "100.50", "abc" and "" the sum is 100.5 and the "abc" cell becomes
        // "", which checkAllEleDeduction then reports as missing.
        BigDecimal sumDeduction = BigDecimal.ZERO;
        for (Map<String, Object> extraBill : extraBillList) {
            String deductionAmountStr = (String) extraBill.get("deductionamount");
            if (StringUtils.isNotBlank(deductionAmountStr)) {
                if (BigDecimalUtil.isNumber(deductionAmountStr)) {
                    sumDeduction = sumDeduction.add(new BigDecimal(deductionAmountStr));
                } else {
                    extraBill.put("deductionamount", "");
                }
            }
        }
        // The full list is kept under deductions for checkAllEleDeduction and for the bill's
        // deduction collection.
        originalBill.put("deductions", extraBillList);
        // 使用stripTrailingZeros表示法,去除 300.00 事实等于 300  看到的是300  而非300.00
        originalBill.put("deduction", sumDeduction.stripTrailingZeros().toPlainString());
    }

    /**
     * 填充开票人账号id
     * @param operatorNumberPkMap 开票人账号 编码-主键id 映射
     */
    private void fillInOperator(Map<Object, Object> operatorNumberPkMap, Map<String, Object> originalBill) {
        // Only all-electronic and electronic-paper bills store the operator as a record id. An
        // operator number unknown to the organisation becomes null, and paper-style bills keep the
        // typed text.
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            Object operatorNumber = originalBill.get("operator");
            if (operatorNumber != null) {
                originalBill.put("operator", operatorNumberPkMap.get(operatorNumber));
            }
        }
    }

    /**
     * 根据整单折扣额 生成折扣行信息
     * @param allDiscountAmount 整单折扣额
     * @param totalAmount 整单不含税金额
     * @param totalTaxAmount 整单含税金额
     * @param itemTaxRate 税率
     * @param isLastLine 是否为最后一行
     * @param surplusAllDiscountAmount 剩余未分摊的整单折扣额
     */
    private Map<String, Object> addZKLineByAllDiscount(BigDecimal allDiscountAmount, BigDecimal totalAmount, BigDecimal totalTaxAmount, Map<String, Object> originalItemMap, String itemTaxRate, boolean isLastLine, BigDecimal surplusAllDiscountAmount) {
        // Builds one discount row for a goods row from a whole-bill discount. Tax-included
        // example: item 113.00, base 226.00, discount -22.60, rate 0.13 gives a share of -11.30, a
        // net amount of -11.30 / 1.13 = -10.00 and a tax of -1.30; the remainder drops from -22.60
        // to -11.30. The ratio is computed to 20 decimals before rounding to 2 so that it keeps
        // its precision.
        BigDecimal discountAmount, discountTax, discountTaxAmount;
        Map<String, Object> newDiscountMap = new HashMap<>(originalItemMap.size());
        // The pricing mode comes from the item map, which carries the same hsbz as the header row.
        if("1".equals(originalItemMap.get("hsbz"))){
            //含税折扣额
            BigDecimal itemTaxAmount = new BigDecimal(originalItemMap.get("taxamount").toString());
            // The last row takes the remainder instead of its proportional share, so the generated
            // rows add up exactly to the whole-bill discount.
            if(isLastLine){
                discountTaxAmount = surplusAllDiscountAmount;
            }else {
                //折扣行含税金额 = 明细行合计含税金额 / 整单含税金额 * 整单折扣额
                discountTaxAmount = itemTaxAmount.divide(totalTaxAmount, 20, RoundingMode.HALF_UP).multiply( allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }

            // The remainder shrinks by the share just assigned and is returned to the caller in
            // the result map.
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
            //折扣行不含税金额 = 折扣行含税金额 / (1 + 折扣行税率)
            discountAmount = discountTaxAmount.divide( BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, RoundingMode.HALF_UP);
            //折扣行税额 = 折扣行含税金额 - 折扣行不含税金额
            discountTax = discountTaxAmount.subtract(discountAmount);
        }else{
            //不含税折扣额
            BigDecimal itemAmount = new BigDecimal(originalItemMap.get("amount").toString());
            // Tax-excluded mode spreads the net amount the same way, using the net base.
            if(isLastLine){
                discountAmount = surplusAllDiscountAmount;
            }else {
                //折扣行不含税金额 = 明细行合计不含税金额 / 整单不含税金额 * 整单折扣额
                discountAmount = itemAmount.divide(totalAmount, 20, RoundingMode.HALF_UP).multiply(allDiscountAmount).setScale(2, RoundingMode.HALF_UP);
            }
            surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
            // Tax follows from the net share at the item's rate: -10.00 at 0.06 gives tax -0.60
            // and tax-included amount -10.60.
            discountTax = discountAmount.multiply( new BigDecimal(itemTaxRate)).setScale(2, RoundingMode.HALF_UP);
            discountTaxAmount = discountAmount.add(discountTax);

        }
        // The discount row starts as a copy of the goods row, so goods name, code, tax rate and
        // policy data carry over; clearDiscountRowData then blanks quantity, price and unit fields
        // and sets rowtype "1".
        originalItemMap.forEach(newDiscountMap::put);
        //更新修改折扣行
        clearDiscountRowData(newDiscountMap);
        newDiscountMap.put("tax", discountTax);
        newDiscountMap.put("amount", discountAmount);
        newDiscountMap.put("taxamount", discountTaxAmount);
        // The updated remainder travels back in the same map so that the loop can read it.
        newDiscountMap.put("surplusAllDiscountAmount",surplusAllDiscountAmount);
        return newDiscountMap;
    }

    /**
     * 保存原始单据明细项
     * @param originalBill 原始单据
     * @param originBillItem 原始单据明细项集合
     * @param originalItemMap 明细项信息
     * @param index 明细项行号
     */
    private DynamicObject saveOriginBillItem(Map<String, Object> originalBill, DynamicObjectCollection originBillItem, Map<String, Object> originalItemMap, int index) {
        // Appends a new item row, fills it from the map, and numbers it by its position: index 0
        // becomes seq 1.
        DynamicObject billItem = originBillItem.addNew();
        // 根据导入信息生成原始单据项
        DynamicObjectUtil.map2DynamicObject(originalItemMap, billItem);
        // "3" only marks, during import, a goods row followed by its own discount row; it is
        // stored as an ordinary goods row.
        if ("3".equals(originalItemMap.get("rowtype"))) {
            // 行性质为3的明细按2保存
            billItem.set("rowtype", "2");
        }
        // Runs after map2DynamicObject, so seq always reflects the position rather than any value
        // in the map.
        billItem.set("seq", index + 1);
        // 拆分行剩余金额处理
        writeRemainAmount(originalBill, billItem);
        return billItem;
    }

    /**
     * 标准行数据校验
     */
    private boolean normalRowType(Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isSplit,
                                  boolean isHint, boolean isTobaccoEnterprise, HashSet<Integer> tobaccoHashSet,
                                  Map<String, Object> originalItemMap, Row row, boolean isAllEle, boolean isCutSpec) {
        // Runs the checks for every row that is not a whole-bill discount, letting each check run
        // so that all messages are collected. It fills the tax classification id and short name
        // and records whether the goods are tobacco in tobaccoHashSet. The real-estate price and
        // quantity rule runs only when every earlier check passed.
        boolean checkFlag = true;
        /* 公共校验 */
        if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit, isAllEle, isCutSpec)) {
            checkFlag = false;
        }
        String goodsCode = (String) originalItemMap.get("goodscode");
        // An unknown tax classification code fails the row and skips the tobacco and coal checks,
        // which both need the classification.
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (taxClassCode == null) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                    ResManager.loadKDString("该行“税收分类编码”有误，有效“税收分类编码”应为19位。", "OriginalBillImportPlugin_148",
                            "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            // 赋值税收分类编码id和简称
            originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
            originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
            // 是否卷烟校验
            if (TaxUtils.isTobaccoGoods(goodsCode)) {
                // Marks that the bill contains tobacco goods; the caller uses the set to refuse
                // mixed tobacco bills and to derive the special type.
                tobaccoHashSet.add(1);
                // 是否电子发票
                if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString()) && !isTobaccoEnterprise) {
                    // Sellers without tobacco qualification may not put tobacco goods on
                    // paper-style invoices; all-electronic invoices are not checked here.
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"),
                            ResManager.loadKDString(
                                    "“非卷烟企业”不能开“卷烟明细发票”，如企业具备卷烟资质，请进入“发票云>基础资料>企业列表”配置企业资质。",
                                    "OriginalBillImportPlugin_149", "imc-sim-formplugin", new Object[0]),
                            errMap);
                }
            } else {
                // Marks that the bill has at least one non-tobacco goods row.
                tobaccoHashSet.add(0);
            }
            // 校验是否煤炭类是否填写
            if (CoalTypeCodeEnum.coalTypeGoodsCode.contains(goodsCode)
                    && StringUtils.isEmpty(originalItemMap.get("coaltypecode") + "")) {
                // Goods codes in the coal code list need a coal type on the row.
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("coaltypecode"),
                        ResManager.loadKDString("“煤炭种类”不能为空。", "OriginalBillImportPlugin_317",
                                "imc-sim-formplugin", new Object[0]),
                        errMap);
            }
        }
        /* 备注和税率校验 */
        if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap)) {
            checkFlag = false;
        }
        /* 价格和数量校验 */
        if (!checkPriceNum(originalItemMap, fieldMap, errMap, isAllEle)) {
            checkFlag = false;
        }
        // The real-estate rule runs only when the row passed everything else, so its messages do
        // not pile onto rows that are already wrong.
        if (checkFlag) {
            /* 不动产特定业务类型 单价和数量必填 */
            String specialType = (String) originalItemMap.get("specialtype");
            Object isElePaper = originalItemMap.get("iselepaper");
            boolean elePaper = InvoiceUtils.isAllEInvoice((String) originalItemMap.get("invoicetype")) ||
                    AllEleAuthHelper.isElePaper(isElePaper);
            // For E05 and E06 on electronic bills, ordinary goods rows need both unit price and
            // quantity; discounted goods rows ("3") are not included.
            if (elePaper && ("E05".equals(specialType) || "E06".equals(specialType)) && "2".equals(originalItemMap.get("rowtype"))) {
                String unitPrice = (String) originalItemMap.get("unitprice");
                if (StringUtils.isBlank(unitPrice)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"),
                            ResManager.loadKDString("不动产特定业务类型“单价”不能为空。", "OriginalBillImportPlugin_150", "imc-sim-formplugin", new Object[0]), errMap);
                }
                String num = (String) originalItemMap.get("num");
                if (StringUtils.isBlank(num)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"),
                            ResManager.loadKDString("不动产特定业务类型“数量”不能为空。", "OriginalBillImportPlugin_151", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        return checkFlag;
    }

    /**
     * 填写开票人、收款人、复核人信息
     */
    private void fillInDrawerInfo(DrawerStrategyDTO strategy, DynamicObject devDynamicObject,
                                  Map<String, Object> originalBill) {
        // Resolves the three roles one after another through the organisation's strategy and
        // writes the results back into the header map before the bill object is built.
        originalBill.put("drawer", getDrawer(strategy, devDynamicObject, originalBill, "drawer"));
        originalBill.put("payee", getDrawer(strategy, devDynamicObject, originalBill, "payee"));
        originalBill.put("reviewer", getDrawer(strategy, devDynamicObject, originalBill, "reviewer"));

    }

    /**
     * 获取开票人 收款人等数据
     */
    private String getDrawer(DrawerStrategyDTO strategy, DynamicObject devDynamicObject,
                             Map<String, Object> originalBill, String key) {
        // Picks the name for one role from the strategy. "0" uses the current user and "1" keeps
        // the sheet value, falling back to the current user for the drawer and to blank for payee
        // and reviewer. "2" takes the device field of the same name, and "3" or "4" use the fixed
        // name stored in the strategy. Any other value keeps the sheet value.
        String str = (String) originalBill.get(key);
        switch (getStrategy(strategy, key)) {
            case "0":// 当前操作人
                str = RequestContext.get().getUserName();
                break;
            case "1":// 单据上已有值优先，为空时取当前操作人（收款人、复核人为空）
                String currentName = RequestContext.get().getUserName();
                if ("payee".equals(key) || "reviewer".equals(key)) {
                    currentName = "";
                }
                str = StringUtils.isBlank(str) ? currentName : str;
                break;
            case "2":
                str = devDynamicObject.getString(key);
                break;
            case "3":
            case "4":// 指定人
                str = getSPecialUser(strategy, key);
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * 获取人员策略参数
     */
    private String getStrategy(DrawerStrategyDTO strategy, String key) {
        // Defaults to "0" (current user) for an unknown role key.
        String strategyStr = "0";
        switch (key) {
            case "drawer":
                strategyStr = strategy.getDrawerStrategy();
                break;
            case "reviewer":
                strategyStr = strategy.getReviewerStrategy();
                break;
            case "payee":
                strategyStr = strategy.getPayeeStrategy();
                break;
            default:
                break;
        }
        return strategyStr;
    }

    /**
     * 获取人员策略上的指定姓名参数
     */
    private String getSPecialUser(DrawerStrategyDTO strategy, String key) {
        // Defaults to an empty name for an unknown role key.
        String speicialUser = "";
        switch (key) {
            case "drawer":
                speicialUser = strategy.getDrawerName();
                break;
            case "reviewer":
                speicialUser = strategy.getReviewerName();
                break;
            case "payee":
                speicialUser = strategy.getPayeeName();
                break;
            default:
                break;
        }
        return speicialUser;
    }

    /**
     * Common item checks: goods name present, unit within 22 GBK bytes, and specification within
     * 150 characters (electronic) or 40 GBK bytes (others). The goods name is also limited to 100
     * characters. Split mode and the cut-specification setting shorten values instead of reporting
     * them, and hint mode reports them. It returns false if any check failed.
     */
    private boolean checkItemCommon(Map<String, Object> originalItemMap, Map<String, FileField> fieldMap,
                                    Map<String, String> errMap, boolean isHint, boolean isSplit, boolean isAllEle, boolean isCutSpec) {
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        // 商品名称校验
        String goodsName = (String) originalItemMap.get("goodsname");
        // A blank goods name is reported, and the length checks further down still run.
        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"),
                    ResManager.loadKDString("商品名称不能为空", "OriginalBillImportPlugin_152", "imc-sim-formplugin",
                            new Object[0]),
                    errMap);
        }
        // 计量单位长度校验
        String unit = (String) originalItemMap.get("unit");
        // A unit of 12 Chinese characters is 24 bytes, over 22. Split mode cuts it to 22 bytes and
        // hint mode reports it; with neither mode it passes unchanged.
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit).intValue() > UNIT_LENGTH) {
            if (isSplit) {
                originalItemMap.put("unit", GBKUtils.cutGBKString(unit, UNIT_LENGTH));
            } else if (isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(),
                        errMap);
            }
        }
        String specification = (String) originalItemMap.get("specification");
        // Specification cutting follows its own organisation setting (isCutSpec), not the split or
        // hint setting used for unit and goods name.
        if (isAllEle) {
            if (StringUtils.isNotBlank(specification) && specification.length() > 150) {
                if (isCutSpec) {
                    originalItemMap.put("specification", InvoiceUtils.cutSpecificationChar(specification, 150));
                } else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"),
                            ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION1.getMsg(), errMap);
                }
            }
        } else {
            // 规格型号长度校验
            if (StringUtils.isNotBlank(specification)
                    && GBKUtils.getGBKLength(specification).intValue() > SPECIFICATION_LENGTH) {
                if (isCutSpec) {
                    originalItemMap.put("specification",
                            GBKUtils.cutGBKString(specification, SPECIFICATION_LENGTH));
                } else {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"),
                            ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                }
            }
        }
        // 商品名称长度校验
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        // In split mode the name is checked together with "*short name*": with a 4-character short
        // name the prefix is 6 characters, so a 98-character name gives 104, and the combined text
        // is cut to 100 and becomes the goods name. When the combined length is within 100 the
        // name is left as typed. Hint mode checks the name alone.
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname",
                    StringUtils.substring(simpleName + goodsName, 0, 100));
        } else if (goodsName.length() > 100 && isHint) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"),
                    ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
        }
        return flag;
    }

    /**
     * 匹配销方信息、购方抬头及开票项
     */
    private void matchingOriginalBill(List<Map<String, Object>> invoiceList, SaleAddrAndPayeeDTO saleAddrAndPaye,
                                      long orgId) {
        // Fills seller data, matches buyer titles, and maps goods to goods-info records for all
        // rows of one bill. Goods mapping depends on two organisation switches: goods coding
        // first, otherwise completion from materials. A MsgException is passed on so the caller
        // can reject the bill, while any other exception is only logged and the rows keep what was
        // filled so far.
        try {
            BillValidaterHelper.setSaleInfoByTaxNo(invoiceList, saleAddrAndPaye);
            LOGGER.info("匹配购方抬头：{}", Integer.valueOf(invoiceList.size()));
            InvTitleMatchHelper.matchInvTitle(invoiceList, Long.valueOf(orgId));

            // 校验是否开启了编码模块
            boolean goodsInfoSwitch = getGoodsInfoSwitch(orgId);
            // Completion from material data is a separate switch; it is used only when goods
            // coding is off.
            boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(orgId);
            LOGGER.info(String.format("OriginalBillImportPlugin checkOriginalBill: %s", Boolean.valueOf(goodsInfoSwitch)));

            Map<String, List<DynamicObject>> goodsNameMap = new HashMap<>(invoiceList.size());
            Map<String, List<DynamicObject>> goodsCodeMap = new HashMap<>(invoiceList.size());
            // Goods info is loaded by name and by code only when one of the two switches is on,
            // and only for the names and codes found in this bill's rows.
            if (goodsInfoSwitch || isCompletion) {
                //获取物料设置中的物料编码与名称
                Set<String> codeSet = Sets.newHashSet();
                Set<String> nameSet = Sets.newHashSet();
                Set<String> materialTypeSet = Sets.newHashSet();
                MaterialToGoodsInfoHelp.intiQuerySet(codeSet, nameSet, materialTypeSet, invoiceList);
                MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, false);
                goodsNameMap = GoodsInfoCacheHelper.getGoodsInfoList("name", orgId, nameSet);
                goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfoList("number", orgId, codeSet);
            }
            // Holds goods name to goods code; a name found here is reused, and a name not found is
            // passed to setGoodsInfoByInstitute together with this map.
            Map<String, String> checkGoodsCodeMap = new HashMap<>(8);
            if (goodsInfoSwitch) {
                for (Map<String, Object> detail : invoiceList) {
                    String spbm = (String) detail.get("spbm");
                    String goodsName = (String) detail.get("goodsname");
                    //检查发票行数据是否映射完整，若数据完整不需要重复查询数据
                    boolean checkGoodsInfo = checkGoodsInfo(detail);
                    // Rows that already carry complete goods data are skipped, so their sheet
                    // values are kept.
                    if (checkGoodsInfo) {
                        LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                        continue;
                    }
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);
                    // A code or name found among the goods-info records ends matching for the row;
                    // only unmatched rows go on to the journal and institute lookups.
                    if (goodsCodeMap.containsKey(spbm) || goodsNameMap.containsKey(goodsName)) {
                        LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
                        continue;
                    }
                    MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);
                    String goodsCode = checkGoodsCodeMap.get(goodsName);
                    if (StringUtils.isBlank(goodsCode)) {
                        MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(detail, checkGoodsCodeMap);
                    } else {
                        detail.put("goodscode", goodsCode);
                    }
                }
            } else if (isCompletion) {
                // In completion mode every row is filled from the loaded goods info, with policy
                // data filled only when that setting is on.
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
                for (Map<String, Object> detail : invoiceList) {
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                }
            }
        } catch (MsgException msg) {
            throw msg;
        } catch (Exception e) {
            LOGGER.error("开票申请单导入匹配物料异常 " + e.getMessage());
        } finally {
            // Pairs with MaterialInfoUtil.getInstance above, so the material data loaded for this
            // bill is released even when matching fails.
            MaterialInfoUtil.clear();
        }
    }

    /**
     * 填充默认的数据
     */
    private void writeDefaultData(Map<String, Object> map) {
        // Runs for every row in fillInData after the label conversion, so these values replace
        // anything the sheet had in the same columns; jqbh comes from the dialog field, not the
        // sheet.
        map.put("creator", RequestContext.get().getUserId());
        map.put("jqbh", getModel().getValue("jqbh"));
        map.put("confirmstate", "0"); // 确认状态,未确认
        map.put("validstate", "0");
        map.put("split", "1");
        map.put("priority", "0");
        map.put("billsource", "1");
        map.put("systemsource", "Kingdee_Excel");
        map.put("billsourcetype", "A");
    }

    /**
     * Writes dates, totals and bill sign on a successful bill. The scale 2 with rounding mode 4
     * (half up) turns 10.005 into 10.01. The surplus fields start equal to the totals. A total of
     * zero or more marks the bill "1" and a negative total "-1", so a zero bill counts as
     * positive.
     */
    private void writeBillMainData(DynamicObject obj, BigDecimal invoiceAmount, BigDecimal totalTax,
                                   BigDecimal totalTaxAmount) {
        obj.set("billdate", new Date());
        obj.set("createdate", new Date());
        obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
        totalTaxAmount = totalTaxAmount.setScale(2, 4);
        obj.set("totalamount", totalTaxAmount);
        obj.set("oldtotalamount", totalTaxAmount);
        invoiceAmount = invoiceAmount.setScale(2, 4);
        obj.set("invoiceamount", invoiceAmount);
        obj.set("surplusamount", invoiceAmount);
        totalTax = totalTax.setScale(2, 4);
        obj.set("totaltax", totalTax);
        obj.set("surplustax", totalTax);
        obj.set("billproperties",
                totalTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" :
                        "-1");
        obj.set("producttype", "1");
    }

    /**
     * Each show* flag keeps the sheet value only when the column was in the upload and the value
     * is not null; otherwise it comes from the system parameter of the current request
     * organisation, not of the bill's organisation.
     */
    private void writeBillShowConfig(DynamicObject obj, Set<String> importFieLdSet) {
        // 是否显示购方开户行
        if (!importFieLdSet.contains("showbuyerbank") || obj.get("showbuyerbank") == null) {
            obj.set("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(
                    RequestContext.get().getOrgId(), "showbuyerbank"));
        }
        // 是否显示购方地址电话
        if (!importFieLdSet.contains("showbuyeraddresstel") || obj.get("showbuyeraddresstel") == null) {
            obj.set("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(
                    RequestContext.get().getOrgId(), "showbuyeraddresstel"));
        }
        // 是否显示销方开户行
        if (!importFieLdSet.contains("showsalerbank") || obj.get("showsalerbank") == null) {
            obj.set("showsalerbank", SystemParameterHelper
                    .getBdmParameterBoolean(RequestContext.get().getOrgId(), "showsalerbank"));
        }
        // 是否显示销方地址电话
        if (!importFieLdSet.contains("showsaleraddresstel") || obj
                .get("showsaleraddresstel") == null) {
            obj.set("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(
                    RequestContext.get().getOrgId(), "showsaleraddresstel"));
        }
    }

    /**
     * Rounds the item amounts to 2 places half up and seeds the remaining-to-invoice fields. With
     * hsbz "0" the remaining amount is the net amount, otherwise the tax-included amount, so a
     * tax-included row of 113.00 starts with 113.00 remaining.
     */
    private void writeRemainAmount(Map<String, Object> originalBill, DynamicObject originalItem) {
        originalItem.set("taxamount", originalItem.getBigDecimal("taxamount").setScale(2, 4));
        originalItem.set("amount", originalItem.getBigDecimal("amount").setScale(2, 4));
        originalItem.set("tax", originalItem.getBigDecimal("tax").setScale(2, 4));
        // 保存申请明细剩余可申请开票金额数量
        // 根据含税标志来判断 剩余可申请开票金额是含税金额还是不含税金额 0 无税金额 1 含税金额
        String hsbz = (String) originalBill.get("hsbz");
        originalItem.set("remainvalidamount",
                "0".equals(hsbz) ? originalItem.get("amount")
                        : originalItem.get("taxamount"));
        // 申请明细剩余可申请开票税额
        originalItem.set("remainvalidtax", originalItem.get("tax"));
        // 申请明细剩余可申请开票数量
        originalItem.set("remainvalidnum", originalItem.get("num"));
    }

    /**
     * 校验 含折扣行 原发票
     */
    private void checkDiscount(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {

        // Checks discount rows against the row they discount and copies that row's goods and
        // policy data onto them. Messages go into the bill's local error map passed in, and most
        // are anchored on the first row. Only rows from the second on can be discount rows, since
        // the first row may not be one.
        List<Map<String, Object>> listItem = entry.getValue();
        Map<String, Object> firstRowItem = listItem.get(0);

        String firstRowtype = (String) firstRowItem.get("rowtype");
        // A discount row must follow the goods row it discounts, so the first row cannot be one.
        if ("1".equals(firstRowtype)) {
            ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("第一行不能为“折扣行”。", "OriginalBillImportPlugin_157", "imc-sim-formplugin", new Object[0]), errMap);
        }

        String firstDiscountRate = (String) firstRowItem.get("discountrate");
        // The first row's discount rate must lie strictly between 0 and 1: 0.1 passes, while 0 and
        // 1 fail.
        if (StringUtils.isNotBlank(firstDiscountRate)) {
           BigDecimal discountRate = new BigDecimal(firstDiscountRate);
            if (discountRate.compareTo(BigDecimal.ONE) >= 0 || discountRate.compareTo(BigDecimal.ZERO) <= 0) {
                ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("discountrate"), ResManager.loadKDString("折扣率不合法", "OriginalBillImportPlugin_158", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }

        for(int i = 1;i < listItem.size(); i++) {
            Map<String, Object> item = listItem.get(i);

            String rowType = (String) item.get("rowtype");
            if ("1".equals(rowType)) {
                String amount = (String) item.get("amount");
                // A discount row with a blank amount is skipped entirely and keeps its own goods
                // data.
                if (!StringUtils.isBlank(amount)) {
                    String taxRate = (String) item.get("taxrate");
                    Map<String, Object> preItem = listItem.get(i - 1);

                    String deductionStr = (String) preItem.get("deduction");
                    String preItemRowType = (String) preItem.get("rowtype");
                    // A blank previous amount counts as 0, which leads to the "amount cannot be 0"
                    // message below.
                    String preItemAmount = StringUtils.isBlank(preItem.get("amount")) ? "0" : (String) preItem.get("amount");
                    String preTaxRate = (String) preItem.getOrDefault("taxrate", "");

                    if ("0".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”上一行不能是“整单折扣行”。", "OriginalBillImportPlugin_159", "imc-sim-formplugin", new Object[0]), errMap);
                    } else if ("1".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”上一行不能是“折扣行”。", "OriginalBillImportPlugin_160", "imc-sim-formplugin", new Object[0]), errMap);
                    } else {
                        // The discount, less the previous row's deduction, may not exceed the
                        // previous amount in absolute value: -20 against 100 passes, while -120
                        // fails.
                        BigDecimal calcAmount = StringUtils.isBlank(deductionStr) ? new BigDecimal(amount) : new BigDecimal(amount).subtract(new BigDecimal(deductionStr));
                        if (calcAmount.abs().compareTo(new BigDecimal(preItemAmount).abs()) > 0) {
                            if (MathUtils.isZero(new BigDecimal(preItemAmount))) {
                                ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("填了“折扣”时，“金额”不能为0。", "OriginalBillImportPlugin_161", "imc-sim-formplugin", new Object[0]), errMap);
                            } else {
                                ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行金额”绝对值应小于等于“被折扣行金额”。", "OriginalBillImportPlugin_162", "imc-sim-formplugin", new Object[0]), errMap);
                            }
                        }
                    }

                    // fillInData already made discount amounts negative, so in practice only a
                    // zero discount is caught here.
                    if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) >= 0) {
                        ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行金额”应小于0。", "OriginalBillImportPlugin_163", "imc-sim-formplugin", new Object[0]), errMap);
                    }

                    if (new BigDecimal(preItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行“金额”应大于0。", "OriginalBillImportPlugin_164", "imc-sim-formplugin", new Object[0]), errMap);
                    }

                    // Tax rates are compared as strings, so both rows must hold the same text
                    // after conversion.
                    if (!preTaxRate.equals(taxRate)) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("taxrate"), ResManager.loadKDString("“折扣行税率”应与“被折扣行税率”一致。", "OriginalBillImportPlugin_165", "imc-sim-formplugin", new Object[0]), errMap);
                    }

                    // 用被折扣行的政策内容、政策标识和商品信息填充折扣行
                    item.put("policycontants", preItem.get("policycontants"));
                    // The discount row is saved with the goods name, code, short name and policy
                    // data of the row it discounts.
                    item.put("policylogo", preItem.get("policylogo"));
                    item.put("goodsname", preItem.get("goodsname"));
                    item.put("goodscode", preItem.get("goodscode"));
                    item.put("goodssimplename", preItem.get("goodssimplename"));
                    item.put("origoodsname", preItem.get("origoodsname"));
                }

            }
        }
    }

    /**
     * 校验差额征税
     */
    private void checkDeduction(Map<String, Object> originalBill, Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {

        // Checks the deduction (differential taxation) rules on the first row. For paper-style
        // bills the taxation style is derived here from whether the first row has a deduction and
        // written back to the header, and electronic bills default a blank style to normal. Normal
        // and reduced styles need nothing more.
        List<Map<String, Object>> list = entry.getValue();
        Map<String, Object> firstRow = list.get(0);

        String invoiceType = (String) originalBill.get("invoicetype");
        String taxAtionstyle = (String) originalBill.get("taxationstyle");
        Object isElePaper = originalBill.get("iselepaper");
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            if (StringUtils.isBlank(taxAtionstyle)) {
                taxAtionstyle = TaxedTypeEnum.normal.getValue();
            }
        } else {
            taxAtionstyle = StringUtils.isNotBlank(firstRow.get("deduction")) ? TaxedTypeEnum.deduction.getValue() : TaxedTypeEnum.normal.getValue();
            originalBill.put("taxationstyle", taxAtionstyle);
        }
        if (TaxedTypeEnum.normal.getValue().equals(taxAtionstyle) || TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxAtionstyle)) {
            return;
        }

        // A deduction bill may have only one goods row, counting rowtype "2" and "3" rows.
        if (list.stream().filter(o -> "2".equals(o.get("rowtype")) || "3".equals(o.get("rowtype"))).count() > 1) {
            ExcelHelper.setErrorMessage((Row) list.get(0).get("row"), fieldMap.get("deduction"), ResManager.loadKDString("第一行不能为“折扣行”。", "OriginalBillImportPlugin_166", "imc-sim-formplugin", new Object[0]), errMap);
            return;
        }
        // A whole-bill discount row is refused on a deduction bill.
        if (list.stream().anyMatch(o -> "0".equals(o.get("rowtype")))) {
            for (Map<String, Object> item : list) {
                String rowType = (String) item.get("rowtype");
                if ("0".equals(rowType)) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“差额征税”不能有“整单折扣行”。", "OriginalBillImportPlugin_167", "imc-sim-formplugin", new Object[0]), errMap);
                    return;
                }
            }
        }

        String amountStr = (String) firstRow.get("amount");
        if (StringUtils.isBlank(amountStr)) {
            return;
        }

        BigDecimal deduction;
        // A deduction that does not parse is treated as 0 and stored as "0". A typed zero is
        // refused except for the full-deduction style.
        try {
            deduction = new BigDecimal((String) firstRow.get("deduction"));
            if (deduction.compareTo(BigDecimal.ZERO) == 0 && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxAtionstyle)) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“扣除额”不能为0。", "OriginalBillImportPlugin_168", "imc-sim-formplugin", new Object[0]), errMap);
                return;
            }
        } catch (Exception e) {
            deduction = BigDecimal.ZERO;
            firstRow.put("deduction", "0");
        }
        BigDecimal amount = new BigDecimal(amountStr);
        // For a positive amount the deduction may not be negative; for a negative amount any
        // non-zero deduction is refused.
        if (amount.compareTo(BigDecimal.ZERO) > 0 && deduction.compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("正数单据，“扣除额”应大于0。", "OriginalBillImportPlugin_169", "imc-sim-formplugin", new Object[0]), errMap);
        } else if (amount.compareTo(BigDecimal.ZERO) < 0 && deduction.compareTo(BigDecimal.ZERO) != 0) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“负数单据”，不能有“扣除额”。", "OriginalBillImportPlugin_170", "imc-sim-formplugin", new Object[0]), errMap);
        }
        // The deduction may not exceed the amount in absolute value: amount 100 with deduction 120
        // fails.
        if (amount.abs().compareTo(deduction.abs()) < 0) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“扣除额”应小于等于“明细金额”。", "OriginalBillImportPlugin_171", "imc-sim-formplugin", new Object[0]), errMap);
        }
    }

    /**
     * 填充 单价，数量等信息
     *
     * @return 校验通过返回 true
     */
    private boolean checkPriceNum(Map<String, Object> item, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isAllEle) {
        // Normalises and checks unit price, quantity, amount and tax of one row, then derives the
        // missing values. The tax is computed when blank and otherwise compared with the computed
        // tax within DIFF_06. The unit price, quantity and amount must agree within DIFF_01, and
        // whichever of price or quantity is blank is computed from the amount. fillInPrice then
        // splits the amounts into net and tax-included according to hsbz. A negative unit price
        // always fails.
        boolean flag = true;
        Row row = (Row) item.get("row");
        String hsbz = (String) item.get("hsbz");

        // 处理单价
        String unitPrice = (String) item.get("unitprice");
        // A non-numeric unit price is blanked, so it is later computed from amount and quantity
        // instead of failing the row.
        if (!BigDecimalUtil.isNumber(unitPrice)) {
            unitPrice = "";
            item.put("unitprice", "");
        } else {
            // The length limit depends on the invoice kind and counts digits and the decimal
            // point, not a minus sign.
            int maxLen = PriceHelper.getMaxPriceAllLen(isAllEle);
            if (unitPrice.replace("-", "").length() > maxLen) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), String.format(ResManager.loadKDString("“单价”小于等于%s位数（包含小数点）。", "OriginalBillImportPlugin_172", "imc-sim-formplugin", new Object[0]), maxLen), errMap);
            } else {
                try {
                    unitPrice = PriceHelper.getStrValue(unitPrice, "单价", isAllEle);
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
            }
        }

        // 处理数量
        String num = (String) item.get("num");
        // A non-numeric quantity is blanked in the same way and later computed from amount and
        // price.
        if (!BigDecimalUtil.isNumber(num)) {
            num = "";
            item.put("num", "");
        } else if (num.replace("-", "").length() > 16) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("“数量”小于等于16位数（包含小数点）。", "OriginalBillImportPlugin_174", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            try {
                num = UnitPriceHelper.getNumStrValue(num, "数量");
            } catch (KDBizException e) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
            }
        }

        // 处理金额
        String amount = (String) item.get("amount");
        // Amounts are rounded to 2 places half up, so 12.345 becomes 12.35.
        if (StringUtils.isNotBlank(amount)) {
            amount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            item.put("amount", amount);
        }

        //处理扣除额
        String deduction = (String) item.get("deduction");

        // 处理税率
        String taxRate = (String) item.get("taxrate");

        // 处理税额
        String tax = (String) item.get("tax");
        if (StringUtils.isNotBlank(tax)) {
            tax = new BigDecimal(tax).setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            item.put("tax", tax);
        }

        // 处理 税率 ，金额 ，税额
        if (StringUtils.isBlank(taxRate)) {
            flag = false;
        } else if (StringUtils.isNotBlank(amount)) {
            // A missing tax is computed from the rate, pricing mode and deduction, then adjusted
            // for the reduced-rate policies.
            if (StringUtils.isBlank(tax)) { //税额为空补充一个
                tax = calcTax(taxRate, hsbz, amount, deduction).toPlainString();
                tax = getTaxByReducedAllE(item, new BigDecimal(tax)).toPlainString();
                item.put("tax", tax);
            } else {
                // 按不含税金额计算税额，与填写的税额比较误差
                BigDecimal calcTax = calcTax(taxRate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                // The computed tax is always taken from the net amount (mode "0"). With hsbz "1",
                // amount 113.00, tax 13.00 and rate 0.13 the net amount is 100.00 and the computed
                // tax 13.00, so the difference is 0.
                calcTax = getTaxByReducedAllE(item, calcTax);
                BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
                if (wc.compareTo(InvoiceConstant.DIFF_06) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("金额乘以税率与税额的误差超过限制0.06。", "OriginalBillImportPlugin_176", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        // The price as typed, before conversion, is kept as oriunitprice.
        item.put("oriunitprice", unitPrice);
        Boolean isVehicle = "E14".equals(item.get("specialtype"));
        // Derivation runs only when the row is still valid and has an amount.
        if (flag && StringUtils.isNotBlank(amount)) {
            if (StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                // 单价 * 数量 = 金额
                BigDecimal calcAmount = new BigDecimal(unitPrice).multiply(
                        new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
                // Price times quantity must match the amount within DIFF_01: 3.333 x 3 = 9.999
                // rounds to 10.00, which matches an amount of 10.00.
                if (calcAmount.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("“单价”乘以“数量”与“金额”的误差应在±0.01范围内。", "OriginalBillImportPlugin_177", "imc-sim-formplugin", new Object[0]), errMap);
                } else {
                    fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, isVehicle);
                }
            } else if (StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num)) {
                // 金额 / 单价 = 数量
                try {
                    // With price but no quantity, the quantity is derived from amount and price
                    // and stored even when derivation failed.
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
                }
                item.put("num", num);
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, isVehicle);
            } else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                //金额 / 数量 = 单价
                try {
                    // With quantity but no price, the price is derived, and oriunitprice is then
                    // set to the derived price in the pricing mode of the bill.
                    unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), isAllEle).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, isVehicle);
                item.put("oriunitprice", "0".equals(hsbz) ? item.get("unitprice") : item.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 单价、数量都为空时，按含税标志算出价税合计和不含税金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                // With neither price nor quantity, the tax-included amount and the net amount are
                // derived from amount and tax: hsbz "1" with 113.00 and tax 13.00 gives 113.00 and
                // 100.00.
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                item.put("taxamount", taxAmount);
                item.put("amount", amount);
            }
        }
        // A negative unit price fails the row and returns at once.
        if (StringUtils.isNotBlank(unitPrice) && new BigDecimal(unitPrice).compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("“单价”不能为负数。", "OriginalBillImportPlugin_178", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        return flag;
    }

    /**
     * Replaces the computed tax only for all-electronic rows at rate 0.015 whose policy text
     * matches one of the two ZzstsglEnum descriptions, choosing the helper by hsbz; every other
     * row gets calcTax back unchanged. The helpers work from the row's own amount and tax rate.
     */
    private BigDecimal getTaxByReducedAllE(Map<String, Object> item, BigDecimal calcTax) {
        if (InvoiceUtils.isAllEInvoice(item.get("invoicetype")) && new BigDecimal("0.015").compareTo(new BigDecimal(String.valueOf(item.get("taxrate")))) == 0) {
            if (ZzstsglEnum.TEN.getDescription().equals(item.get("policycontants"))) {
                if ("0".equals(item.get("hsbz"))) {
                    calcTax = ReduceOnePoint5Helper.getTaxAmountBHS(new BigDecimal((String) item.get("amount")), new BigDecimal((String) item.get("taxrate")), (String) item.get("goodscode"));
                } else {
                    calcTax = ReduceOnePoint5Helper.getTaxAmountHS(new BigDecimal((String) item.get("amount")), new BigDecimal((String) item.get("taxrate")), (String) item.get("goodscode"));
                }
            } else if (ZzstsglEnum.TWENTY.getDescription().equals(item.get("policycontants"))) {
                if ("0".equals(item.get("hsbz"))) {
                    calcTax = ReduceOnePoint5Helper.getTaxAmountBHSForReducedThreePercent(new BigDecimal((String) item.get("amount")), new BigDecimal((String) item.get("taxrate")));
                } else {
                    calcTax = ReduceOnePoint5Helper.getTaxAmountHSForReducedThreePercent(new BigDecimal((String) item.get("amount")), new BigDecimal((String) item.get("taxrate")));
                }
            }
        }
        return calcTax;
    }

    /**
     * Writes net amount, tax-included amount and both unit prices from the values checked in
     * checkPriceNum. With hsbz "0" the typed amount and price are net, and the tax-included price
     * is derived. Otherwise they are tax-included: amount 113.00 with tax 13.00 gives net 100.00,
     * and the net price is derived. Electronic vehicle rows with quantity 1 take the net amount as
     * unit price.
     */
    private void fillInPrice(String amountStr, String tax, String hsbz, String num, String unitPrice,
                             Map<String, Object> item, boolean isAllEle, boolean isVehicle) {

        if ("0".equals(hsbz)) {
            //不含税
            BigDecimal taxAmount = new BigDecimal(amountStr).add(new BigDecimal(tax));
            item.put("taxamount", taxAmount.toPlainString());
            item.put("amount", amountStr);
            item.put("unitprice", unitPrice);

            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                BigDecimal taxUnitPriceByBHS = PriceHelper.getTaxUnitPriceByBHS(new BigDecimal(taxRate), numBig, taxAmount, new BigDecimal(unitPrice), isAllEle);
                item.put("taxunitprice", taxUnitPriceByBHS.toPlainString());
            }
        } else {
            //含税
            BigDecimal amount = new BigDecimal(amountStr).subtract(new BigDecimal(tax));
            item.put("taxamount", amountStr);
            item.put("amount", amount.toPlainString());
            item.put("taxunitprice", unitPrice);

            BigDecimal numBig = new BigDecimal(num);
            String taxRate = (String) item.get("taxrate");
            if (!StringUtils.isBlank(unitPrice)) {
                BigDecimal unitPriceByHS = PriceHelper.getUnitPriceByHS(new BigDecimal(taxRate), numBig, amount, new BigDecimal(unitPrice), isAllEle);
                item.put("unitprice", unitPriceByHS.toPlainString());
            }
        }
        //数电交通工具数量为1时，单价取金额
        if (isAllEle && isVehicle && StringUtils.isNotBlank(num) && new BigDecimal(num).compareTo(BigDecimal.ONE) == 0 && StringUtils.isNotBlank(item.get("amount"))) {
            item.put("unitprice", item.get("amount"));
        }
    }

    /**
     * 计算税额
     *
     * @param taxRateStr   税率
     * @param hsbz         含税标志 1含税 0不含税
     * @param amountStr    金额
     * @param deductionStr 扣除额
     * @return 税额
     */
    private BigDecimal calcTax(String taxRateStr, String hsbz, String amountStr, String deductionStr) {
        // Computes tax on the amount less any deduction, rounded to 2 places half up.
        // Tax-excluded: 100 with deduction 20 at 0.06 gives 80 x 0.06 = 4.80. Tax-included: 113 at
        // 0.13 gives 113 x 0.13 / 1.13 = 13.00. For the exact string "0.015" the divisors change,
        // so 103.50 excluded gives 1.50 and 105 included gives 105 x 0.015 / 1.05 = 1.50.
        BigDecimal taxRate = new BigDecimal(taxRateStr);
        BigDecimal amount = new BigDecimal(amountStr).subtract(StringUtils.isBlank(deductionStr)? BigDecimal.ZERO : new BigDecimal(deductionStr));
        BigDecimal tax;
        if ("0".equals(hsbz)) {
            tax = amount.multiply(taxRate)
                    .divide("0.015".equals(taxRateStr) ? new BigDecimal("1.035") : BigDecimal.ONE, 2, RoundingMode.HALF_UP);
        } else {
            tax = amount.multiply(taxRate)
                    .divide(BigDecimal.ONE.add("0.015".equals(taxRateStr) ? new BigDecimal("0.05") : taxRate), 2, RoundingMode.HALF_UP);
        }
        return tax;
    }

    /**
     * Checks the tax rate against the policy flag and policy text. A blank rate is reported. A
     * zero rate is refused on special invoice types; with policy flag "0" its text is forced to
     * 普通零税率, and with another flag it must be 免税, 不征税 or 出口退税. A non-zero rate with flag "1" may
     * not use those three texts. Flag "1" needs a text, and otherwise the text is cleared unless
     * the rate is zero.
     */
    private boolean checkTaxpremarkAndTaxRate(Map<String, Object> itemMap, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        Row row = (Row) itemMap.get("row");
        String taxRate = (String) itemMap.get("taxrate");
        String invoiceType = (String) itemMap.get("invoicetype");
        String zzstsgl = (String) itemMap.get("policycontants");
        String taxpremark = (String) itemMap.get("policylogo");
        if (StringUtils.isBlank(taxRate)) {
            //税率
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("“税率”不能为空。", "OriginalBillImportPlugin_179", "imc-sim-formplugin"), errMap);
        } else if (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
            // Zero-rate rows are refused on both electronic and paper special invoice types.
            if (InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                    || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)) {
                //0税率不支持开专票
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("0税率不支持开专票。", "OriginalBillImportPlugin_180", "imc-sim-formplugin"), errMap);
            }
            if ("0".equals(taxpremark)) {
                //不享受优惠政策时取普通零税率
                zzstsgl = "普通零税率";
                itemMap.put("policycontants", "普通零税率");
            } else {
                if (!"免税".equals(zzstsgl) && !"不征税".equals(zzstsgl) && !"出口退税".equals(zzstsgl)) {
                    //明细税率为零，享受优惠内容不合法，这时只能为：免税，不征税或出口退税
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
                            ResManager.loadKDString("明细税率为零, 享受优惠内容不合法，只能为“出口退税，免税，不征税”中的一种。", "OriginalBillImportPlugin_185", "imc-sim-formplugin"), errMap);
                }
            }
        } else {
            //明细税率不为零
            if ("1".equals(taxpremark)) {
                // Exemption-type texts are only valid with a zero rate.
                if ("免税".equals(zzstsgl) || "不征税".equals(zzstsgl) || "出口退税".equals(zzstsgl)) {
                    //享受优惠内容不合法
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
                            ResManager.loadKDString("享受优惠内容不合法", "OriginalBillImportPlugin_186", "imc-sim-formplugin"), errMap);
                }
            }
        }
        // Runs after the rate checks, so a zero-rate row with flag "0" keeps the forced ordinary
        // zero-rate text instead of having it cleared.
        if ("1".equals(taxpremark)) {
            //享受优惠政策时，“优惠政策内容”不能为空
            if (StringUtils.isBlank(zzstsgl)) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"),
                        ResManager.loadKDString("享受优惠政策时，“优惠政策内容”不能为空。", "OriginalBillImportPlugin_187", "imc-sim-formplugin"), errMap);
            }
        } else if (StringUtils.isBlank(taxRate) || BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) != 0) {
            //明细税率不为零，不享受优惠政策时，“享受优惠内容”需要清空
            itemMap.put("policycontants", "");
        }
        return flag;
    }

    /**
     * Header checks for one bill, all written into the bill's local error map. They cover buyer
     * name, tax number format and whether it is required, by buyer kind ("0" unit, "1" person),
     * and the bank and address fields required by invoice type. Phone format is checked when the
     * organisation checks phones, and at most 10 ';'-separated delivery emails are allowed.
     */
    private void checkOrigianlBillMain(Map<String, String> errMap, Map<String, Object> originalBill,
                                       Map<String, FileField> fieldMap) {
        checkNull(errMap, originalBill, fieldMap.get("buyername"));
        String invoiceType = (String) originalBill.get("invoicetype");
        Object isElePaper = originalBill.get("iselepaper");
        String buyerProperty = (String) originalBill.get("buyerproperty");
        if ("0".equals(buyerProperty)) {
            //单位
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                // Units with a tax number also go through checkTaxNo before the format check.
                checkTaxNo(errMap, originalBill, fieldMap.get("buyertaxno"), true);
                if (!RegexUtil.isNsrsbh(buyerTaxNo, true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方“纳税人识别号”格式不正确。", "OriginalBillImportPlugin_188", "imc-sim-formplugin"), errMap);
                }
            } else {
                // Units may leave the tax number blank only on common invoice types.
                if (!InvoiceUtils.isCommonInvoice(invoiceType)) {
                    //非普票类型必须录入纳税人识别号
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("“购方纳税人识别号”不能为空。", "OriginalBillImportPlugin_189", "imc-sim-formplugin"), errMap);
                }
            }
        } else if ("1".equals(buyerProperty)) {
            //个人
            if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                // Persons cannot receive any kind of special invoice, paper, electronic or
                // all-electronic.
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerproperty"), ResManager.loadKDString("“个人”不能开“专票”。", "OriginalBillImportPlugin_190", "imc-sim-formplugin"), errMap);
            }
            String buyerTaxNo = (String) originalBill.get("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                if (!RegexUtil.isNsrsbh((String) originalBill.get("buyertaxno"), true)) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyertaxno"), ResManager.loadKDString("购方“身份证号”格式不正确。", "OriginalBillImportPlugin_191", "imc-sim-formplugin"), errMap);
                }
            }
        }
        // Special invoices need buyer bank and address.
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            //专票必填
            checkNull(errMap, originalBill, fieldMap.get("buyerbank"));
            checkNull(errMap, originalBill, fieldMap.get("buyeraddr"));
        }
        // Paper-style bills need seller bank and address, which fillInSaleAndBuyerData filled from
        // organisation data.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            //非数电票必填销方银行及地址
            checkNull(errMap, originalBill, fieldMap.get("salerbank"));
            checkNull(errMap, originalBill, fieldMap.get("saleraddr"));
        }


        String buyerPhone = (String) originalBill.get("buyerphone");
        if (StringUtils.isNotBlank(buyerPhone)) {
            if (!StringUtils.isPhoneNumberValid(buyerPhone)) {
                // An invalid phone is reported only when the current request organisation has
                // phone checking enabled.
                if (MsgAuthSettingCacheHelper.isCheckPhone(RequestContext.get().getOrgId())) {
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"),
                            ResManager.loadKDString("“交付手机”格式不正确。", "OriginalBillImportPlugin_192", "imc-sim-formplugin"), errMap);
                }
            }
        }
        String buyerEmail = (String) originalBill.get("buyeremail");
        if (StringUtils.isNotBlank(buyerEmail)) {
            String[] strArr = buyerEmail.split(";");
            if (strArr.length <= 10) {
                for (String deliveryAddr : strArr) {
                    if (!StringUtils.isEmail(deliveryAddr)) {
                        ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"), ResManager.loadKDString("“交付邮箱”格式不正确。", "OriginalBillImportPlugin_194", "imc-sim-formplugin"), errMap);
                        break;
                    }
                }
            } else {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyeremail"), ResManager.loadKDString("“交付邮箱”个数应小于等于10个。", "OriginalBillImportPlugin_193", "imc-sim-formplugin"), errMap);

            }
        }
    }

    /**
     * Checks the special type of one bill. Paper-style bills may not use an all-electronic special
     * type. For electronic bills with such a type, the type is checked against sheet 2, the
     * address is resolved to an administrative division, and a type-specific check is run. Types
     * limited to one goods row are checked last. Any other type passes.
     */
    private boolean checkAllEleSpecialType(Map<String, String> errMap,
                                           Map<String, Object> originalBill, DynamicObject billObject,
                                           Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap,
                                           List<Map<String, Object>> itemList) {
        String invoiceType = (String) originalBill.get("invoicetype");
        String specialType = (String) originalBill.get("specialtype");
        Object isElePaper = originalBill.get("iselepaper");
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !AllEleAuthHelper.isElePaper(isElePaper)) {
            //非数电票
            if (InvoiceSpecialType.allEleSpecialType(specialType)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"), String.format(
                        ResManager.loadKDString("当前发票种类为“%1$s”,不支持数电的特殊票种“%2$s”。", "OriginalBillImportPlugin_260", "imc-sim-formplugin", new Object[0])
                        , InvoiceType.getDescription(invoiceType),InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType))
                        , errMap);
                return false;
            }
            return true;
        } else if (InvoiceSpecialType.allEleSpecialType(specialType)) {
            boolean checkFlag = true;
            Row extraRow = (Row) originalBill.get("extra_row");
            // E01, E18, E12, E14, E26 and E27 need no sheet 2 data; every other all-electronic
            // special type must have a matching sheet 2 row.
            if (!("E01".equals(specialType)
                    || "E18".equals(specialType)
                    || "E12".equals(specialType)
                    || "E14".equals(specialType)
                    || "E26".equals(specialType)
                    || "E27".equals(specialType))) {
                //非E01/E18/E12/E14/E26/E27时需校验工作表2的特定业务信息
                if (extraRow == null) {
                    //工作表2没有
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("billno"), ResManager.loadKDString("工作表“2-特定业务信息”没有对应的“开票申请单编号”。", "OriginalBillImportPlugin_268", "imc-sim-formplugin"), errMap);
                    checkFlag = false;
                    return checkFlag;
                } else {
                    // For E05 and E06 this flag already includes the parse flags of the special
                    // rows.
                    if (!(Boolean) originalBill.get("flag")) {
                        checkFlag = false;
                    }
                    //检验数电票的 特定票种 发生地地址
                    String simpleAddress = (String) originalBill.get("simpleaddress");
                    // The address must equal the name of an administrative division. On success
                    // its record id is stored on the bill object; on failure the map value becomes
                    // "error" and the message names the construction site for E03 and the property
                    // address for other types.
                    if (StringUtils.isNotBlank(simpleAddress)) {
                        QFilter qFilter = new QFilter("name", "=", simpleAddress);
                        DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision", qFilter.toArray());
                        if (admindivision == null) {
                            //特定票种 数电票的发生地 不正确
                            ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("simpleaddress_" + specialType),
                                    String.format(ResManager.loadKDString("%s不正确。", "OriginalBillImportPlugin_196", "imc-sim-formplugin", new Object[0]),
                                            "E03".equals(specialType)?
                                                    ResManager.loadKDString("建筑服务发生地", "OriginalBillImportPlugin_197", "imc-sim-formplugin", new Object[0])
                                                    : ResManager.loadKDString("不动产地址", "OriginalBillImportPlugin_198", "imc-sim-formplugin", new Object[0]))
                                    , errMap);
                            originalBill.put("simpleaddress", "error");
                            checkFlag = false;
                        }else {
                            billObject.set("simpleaddress", admindivision.getPkValue());
                        }
                    }
                }
            }
            // Each special type has its own check; types without a case have nothing beyond the
            // checks above.
            switch (specialType) {
                case "E03":
                    //数电建筑服务
                    if (!checkAllEleBuildType(specialType, extraRow, originalBill, extraFieldMap, errMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E06":
                    //数电不动产
                    if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E05":
                    //数电不动产
                    if (!checkAllEleEstateSaleType(billObject, specialType, originalBill, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E04":
                    //数电货物运输
                    if (!checkAllEleFreight(extraRow, originalBill, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E01":
                    //数电成品油
                    if (!checkAllEleOil(originalBill, fieldMap, errMap)) {
                        checkFlag = false;
                    }
                    break;
                case "E18":
                    //数电烟草制品
                    if (!checkAllEleTobacco(originalBill, fieldMap, errMap, itemList)) {
                        checkFlag = false;
                    }
                    break;
                case "E12":
                    //数电农产品销售
                    if (!checkFarmProduceSale(originalBill, fieldMap, errMap, itemList)) {
                        checkFlag = false;
                    }
                    break;
                case "E09":
                    //旅客运输服务，特定要素全为空时不校验
                    boolean flag = checkTravelerIsAllNull(originalBill);
                    // When every traveler field is blank the traveler check is skipped and the
                    // type counts as valid.
                    if (flag) {
                        checkFlag = true;
                    } else {
                        if (!checkAllEleTraveler(extraRow, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                            checkFlag = false;
                        }
                    }
                    break;
                case "E07":
                    //数电车船类特定要素
                    if (!checkAllEleVesselVehiche(extraRow, originalBill, billObject, extraFieldMap, errMap, fieldMap)) {
                        checkFlag = false;
                    }
                    // The period date is composed only when the vehicle and vessel data passed.
                    if (checkFlag) {
                        setVesselVehicheShipPeriodDateMethod(originalBill, billObject);
                    }
                    break;
                case "E13":
                    String chassisNo = (String) originalBill.get("chassisno");
                    String engineNo = (String) originalBill.get("engineno");
                    // Chassis and engine numbers are limited to 40 characters each.
                    if (StringUtils.isNotBlank(chassisNo) && chassisNo.length() > 40) {
                        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("chassisno"), ResManager.loadKDString("“底盘号/机架号”长度不能超过40。", "OriginalBillImportPlugin_322", "imc-sim-formplugin"), errMap);
                        checkFlag = false;
                    }
                    if (StringUtils.isNotBlank(engineNo) && engineNo.length() > 40) {
                        ExcelHelper.setErrorMessage(extraRow, extraFieldMap.get("engineno"), ResManager.loadKDString("“发动机号码”长度不能超过40。", "OriginalBillImportPlugin_323", "imc-sim-formplugin"), errMap);
                        checkFlag = false;
                    }
                    break;
                default:
                    break;
            }
            // Types limited to one goods row count rowtype "2" items on the built bill; two such
            // rows fail.
            if (InvoiceSpecialType.allEleSpecialOneRow(specialType)) {
                List l = billObject.getDynamicObjectCollection("sim_original_bill_item").stream().filter(dy -> "2".equals(dy.getString("rowtype"))).collect(Collectors.toList());
                if (l.size() > 1) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"), String.format(
                            ResManager.loadKDString("%s只允许有一行商品行", "OriginalBillImportPlugin_199", "imc-sim-formplugin", new Object[0]
                    ), InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType))
                            , errMap);
                }
            }
            return checkFlag;
        } else {
            return true;
        }
    }

    /**
     * @description
     * 处理列表数据设置
     */
    private void setVesselVehicheShipPeriodDateMethod(Map<String, Object> originalBill, DynamicObject billObject) {
        // 明细
        List<Map<String, Object>> vesselVehicheShipList = (List<Map<String, Object>>) originalBill.get("vehichevesselships");
        // Pairs entry i of the bill's vehicle and vessel collection with map i of the parsed rows
        // and stores "start end" as perioddate, for example "yyyy-MM yyyy-MM" with both halves
        // filled in.
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("vehichevesselships");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Map<String, Object> vesselShipMap = vesselVehicheShipList.get(i);
            String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
            dynamicObject.set("perioddate", periodDate);
        }
    }

    /**
     * @description
     * 数电票 代收车船税 特殊要素校验
     */
    private boolean checkAllEleVesselVehiche(Row row, Map<String, Object> originalBillMap,
                                             DynamicObject originalBillObject,
                                             Map<String, FileField> extraFieldMap,
                                             Map<String, String> errMap,
                                             Map<String, FileField> fieldMap) {
        // Checks vehicle and vessel tax data. An empty list fails at once. Otherwise the invoice
        // must be the all-electronic normal type, only one row is allowed, and goods rows must use
        // the unit 辆. Every row then needs a policy number of up to 40 characters, start and end
        // periods in yyyy-MM with the end not before the start, plate and vehicle code, and three
        // numeric amounts of at most 13 integer digits.
        boolean checkFlag = true;
        List<Map<String, Object>> vesselVehicheShipList = (List<Map<String, Object>>) originalBillMap.get("vehichevesselships");
        if (CollectionUtils.isEmpty(vesselVehicheShipList)) {
            checkFlag = false;
            String errorMsg = ResManager.loadKDString("特殊票种类型为：“代收车船税”明细数据不能为空。", "BillValidaterHelper_134", "imc-sim-service");
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            return checkFlag;
        } else {
            // 发票类型只能是“数电票（普通发票）”
            String invoiceType = originalBillObject.getString("invoicetype");
            // Vehicle and vessel tax may only appear on the all-electronic normal invoice.
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("“代收车船税”特殊票种只能开具“数电票（普通发票）”。", "BillValidaterHelper_131", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }
            // 代收车船税只能填写一行
            int count = vesselVehicheShipList.size();
            if (count > 1) {
                checkFlag = false;
                String errorMsg = ResManager.loadKDString("代收车船税特定信息，只支持填写一行明细。", "BillValidaterHelper_130", "imc-sim-service");
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
            }

            // 如果行类型（rowtype）是商品明细（2）单位只能是辆
            DynamicObjectCollection dynamicObjectCollection = originalBillObject.getDynamicObjectCollection("sim_original_bill_item");
            // Only goods rows ("2") must use the unit 辆; discount rows are exempt.
            for (DynamicObject itemObject : dynamicObjectCollection) {
                String unit = itemObject.getString("unit");
                String rowtype = itemObject.getString("rowtype");
                if ("2".equals(rowtype) && !"辆".equals(unit)) {
                    checkFlag = false;
                    String errorMsg = ResManager.loadKDString("导入的“商品明细”，单位栏应为“辆”。", "BillValidaterHelper_133", "imc-sim-service");
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
                }
            }
        }
        int seq = 1;
        // 有可能出现脏数据，不会只有一行
        for (Map<String, Object> vesselShipMap : vesselVehicheShipList) {
            if (checkMapValueNull(vesselShipMap, "policyno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), ResManager.loadKDString("“保险单号”不能为空。", "OriginalBillImportPlugin_288", "imc-sim-formplugin"), errMap);
            } else {
                String policyNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，保险单号不能超过40个字符", "OriginalBillImportPlugin_289", "imc-sim-formplugin"), seq);
                String policyNo = vesselShipMap.get("policyno").toString();
                // Policy numbers longer than 40 characters are refused.
                if (policyNo.length() > 40) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("policyno"), policyNoLenError, errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "periodstartdate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("“税款所属期起”不能为空。", "OriginalBillImportPlugin_304", "imc-sim-formplugin"), errMap);
            } else {
                // 格式：yyyy-MM
                String periodStartDate = vesselShipMap.get("periodstartdate").toString();
                // Each period end must be in yyyy-MM format on its own before the combined checks
                // below.
                boolean flag = InvoiceCheckService.isValidDateFormat(periodStartDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodstartdate"), ResManager.loadKDString("“税款所属期起”格式不正确，正确格式为：yyyy-MM。", "OriginalBillImportPlugin_306", "imc-sim-formplugin"), errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "periodenddate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("“税款所属期止”不能为空。", "OriginalBillImportPlugin_305", "imc-sim-formplugin"), errMap);
            } else {
                // 格式：yyyy-MM
                String periodEndDate = vesselShipMap.get("periodenddate").toString();
                boolean flag = InvoiceCheckService.isValidDateFormat(periodEndDate);
                if (!flag) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("periodenddate"), ResManager.loadKDString("“税款所属期止”格式不正确，正确格式为：yyyy-MM。", "OriginalBillImportPlugin_307", "imc-sim-formplugin"), errMap);
                }
            }

            String periodDate = vesselShipMap.get("periodstartdate") + " " + vesselShipMap.get("periodenddate");
            if (StringUtils.isBlank(periodDate)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), ResManager.loadKDString("“税款所属期”不能为空。", "OriginalBillImportPlugin_290", "imc-sim-formplugin"), errMap);
            } else {
                String periodDateLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期格式不正确，必须是：yyyy-MM+空格+yyyy-MM", "OriginalBillImportPlugin_291", "imc-sim-formplugin"), seq);

                try {
                    // The combined "start end" text must follow yyyy-MM, a space, yyyy-MM, and the
                    // end month may not be earlier than the start month.
                    InvoiceCheckService.checkFormat(periodDate, periodDateLenError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateLenError, errMap);
                }
                // 规则：税款所属期结束日期不能够早于开始日期
                String periodDateComparedError = String.format(ResManager.loadKDString("代收车船税明细第%s行，税款所属期结束日期不能够早于开始日期", "OriginalBillImportPlugin_302", "imc-sim-formplugin"), seq);
                try {
                    InvoiceCheckService.checkComparedDate(periodDate, periodDateComparedError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("perioddate"), periodDateComparedError, errMap);
                }

            }


            if (checkMapValueNull(vesselShipMap, "shipsno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), ResManager.loadKDString("“车牌号”、“船舶登记号”不能为空。", "OriginalBillImportPlugin_292", "imc-sim-formplugin"), errMap);
            } else {
                String shipsNoLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车牌号/船舶登记号不能超过40个字符", "OriginalBillImportPlugin_293", "imc-sim-formplugin"), seq);
                String shipsNo = vesselShipMap.get("shipsno").toString();
                if (shipsNo.length() > 40) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("shipsno"), shipsNoLenError, errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "vehiclecode")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), ResManager.loadKDString("“车辆识别代码”、“车架号码”不能为空", "OriginalBillImportPlugin_294", "imc-sim-formplugin"), errMap);
            } else {
                String vehicelCodeLenError = String.format(ResManager.loadKDString("代收车船税明细第%s行，车辆识别代码/车架号码不能超过17个字符", "OriginalBillImportPlugin_295", "imc-sim-formplugin"), seq);
                String vehicelCode = vesselShipMap.get("vehiclecode").toString();
                // The vehicle identification code is limited to 17 characters, the plate or vessel
                // number to 40.
                if (vehicelCode.length() > 17) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclecode"), vehicelCodeLenError, errMap);
                }
            }
            if (checkMapValueNull(vesselShipMap, "vehiclevesselamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), ResManager.loadKDString("“代收车船税金额”不能为空。", "OriginalBillImportPlugin_296", "imc-sim-formplugin"), errMap);
            } else {
                String vehiclevesselamount = vesselShipMap.get("vehiclevesselamount").toString();
                String amountError = String.format(ResManager.loadKDString("“代收车船税”明细第%s行，“代收车船税金额”应是数字。",
                        "InvoiceAllESpecialCheckService_115", "imc-sim-common"), seq);
                try {
                    // Each amount must first pass the numeric rule and then the 13 integer-digit
                    // limit.
                    checkAmountRule(vehiclevesselamount, amountError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), amountError, errMap);
                }
                // 整数位不超过 13 位
                String vehicleVesselAmountLenError = String.format(ResManager.loadKDString("“代收车船税明细”第%s行，“代收车船税金额”整数位应小于等于13位。", "OriginalBillImportPlugin_297", "imc-sim-formplugin"), seq);
                try {
                    checkAmountLength(new BigDecimal(vehiclevesselamount), vehicleVesselAmountLenError, 13);
                } catch (kd.imc.bdm.common.message.exception.MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclevesselamount"), vehicleVesselAmountLenError, errMap);
                }
            }

            if (checkMapValueNull(vesselShipMap, "vehiclelateamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), ResManager.loadKDString("“滞纳金额”不能为空。", "OriginalBillImportPlugin_298", "imc-sim-formplugin"), errMap);
            } else {
                String vehicleLateAmount = vesselShipMap.get("vehiclelateamount").toString();
                String amountError = String.format(ResManager.loadKDString("“代收车船税”明细第%s行，“滞纳金金额”应是数字。", "InvoiceAllESpecialCheckService_116", "imc-sim-common"), seq);
                try {
                    checkAmountRule(vehicleLateAmount, amountError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), amountError, errMap);
                }
                // 整数位不超过 13 位
                String vehicleLateAmountLenError = String.format(ResManager.loadKDString("“代收车船税明细”第%s行，“滞纳金金额”整数位应小于等于13位。", "OriginalBillImportPlugin_299", "imc-sim-formplugin"), seq);
                try {
                    checkAmountLength(new BigDecimal(vehicleLateAmount), vehicleLateAmountLenError, 13);
                } catch (kd.imc.bdm.common.message.exception.MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehiclelateamount"), vehicleLateAmountLenError, errMap);
                }
            }

            if (checkMapValueNull(vesselShipMap, "vehicletotalamount")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), ResManager.loadKDString("“总金额”不能为空。", "OriginalBillImportPlugin_300", "imc-sim-formplugin"), errMap);
            } else {
                String toalAmount = vesselShipMap.get("vehicletotalamount").toString();
                String amountError = String.format(ResManager.loadKDString("“代收车船税”明细第%s行，“合计金额”应是数字。", "InvoiceAllESpecialCheckService_117", "imc-sim-common"), seq);
                try {
                    checkAmountRule(toalAmount, amountError);
                } catch (kd.imc.bdm.common.message.exception.MsgException msgException) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), amountError, errMap);
                }
                // 整数位不超过 13 位
                String totalAmountLenError = String.format(ResManager.loadKDString("“代收车船税明细”第%s行，“合计金额”数位应小于等于13位。", "OriginalBillImportPlugin_301", "imc-sim-formplugin"), seq);
                try {
                    checkAmountLength(new BigDecimal(toalAmount), totalAmountLenError, 13);
                } catch (kd.imc.bdm.common.message.exception.MsgException e) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("vehicletotalamount"), totalAmountLenError, errMap);
                }
            }

        }
        return checkFlag;
    }

    /**
     * @description
     * 删除所有字段都为空的旅客行
     *
     */
    private List<Map<String, Object>> checkAndDeleteNullTraveler(List<Map<String, Object>> travelerList) {
        // Removes special rows in which every one of the eight traveler columns is blank; null
        // entries are dropped too, and an empty or null list is returned as it is.
        if (CollectionUtils.isEmpty(travelerList)) {
            return travelerList;
        }
        // 旅客明细有可能出现脏数据，任意字段有内容则保留该行。
        return travelerList.stream()
                .filter(map -> {
                    return map != null && TRAVELERS_KEYS.stream().anyMatch(key -> {
                        Object value = map.get(key);
                        return StringUtils.isNotBlank(value);
                    });
                }).collect(Collectors.toList());
    }

    /**
     * 判断无填写旅客数据
     */
    private boolean checkTravelerIsAllNull(Map<String, Object> originalBillMap) {

        // Returns true only when the traveler list is non-empty and every traveler has all eight
        // fields blank; an empty or missing list returns false.
        List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap.get("travelers");

        if (CollectionUtils.isNotEmpty(travelerList)) {

            int num = 0;

            for (Map<String, Object> travelerMap : travelerList) {
                Object traveler = travelerMap.get("traveler");
                Object cardType = travelerMap.get("travelercardtype");
                Object cardNo = travelerMap.get("travelercardno");
                Object travelDate = travelerMap.get("traveldate");
                Object startPlace = travelerMap.get("travelerstartplace");
                Object endPlace = travelerMap.get("travelerendplace");
                Object transportType = travelerMap.get("travelertransporttype");
                Object seatClass = travelerMap.get("travelerseatclass");

                Object[] objects = {traveler, cardType, cardNo, travelDate, startPlace, endPlace, transportType, seatClass};

                int count = 0;

                for (Object object : objects) {
                    if (StringUtils.isBlank(object)) {
                        count++;
                    }
                }

                if (objects.length == count) {
                    num++;
                }
            }

            if (travelerList.size() == num && num > 0) {
                return true;
            }
        }
        return false;
    }

    //旅客运输特殊发票校验
    private boolean checkAllEleTraveler(Row row, Map<String, Object> originalBillMap, DynamicObject billObject, Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {
        // Checks passenger transport data. A missing list passes. The bill may have only one goods
        // row, each traveler needs all its fields, the transport type must be one of the listed
        // types, and flight, train or ship travelers need a seat class valid for that transport.
        // On success the card type and transport type descriptions on the bill object are turned
        // into codes.
        boolean checkFlag = true;
        List<Map<String, Object>> travelerList = (List<Map<String, Object>>) originalBillMap.get("travelers");
        if (CollectionUtils.isEmpty(travelerList)) {
            return true;
        }
        DynamicObjectCollection itemObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
        int count = BillValidaterHelper.countItemNumMethod(itemObjectCollection, null);
        // The count of goods rows comes from BillValidaterHelper on the built bill; more than one
        // fails.
        if (count > 1) {
            checkFlag = false;
            String errorMsg = ResManager.loadKDString("旅客运输特殊票种，只支持填写一行商品明细。", "BillValidaterHelper_129", "imc-sim-service");
            ExcelHelper.setErrorMessage(row, extraFieldMap.get("billno"), errorMsg, errMap);
        }
        for (Map<String, Object> travelerMap : travelerList) {
            if (checkMapValueNull(travelerMap, "traveler")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveler"), ResManager.loadKDString("“出行人”不能为空。", "OriginalBillImportPlugin_269", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelercardtype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardtype"), ResManager.loadKDString("出行人“证件类型”不能为空。", "OriginalBillImportPlugin_270", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelercardno")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelercardno"), ResManager.loadKDString("出行人“证件号码”不能为空。", "OriginalBillImportPlugin_271", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "traveldate")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("traveldate"), ResManager.loadKDString("“出行日期”不能为空。", "OriginalBillImportPlugin_272", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelerstartplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerstartplace"), ResManager.loadKDString("“出发地”不能为空。", "OriginalBillImportPlugin_273", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelerendplace")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerendplace"), ResManager.loadKDString("“到达地”不能为空。", "OriginalBillImportPlugin_211", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(travelerMap, "travelertransporttype")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("“交通工具类型”不能为空。", "OriginalBillImportPlugin_274", "imc-sim-formplugin"), errMap);
            } else {
                String transportType = (String) travelerMap.get("travelertransporttype");
                List<String> list = TransportTypeEnum.getTransportDescList();
                if (!list.contains(transportType)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelertransporttype"), ResManager.loadKDString("“交通工具类型”应是“飞机”、“火车”、“长途汽车”、“公共交通”、“出租车”、“汽车”、“船舶”、“其他”中的一种。", "OriginalBillImportPlugin_275", "imc-sim-formplugin"), errMap);
                }
                // Only flight, train and ship require a seat class, and the seat class must be in
                // the list for that transport type.
                if (TransportTypeEnum.FLIGHT.getDesc().equals(transportType) || TransportTypeEnum.TRAIN.getDesc().equals(transportType) || TransportTypeEnum.SHIP.getDesc().equals(transportType)) {
                    if (checkMapValueNull(travelerMap, "travelerseatclass")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("“等级”不能为空。", "OriginalBillImportPlugin_276", "imc-sim-formplugin"), errMap);
                    } else {
                        String seatClass = (String) travelerMap.get("travelerseatclass");
                        List<String> seatClassList = SeatClassTypeEnum.getSeatClassNameByDesc(transportType);
                        if (!seatClassList.contains(seatClass)) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("travelerseatclass"), ResManager.loadKDString("“交通工具”与“座位等级”两者不匹配。", "OriginalBillImportPlugin_277", "imc-sim-formplugin"), errMap);
                        }
                    }
                }
            }
        }
        if (checkFlag) {
            // The codes are written only after every traveler passed, so a failed bill keeps the
            // descriptions.
            dealFormatTravelerDataMethod(billObject);
        }
        return checkFlag;
    }

    /**
     * Converts the card type and transport type descriptions of every traveler on the bill object
     * into the codes the entity stores.
     */
    private void dealFormatTravelerDataMethod(DynamicObject billObject) {
        DynamicObjectCollection travelerCollection = billObject.getDynamicObjectCollection("travelers");
        for (DynamicObject travelerObject : travelerCollection) {
            String travelerCardType = travelerObject.getString("travelercardtype");
            travelerObject.set("travelercardtype", TravelerCardTypeEnum.getCodeByDesc(travelerCardType));
            String transportType = travelerObject.getString("travelertransporttype");
            travelerObject.set("travelertransporttype", TransportTypeEnum.getCodeByDesc(transportType));
        }
    }

    /**
     * 校验自产农产品发票
     */
    private boolean checkFarmProduceSale(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap, List<Map<String, Object>> itemList) {
        // Farm-produce sale bills must be all-electronic normal invoices, and every row must carry
        // policy flag "1", policy text 免税 and a zero tax rate.
        String invoiceType = (String) originalBill.get("invoicetype");
        boolean isSuccess = true;
        if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            isSuccess = false;
            Row invoiceRow = (Row) originalBill.get("row");
            ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("invoicetype"), ResManager.loadKDString("该发票类型不支持自产农产品销售发票。", "OriginalBillImportPlugin_309", "imc-sim-formplugin"), errMap);
        }
        if (itemList == null || itemList.isEmpty()) {
            return isSuccess;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            Row row = (Row) originalItemMap.get("row");
            // Starts at 10 so that a missing or unparsable rate fails the zero-rate check below
            // instead of passing.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal((String) originalItemMap.get("taxrate"));
            } catch (Exception ignored) {
            }
            String policyLogo = (String) originalItemMap.get("policylogo");
            String policyContant = (String) originalItemMap.get("policycontants");
            if (!"1".equals(policyLogo)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("policylogo"), ResManager.loadKDString("“优惠政策标识”应为：享受。", "OriginalBillImportPlugin_310", "imc-sim-formplugin"), errMap);
                isSuccess = false;

            }
            if (!"免税".equals(policyContant)) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("policycontants"), ResManager.loadKDString("自产农产品销售发票优惠政策内容应为“免税”。", "OriginalBillImportPlugin_311", "imc-sim-formplugin"), errMap);
                isSuccess = false;
            }
            if (taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                ExcelHelper.setErrorMessage(row, fieldMap.get("taxrate"), ResManager.loadKDString("自产农产品销售发票“税率”应为0。", "OriginalBillImportPlugin_312", "imc-sim-formplugin"), errMap);
                isSuccess = false;
            }

        }
        return isSuccess;
    }

    /**
     * 校验卷烟发票
     *
     * @param fieldMap     字段Map
     * @param errMap       错误Map
     */
    private boolean checkAllEleTobacco(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap, List<Map<String, Object>> itemList) {
        // Refuses non-tobacco goods codes on rows whose invoice type is not all-electronic; rows
        // with a blank goods code and all-electronic rows pass.
        boolean checkTobacco = true;
        if (itemList == null || itemList.isEmpty()) {
            return checkTobacco;
        }
        for (Map<String, Object> originalItemMap : itemList) {
            String goodsCode = (String) originalItemMap.get("goodscode");
            Row row = (Row) originalItemMap.get("row");
            //如果不是数电发票类型
            if (!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString())) {
                //卷烟发票判断
                if (StringUtils.isNotEmpty(goodsCode) && !TaxUtils.isTobaccoGoods(goodsCode)) {
                    checkTobacco = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("“卷烟发票”不能选择非卷烟“税收分类编码”。", "OriginalBillImportPlugin_202", "imc-sim-formplugin"), errMap);
                }
            }
        }
        return checkTobacco;
    }

    /**
     * 校验成品油发票
     *
     * @param errMap 错误Map
     */
    private boolean checkAllEleOil(Map<String, Object> originalBill, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        // Checks oil data on the header row only. Unless that row is a discount row, its unit must
        // be one of the oil units and its quantity must be non-empty and non-zero, so "0.00"
        // fails.
        boolean checkOil = true;
        String xmdw = (String) originalBill.get("unit");
        String rowtype = (String) originalBill.get("rowtype");

        //行性质为"1"的行不校验单位和数量
        if (!"1".equals(rowtype)) {
            if (StringUtils.isEmpty(xmdw) || !Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(xmdw)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("unit"), ResManager.loadKDString("请按要求填写“计量单位”。“成品油”只能使用“吨”或“升”为“计量单位”。", "OriginalBillImportPlugin_206", "imc-sim-formplugin"), errMap);
                checkOil = false;
            }

            String xmsl = (String) originalBill.get("num");

            if (StringUtils.isEmpty(xmsl)
                    || 0 == BigDecimal.ZERO.compareTo(new BigDecimal(xmsl))) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("num"), ResManager.loadKDString("请按要求填写数量（成品油明细的数量应大于0）。", "OriginalBillImportPlugin_207", "imc-sim-formplugin"), errMap);
                checkOil = false;
            }
        }
        return checkOil;
    }

    /**
     * 校验货物运输特殊票种
     *
     * @param originalBill 原始单据信息
     * @param fieldMap     导入模板信息
     * @param errMap       错误消息Map
     */
    private boolean checkAllEleFreight(Row row, Map<String, Object> originalBill, Map<String, FileField> extraFieldMap, Map<String, String> errMap, Map<String, FileField> fieldMap) {

        // Freight bills need at least one freight row. Each row needs start place, end place, a
        // transport type from the accepted set, plate number and goods name, and errors are
        // anchored on the first special row passed in.
        boolean checkFreight = true;
        List<Map<String, Object>> freights = (List<Map<String, Object>>) originalBill.get("freights");
        if (CollectionUtils.isEmpty(freights)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("specialtype"),
                    ResManager.loadKDString("特定业务类型为货物运输（数电票）时，特定业务信息页的货物运输服务必填。", "OriginalBillImportPlugin_208", "imc-sim-formplugin"), errMap);
            checkFreight = false;
            return checkFreight;
        }
        for (Map<String, Object> freightItem : freights) {
            if (checkMapValueNull(freightItem, "startplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("startplace"), ResManager.loadKDString("“起运地”不能为空。", "OriginalBillImportPlugin_209", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "endplace")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("endplace"), ResManager.loadKDString("“到达地”不能为空。", "OriginalBillImportPlugin_211", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "transporttype")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"), ResManager.loadKDString("“运输工具种类”不能为空。", "OriginalBillImportPlugin_213", "imc-sim-formplugin"), errMap);
            } else if (!InvoiceAllESpecialCheckService.transportTypeSet.contains(freightItem.get("transporttype"))) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("transporttype"), ResManager.loadKDString("“运输工具种类”应是“铁路运输”、“公路运输”、“水路运输”、“航空运输”、“管道运输”、“其它运输工具”中的一种。", "OriginalBillImportPlugin_214", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "licenseplate")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("licenseplate"), ResManager.loadKDString("“运输工具牌号”不能为空。", "OriginalBillImportPlugin_215", "imc-sim-formplugin"), errMap);
            }
            if (checkMapValueNull(freightItem, "transportgoods")) {
                checkFreight = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("transportgoods"), ResManager.loadKDString("“运输货物名称”不能为空。", "OriginalBillImportPlugin_217", "imc-sim-formplugin"), errMap);
            }
        }
        return checkFreight;
    }

    /**
     * Checks estate sale (E05) and estate lease (E06) data. Entries are required, and their number
     * must equal the number of goods rows. For E05, co-buyers are required when the co-buyer flag
     * is set. Each entry needs a province, a detailed address with one of the listed keywords and
     * at most 80 characters, a cross-city sign and an accepted area unit. E05 amounts may not be
     * negative, and E06 needs a certificate number and both lease dates.
     */
    private boolean checkAllEleEstateSaleType(DynamicObject billObject, String specialType, Map<String, Object> originalBill, Map<String, FileField> extroMap, Map<String, String> errMap, Map<String, FileField> fileFieldMap) {
        boolean checkEstate = true;
        List<Map<String,Object>> estatesales=(List<Map<String,Object>>) originalBill.get("estatesales");
        String specialTypeStr = InvoiceSpecialType.InvoiceSpecialTypeEnum.getDescriptionByCode(specialType);
        if(CollectionUtils.isEmpty(estatesales)){
            checkEstate=false;

            ExcelHelper.setErrorMessage((Row) originalBill.get("row") , fileFieldMap.get("specialtype"),
                    ResManager.loadKDString("特定业务类型为%1$s（数电票），特定业务信息页的%1$s必填。",
                            "OriginalBillImportPlugin_282","imc-sim-formplugin",specialTypeStr),errMap);
        }
        // estate detail count must match the number of rowtype "2" item lines
        DynamicObjectCollection dynamicObjectCollection = billObject.getDynamicObjectCollection("sim_original_bill_item");
        long itemSize = dynamicObjectCollection.stream().filter(item -> "2".equals(item.getString("rowtype"))).count();
        // Two goods rows with one estate entry fail.
        if(estatesales.size()!=itemSize){
            checkEstate=false;
            ExcelHelper.setErrorMessage((Row) originalBill.get("row") , fileFieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为%1$s（数电票）-特定业务信息页-%1$s明细与商品行明细行不一致。",
                    "OriginalBillImportPlugin_287","imc-sim-formplugin",specialTypeStr),errMap);
        }
        if("E05".equals(specialType)){
            String cobuyerflag=originalBill.get("cobuyerflag")+"";
            List<Map<String,Object>> cobuyers=(List<Map<String,Object>>) originalBill.get("cobuyers");
            // A co-buyer flag of "1" with no co-buyer entries fails the bill.
            if("1".equals(cobuyerflag)&&CollectionUtils.isEmpty(cobuyers)){
                checkEstate=false;
                ExcelHelper.setErrorMessage((Row) originalBill.get("row") , fileFieldMap.get("specialtype"),ResManager.loadKDString("特定业务类型为不动产销售（数电票），特定业务信息页的多方共同购买标志为是时，共同购买方信息必填。",
                        "OriginalBillImportPlugin_283","imc-sim-formplugin"),errMap);
            }
            if("1".equals(cobuyerflag)&&!CollectionUtils.isEmpty(cobuyers)){
                Map<String, Object> cobuyer;
                Row row;
                for (int i = 0; i< cobuyers.size();i++) {
                    cobuyer=cobuyers.get(i);
                    row=(Row)cobuyer.get("extra_row");
                    // Each co-buyer needs a name, card type and card number, and errors point at
                    // that co-buyer's own special row.
                    if(checkMapValueNull(cobuyer,"cobuyer")){
                        checkEstate = false;
                        ExcelHelper.setErrorMessage(row,extroMap.get("cobuyer"),ResManager.loadKDString("“共同购买方”不能为空。",
                                "OriginalBillImportPlugin_284","imc-sim-formplugin"),errMap);
                    }
                    if(checkMapValueNull(cobuyer,"cobuyercardtype")) {
                        checkEstate = false;
                        ExcelHelper.setErrorMessage(row, extroMap.get("cobuyercardtype"), ResManager.loadKDString("证件类型不能为空",
                                "OriginalBillImportPlugin_285","imc-sim-formplugin"), errMap);
                    }
                    if(checkMapValueNull(cobuyer,"cobuyercardno")) {
                        checkEstate = false;
                        ExcelHelper.setErrorMessage(row, extroMap.get("cobuyercardno"), ResManager.loadKDString("证件号码不能为空",
                                "OriginalBillImportPlugin_286","imc-sim-formplugin"), errMap);
                    }
                }
            }
        }
        Row row;
        Map<String, Object> estatesale;
        for (int i = 0; i< estatesales.size();i++) {
            estatesale = estatesales.get(i);
            row=(Row)estatesale.get("extra_row");
            // The province comes from splitting the short address; a blank province is reported as
            // a missing property address.
            if(checkMapValueNull(estatesale,"saleprincename")){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row,extroMap.get("simpleaddress_"+specialType),
                        ResManager.loadKDString("不动产地址不能为空",
                                "OriginalBillImportPlugin_219","imc-sim-formplugin"),errMap);
            }
            String detailAddress = (String) estatesale.get("saledetailaddress");
            if (checkMapValueNull(estatesale, "saledetailaddress")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("detailaddress_"+specialType),
                        ResManager.loadKDString("不动产详细地址不能为空",
                                "OriginalBillImportPlugin_220","imc-sim-formplugin"), errMap);
            }else if(!InvoiceAllESpecialCheckService.checkDetailAddress(detailAddress)){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("detailaddress_"+specialType),
                        ResManager.loadKDString("“不动产详细地址”应包含“街”、“路”、“村”、“乡”、“镇”、“道”、“巷”、“号”等关键词之一。",
                                "OriginalBillImportPlugin_227","imc-sim-formplugin"), errMap);
            }
            if(Handle.isNotEmpty(detailAddress) && detailAddress.length() > 80){
                checkEstate = false;
                ExcelHelper.setErrorMessage(row,extroMap.get("simpleaddress_"+specialType),
                        ResManager.loadKDString("“不动产详细地址”字符长度应该小于等于80。",
                                "OriginalBillImportPlugin_303","imc-sim-formplugin"),errMap);
            }
            if (checkMapValueNull(estatesale, "salecrosscitysign")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("crosscitysign_"+specialType),
                        ResManager.loadKDString("“跨地市标志”不能为空。",
                                "OriginalBillImportPlugin_230","imc-sim-formplugin"), errMap);
            }

            if (checkMapValueNull(estatesale, "saleunit")) {
                checkEstate = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("areaunit_"+specialType),
                        ResManager.loadKDString("面积单位不能为空",
                                "OriginalBillImportPlugin_231","imc-sim-formplugin"), errMap);
            } else {
                String areaUnit = (String) estatesale.get("saleunit");
                // The area unit must be one of InvoiceCheckService.areaUnitSet.
                if (!InvoiceCheckService.areaUnitSet.contains(areaUnit)) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("areaunit_"+specialType),
                            ResManager.loadKDString("面积单位应该包含平方米、亩、㎡、平方千米、公顷、h㎡、k㎡、米关键词",
                                    "OriginalBillImportPlugin_232","imc-sim-formplugin"), errMap);
                }
            }
            if("E05".equals(specialType)) {
                String approvedPrice = (String) estatesale.get("assessmenttaxamount");
                // Non-numeric values are not reported here; only numeric values below zero fail.
                if (StringUtils.isNotBlank(approvedPrice)
                        && BigDecimalUtil.isNumber(approvedPrice)
                        && new BigDecimal(approvedPrice).compareTo(BigDecimal.ZERO) < 0) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("approvedprice_"+specialType),
                            ResManager.loadKDString("核定计税价格不能小于0",
                                    "OriginalBillImportPlugin_238","imc-sim-formplugin"), errMap);
                }
                String actualTurnover = (String) estatesale.get("actualtotalamount");
                if (StringUtils.isNotBlank(actualTurnover)
                        && BigDecimalUtil.isNumber(actualTurnover)
                        && new BigDecimal(actualTurnover).compareTo(BigDecimal.ZERO) < 0) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("actualturnover_"+specialType),
                            ResManager.loadKDString("实际成交含税金额不能小于0",
                                    "OriginalBillImportPlugin_239","imc-sim-formplugin"), errMap);
                }

            }
            if("E06".equals(specialType)){
                if (checkMapValueNull(estatesale, "saleestateid")) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("estateid_"+specialType),
                            ResManager.loadKDString("房屋产权证书/不动产权证号不能为空",
                                    "OriginalBillImportPlugin_233","imc-sim-formplugin"), errMap);
                }
                if (checkMapValueNull(estatesale, "leasestartdate")) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row,extroMap.get("startleasedate_"+specialType),
                            ResManager.loadKDString("“租赁期起”不能为空。",
                                    "OriginalBillImportPlugin_234","imc-sim-formplugin"), errMap);
                }
                if (checkMapValueNull(estatesale, "leaseenddate")) {
                    checkEstate = false;
                    ExcelHelper.setErrorMessage(row, extroMap.get("endleasedate_"+specialType),
                            ResManager.loadKDString("“租赁期止”不能为空。",
                                    "OriginalBillImportPlugin_235","imc-sim-formplugin"), errMap);
                }
            }
        }

        return checkEstate;
    }

    /**
     * Checks construction service (E03) data copied into the header map. It needs a site address,
     * and the address plus detailed address may not exceed 120 characters. It also needs a
     * cross-city sign and a building name, and a cross-region verification number of at most 100
     * characters.
     */
    private boolean checkAllEleBuildType(String specialType, Row row, Map<String, Object> originalBill, Map<String, FileField> extroMap, Map<String, String> errMap) {
        boolean checkBuild = true;
        if (checkMapValueNull(originalBill, "simpleaddress")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extroMap.get("simpleaddress_"+specialType),
                    ResManager.loadKDString("建筑服务发生地不能为空",
                            "OriginalBillImportPlugin_240","imc-sim-formplugin"), errMap);
        }
        String detailAddress = (String) originalBill.get("detailaddress");
        // The combined length is checked only when the site address is present, since otherwise
        // "null" would be counted.
        if(checkBuild){
            String totalAddress=originalBill.get("simpleaddress")+(detailAddress == null ? "":detailAddress);
            if(totalAddress.length()>120){
                checkBuild = false;
                ExcelHelper.setErrorMessage(row, extroMap.get("simpleaddress_"+specialType),
                        ResManager.loadKDString("建筑服务发生地+发生地详细地址字符长度应小于等于120字符。",
                                "OriginalBillImportPlugin_241","imc-sim-formplugin"), errMap);
            }
        }

        if (checkMapValueNull(originalBill, "crosscitysign")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extroMap.get("crosscitysign_"+specialType),
                    ResManager.loadKDString("“跨地市标志”不能为空。",
                            "OriginalBillImportPlugin_230","imc-sim-formplugin"), errMap);
        }
        if (checkMapValueNull(originalBill, "buildingname")) {
            checkBuild = false;
            ExcelHelper.setErrorMessage(row, extroMap.get("buildingname_"+specialType),
                    ResManager.loadKDString("“建筑服务名称”不能为空。",
                            "OriginalBillImportPlugin_242","imc-sim-formplugin"), errMap);
        }
        String crosscitytaxverifyno=(String) originalBill.get("crosscitytaxverifyno");
        if(crosscitytaxverifyno!=null&&crosscitytaxverifyno.length()>100){
            checkBuild=false;
            ExcelHelper.setErrorMessage(row, extroMap.get("crosscitytaxverifyno_"+specialType),
                    ResManager.loadKDString("“跨区域涉税事项报验管理编号”字符长度应小于等于100字符。",
                            "OriginalBillImportPlugin_243","imc-sim-formplugin"), errMap);
        }
        return checkBuild;
    }

    /**
     * 征税方式为差额征税-差额开票时校验差额明细
     */
    private boolean checkAllEleDeduction(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
        // Checks the deduction detail rows when the taxation style is the all-electronic deduction
        // style; any other style passes. Every row needs a valid evidence type and numeric
        // evidence and deduction amounts. The deduction may not exceed evidence less already
        // deducted, and each evidence type requires or blanks its own fields. On success the rows
        // replace the bill's deductions collection.
        String taxationStyle = (String) originalBill.get("taxationstyle");
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
            return true;
        }
        //征税方式为差额征税-差额开票，差额明细必填
        List<Map<String, Object>> deductionList = (List<Map<String, Object>>) originalBill.get("deductions");
        if (CollectionUtils.isEmpty(deductionList)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("taxationstyle"), ResManager.loadKDString("征税方式为差额征税-差额开票，差额明细必填", "OriginalBillImportPlugin_244", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        //校验明细值
        boolean checkFlag = true;
        for (Map<String, Object> deductionItem : deductionList) {
            Row row = (Row) deductionItem.get("row");
            // A parse failure in any deduction row fails the check, even if its values below are
            // fine.
            if (!(boolean) deductionItem.get("flag")) {
                checkFlag = false;
            }
            String evidenceType = (String) deductionItem.get("evidencetype");
            // A blank evidence type skips the remaining checks for that row.
            if (StringUtils.isBlank(evidenceType)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("“凭证类型”不能为空。", "OriginalBillImportPlugin_267", "imc-sim-formplugin", new Object[0]), errMap);
                continue;
            }
            String evidenceAmountStr = (String) deductionItem.get("evidenceamount");
            BigDecimal evidenceAmount = BigDecimal.ZERO;
            if (!StringUtils.isBlank(evidenceAmountStr) && BigDecimalUtil.isNumber(evidenceAmountStr)) {
                evidenceAmount = new BigDecimal(evidenceAmountStr);
            } else {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceamount"), ResManager.loadKDString("请填写“凭证合计金额”。", "OriginalBillImportPlugin_246", "imc-sim-formplugin", new Object[0]), errMap);
                checkFlag = false;
            }

            String deductionAmountStr = (String) deductionItem.get("deductionamount");
            BigDecimal deductionAmount = BigDecimal.ZERO;
            if (!StringUtils.isBlank(deductionAmountStr) && BigDecimalUtil.isNumber(deductionAmountStr)) {
                deductionAmount = new BigDecimal(deductionAmountStr);
            } else {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("请填写“本次扣除金额”。", "OriginalBillImportPlugin_247", "imc-sim-formplugin", new Object[0]), errMap);
                checkFlag = false;
            }

            String deductionedAmountStr = (String) deductionItem.get("deductionedamount");
            BigDecimal deductionedAmount = BigDecimal.ZERO;
            if (StringUtils.isNotBlank(deductionedAmountStr) && BigDecimalUtil.isNumber(deductionedAmountStr)) {
                deductionedAmount = new BigDecimal(deductionedAmountStr);
            }

            // With evidence 1000 and 300 already deducted, at most 700 may be deducted now; 800
            // fails. Zero evidence skips the comparison.
            if (evidenceAmount.compareTo(BigDecimal.ZERO) != 0 && deductionAmount.compareTo(evidenceAmount.subtract(deductionedAmount)) > 0) {
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("“本次扣除金额”应小于等于“凭证合计金额-已扣除金额”。", "OriginalBillImportPlugin_248", "imc-sim-formplugin", new Object[0]), errMap);
                checkFlag = false;
            }

            if (StringUtils.isNotBlank(evidenceType)) {
                // Evidence types must be among the combo values of deductions.evidencetype on the
                // entity.
                List<String> comboValues = ComboEditUtil.getComboValues("sim_original_bill", String.format("%s.%s", "deductions", "evidencetype"));
                // 凭证类型须为下拉可选值
                if (!comboValues.contains(evidenceType)) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("“凭证类型”不正确。", "OriginalBillImportPlugin_249", "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                }
            }

            //校验：不同凭证类型下各字段填写情况
            switch (evidenceType) {
                // Types 13 and 14 need the e-invoice number and date, and the paper invoice code,
                // number and evidence number are blanked.
                case "13":
                case "14":
                    if (checkMapValueNull(deductionItem, "etaxinvoiceno")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("“数电票号码”不能为空。", "OriginalBillImportPlugin_245", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    if (checkMapValueNull(deductionItem, "invoicedate")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    deductionItem.put("evidenceno", "");
                    break;
                // Types 02 and 03 need the paper invoice code and number only when no e-invoice
                // number is given; the invoice date is always required.
                case "02":
                case "03":
                    // 未填数电票号码时，发票代码与发票号码必填
                    String etaxInvoiceNo = (String) deductionItem.get("etaxinvoiceno");
                    if (StringUtils.isBlank(etaxInvoiceNo)) {
                        if (checkMapValueNull(deductionItem, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("“发票代码/凭证代码”不能为空。", "OriginalBillImportPlugin_252", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (checkMapValueNull(deductionItem, "deductioninvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoiceno"), ResManager.loadKDString("发票号码不能为空", "OriginalBillImportPlugin_253", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                    }
                    if (checkMapValueNull(deductionItem, "invoicedate")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    break;
                // Type 09 blanks every invoice and evidence number and needs a remark instead.
                case "09":
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    deductionItem.put("evidenceno", "");
                    if (checkMapValueNull(deductionItem, "deductionremark")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionremark"), ResManager.loadKDString("“备注”不能为空。", "OriginalBillImportPlugin_254", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    break;
                // Type 12 needs an evidence number and date and blanks the invoice numbers.
                case "12":
                    if (checkMapValueNull(deductionItem, "evidenceno")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceno"), ResManager.loadKDString("“凭证号码”不能为空。", "OriginalBillImportPlugin_256", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    if (checkMapValueNull(deductionItem, "invoicedate")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    break;
                // Types 16, 07, 05 and 06 need an evidence number, and only 16 also needs the
                // invoice code; the other three blank it.
                case "16":
                case "07":
                case "05":
                case "06":
                    // 凭证类型为16时，发票代码为必填
                    if ("16".equals(evidenceType)) {
                        if (checkMapValueNull(deductionItem, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("“发票代码/凭证代码”不能为空。", "OriginalBillImportPlugin_252", "imc-sim-formplugin", new Object[0]), errMap);
                        }
                    } else {
                        deductionItem.put("deductioninvoicecode", "");
                    }
                    if (checkMapValueNull(deductionItem, "evidenceno")) {
                        checkFlag = false;
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceno"), ResManager.loadKDString("“凭证号码”不能为空。", "OriginalBillImportPlugin_256", "imc-sim-formplugin", new Object[0]), errMap);
                    }
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("deductioninvoiceno", "");
                    break;
                // Any other type blanks invoice code, number, e-invoice number and date.
                default:
                    deductionItem.put("deductioninvoicecode", "");
                    deductionItem.put("deductioninvoiceno", "");
                    deductionItem.put("etaxinvoiceno", "");
                    deductionItem.put("invoicedate", "");
            }
        }
        if (checkFlag) {
            DynamicObjectCollection deductions = bill.getDynamicObjectCollection("deductions");
            // Cleared first so that the collection ends with exactly one entry per deduction map,
            // whatever the earlier copy from the header map put there.
            deductions.clear();
            for (Map<String, Object> deduction : deductionList) {
                DynamicObject billItem = deductions.addNew();
                DynamicObjectUtil.map2DynamicObject(deduction, billItem);
            }
        }
        return checkFlag;
    }

    /**
     * For the invoice types that isEtcInvoice accepts, when the organisation's phone setting is
     * the default one, at least one of delivery phone or delivery email is required; every other
     * case passes.
     */
    private boolean checkOrigianlBillCustPhoneAndEmail(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap, String checkPhone) {
        String invoiceType = (String) originalBill.get("invoicetype");
        if (InvoiceUtils.isEtcInvoice(invoiceType) && CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone)) {
            String buyerPhone = (String) originalBill.get("buyerphone");
            String buyerEmail = (String) originalBill.get("buyeremail");
            if (StringUtils.isBlank(buyerPhone) && StringUtils.isBlank(buyerEmail)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"), ResManager.loadKDString("开电子发票时“交付手机”与“交付邮箱”请至少填写一项。", "OriginalBillImportPlugin_255", "imc-sim-formplugin", new Object[0]), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * 填充明细表数据 业务自动填充 例如 单据编号
     */
    private void fillInData(List<Map<String, Object>> list) {
        // Normalises every detail row in place and inserts discount rows, so the list can grow
        // while it is walked. A blank billno becomes "billno" plus the current position. With row
        // A carrying a discount amount and row B without a billno, A's discount row is inserted at
        // index 1 and B, now at index 2, gets "billno2". Each blank-billno row thus forms its own
        // bill.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            // 单据BillNo为空 自动填充一个billno
            String billNo = (String) map.get("billno");
            if (StringUtils.isBlank(billNo)) {
                map.put("billno", "billno" + i);
            }
            // 转化Excel数据格式为数据库格式
            convertExcelDataToDbData(map);
            // 写入默认值
            writeDefaultData(map);

            // 折扣行处理
            String rowType = (String) map.get("rowtype");
            // A discount row keeps only its amount, forced negative at 2 places, so 10 becomes
            // -10.00.
            if ("1".equals(rowType)) {
                //修正折扣行处理，如果折扣额是正数则改为负数
                String discountAmountStr = (String) map.get("amount");
                if (StringUtils.isNotBlank(discountAmountStr) && BigDecimalUtil.isNumber(discountAmountStr)) {
                    BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, RoundingMode.HALF_UP);
                    if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                        discountAmount = discountAmount.negate();
                    }
                    map.put("amount", discountAmount.toPlainString());
                }
                // The goods row directly before a discount row is marked "3", meaning it has its
                // own discount.
                if (i > 0 && "2".equals(list.get(i - 1).get("rowtype"))) {
                    list.get(i - 1).put("rowtype", "3");
                }
                clearDiscountRowData(map);
            } else if ("0".equals(rowType)) {
                // A whole-bill discount row takes its amount from the discount amount column and
                // is then blanked like a discount row.
                String discountAmount = (String) map.get("discountamount");
                if (StringUtils.isNotBlank(discountAmount) && BigDecimalUtil.isNumber(discountAmount)) {
                    map.put("amount", BigDecimalUtil.transToPoint(discountAmount));
                } else {
                    map.put("amount", "");
                }
                clearDiscountRowData(map);
            }

            // Restores the row kind read before clearDiscountRowData, which sets "1"; this keeps
            // "0" on whole-bill discount rows.
            map.put("rowtype", rowType);

            //分为货物行及折扣行导入
            String discountAmountStr = (String) map.get("discountamount");
            // A goods row with a discount amount is split in two. With amount 100 and discount
            // amount 10, the row becomes rowtype "3" and a new row with amount -10.00 and rowtype
            // "1" is inserted after it. Discount and whole-bill rows never reach this branch,
            // because their discount amount was just blanked.
            if (StringUtils.isNotBlank(discountAmountStr)) {
                map.put("discountamount", "");
                map.put("rowtype", "3");

                //折扣行只需部分字段，复制后清除多余值
                Map<String, Object> discountMap = new HashMap<>(map.size());
                map.forEach(discountMap::put);
                clearDiscountRowData(discountMap);
                // The inserted row gets a blank tax, so checkPriceNum computes it from the
                // discount amount.
                discountMap.put("tax", "");

                BigDecimal discountAmount = new BigDecimal(discountAmountStr).setScale(2, RoundingMode.HALF_UP);
                if (!MathUtils.bigDecimalIsNegativeValue(discountAmount)) {
                    discountAmount = discountAmount.negate();
                }
                discountMap.put("amount", discountAmount.toPlainString());
                // Moves past the inserted row so it is not processed again as a goods row.
                i++;
                list.add(i, discountMap);
            }
        }
    }

    /**
     * 折扣行不需要的数据清除
     */
    private void clearDiscountRowData(Map<String, Object> map) {
        // Blanks the fields a discount row does not use and sets rowtype "1"; the goods name, code
        // and tax rate stay.
        map.put("unitprice", "");
        map.put("taxunitprice", "");
        map.put("num", "");
        map.put("rowtype", "1");
        map.put("discountamount", "");
        map.put("discountrate", "");
        map.put("specification", "");
        map.put("unit", "");
        map.put("deduction", "");
    }

    /**
     * 填充销方 购方信息
     */
    private void fillInSaleAndBuyerData(Map<String, Object> map, SaleAddrAndPayeeDTO info, Map<String, DynamicObject> bueryAddrMap) {
        //购方
        String buyertaxno = "";
        // Fills buyer and seller values for one bill. The original buyer name, address and bank
        // are saved under ori* keys first. Buyer values come from the cached invoice title of this
        // buyer name, of which persons take only phone and email. Seller values come from the
        // organisation data.
        String buyerbank = "";
        String buyeraddr = "";
        String buyerphone = "";
        String buyeremail = "";

        boolean isPerson = "1".equals(map.get("buyerproperty"));
        String buyername = (String) map.get("buyername");
        fillInMapValue(map, "oribuyername", buyername);//原始缓存购方名称
        fillInMapValue(map, "oribuyeraddr", map.get("buyeraddr"));//原始缓存购方地址
        fillInMapValue(map, "oribuyerbank", map.get("buyerbank"));//原始缓存购方银行

        // A buyer name without a cached title leaves all buyer values empty before they are passed
        // to fillInMapValue.
        DynamicObject obj = bueryAddrMap.get(buyername);
        if (obj != null) {
            if (!isPerson) {//企业
                buyertaxno = obj.getString("taxno");
                buyerbank = obj.getString("openingbank");
                buyeraddr = obj.getString("addr");
            }
            buyerphone = obj.getString("mobilephone");
            buyeremail = obj.getString("email");
        }

        fillInMapValue(map, "buyertaxno", buyertaxno);
        fillInMapValue(map, "buyeraddr", buyeraddr);
        fillInMapValue(map, "buyerbank", buyerbank);
        fillInMapValue(map, "buyerphone", buyerphone);
        fillInMapValue(map, "buyeremail", buyeremail);

        fillInMapValue(map, "salername", info.getSaleName());
        fillInMapValue(map, "salertaxno", info.getSaleTaxNo());
        fillInMapValue(map, "saleraddr", info.getInvoiceAddr());
        fillInMapValue(map, "salerbank", info.getOpenUserBank());
    }

	/**
	 * Turns sheet labels into stored codes, with defaults when a label is unknown: invoice type
	 * ALL_E_SPECIAL, hsbz "1", buyer property "0", rowtype "2", policy flag "". Tax and discount
	 * rates are converted, and a discount rate becomes a discount amount (amount 200 at 0.1 gives
	 * -20.0). Paper-style invoices force taxation style "0", and 是 in the agency refund flag
	 * becomes "1".
	 */
	private void convertExcelDataToDbData(Map<String, Object> map) {
		String invoiceType = (String) map.get("invoicetype");
		invoiceType = InvoiceType.getCodeByDesc(invoiceType);
		// Reads the converted code, so from here on invoicetype holds a code, not the label.
		map.put("invoicetype", StringUtils.isNotBlank(invoiceType) ? invoiceType : InvoiceType.ALL_E_SPECIAL.getTypeCode());
		String hsbz = (String) map.get("hsbz");
		hsbz = (String) InvoiceConstant.HSBZ_MAP.get(hsbz);
		map.put("hsbz", StringUtils.isNotBlank(hsbz) ? hsbz : "1");
		String buyerProperty = (String) map.get("buyerproperty");
		buyerProperty = (String) InvoiceConstant.BUYER_PROPERTY_MAP.get(buyerProperty);
		map.put("buyerproperty", StringUtils.isNotBlank(buyerProperty) ? buyerProperty : "0");
		String rowType = (String) map.getOrDefault("rowtype", "普通商品行");
		rowType = (String) InvoiceConstant.ROWTYPE_MAP.get(rowType);
		map.put("rowtype", StringUtils.isNotBlank(rowType) ? rowType : "2");
		String taxpremark = (String) map.get("policylogo");
		taxpremark = (String) InvoiceConstant.TAXPREMARK_MAP.get(taxpremark);
		map.put("policylogo", StringUtils.isNotBlank(taxpremark) ? taxpremark : "");
		String taxRate = (String) map.get("taxrate");
		if (StringUtils.isNotBlank(taxRate)) {
			map.put("taxrate", TaxRateUtil.convertTaxRate(taxRate));
		}
		String discountAmount = (String) map.get("discountamount");
		// The local variable keeps the sheet text, so a non-numeric discount amount also keeps the
		// discount rate from being applied below.
		if (!BigDecimalUtil.isNumber(discountAmount)) {
			map.put("discountamount", "");
		}
		String discountRate = (String) map.get("discountrate");
		if (StringUtils.isNotBlank(discountRate)) {
			if (BigDecimalUtil.isNumber(discountRate)) {
				discountRate = TaxRateUtil.convertTaxRate(discountRate);
			} else {
				discountRate = "";
			}
			map.put("discountrate", discountRate);
		}
		String amount = (String) map.get("amount");
		if (StringUtils.isBlank(discountAmount) && StringUtils.isNotBlank(discountRate) && StringUtils.isNotBlank(amount)) {
			discountAmount = new BigDecimal(amount).multiply(new BigDecimal(discountRate)).toString();
			// A positive amount gives a negative discount; for a negative amount the product is
			// already negative and kept.
			if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) > 0) {
				discountAmount = new BigDecimal(discountAmount).negate().toString();//如果金额为正数，那么折扣金额为负数
			}
			map.put("discountamount", discountAmount);
		}
		String deduction = (String) map.get("deduction");
		if (StringUtils.isNotBlank(deduction)) {
			if (BigDecimalUtil.isNumber(deduction)) {
				map.put("deduction", BigDecimalUtil.transToPoint(deduction));
			} else {
				map.put("deduction", "");
			}
		}
		map.put("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByExcelDescription((String) map.get("specialtype")));
		if (!InvoiceUtils.isAllEInvoice(invoiceType)) {
			// The taxation-style test uses the converted invoice type code.
			map.put("taxationstyle", "0");// 非全电发票强制把差额字段设为0
		} else {
			String taxedType = (String) map.getOrDefault("taxationstyle", "0");
			taxedType = (String) InvoiceConstant.TAXEDTYPE_MAP.get(taxedType);
			map.put("taxationstyle", StringUtils.isNotBlank(taxedType) ? taxedType : "0");
		}
		// 设置煤炭信息
		String coalTypeCode = (String) map.get("coaltypecode");
		if (StringUtils.isNotBlank(coalTypeCode)) {
			map.put("coaltypecode", CoalTypeCodeEnum.getCodeByDesc(coalTypeCode));
		}
		String reductionTaxType = (String) map.get("reductiontaxtype");
		// Reduction tax type is always replaced by its code lookup, so a blank value is stored as
		// whatever that lookup returns for it.
		map.put("reductiontaxtype", ReductionTaxTypeEnum.getCodeByDesc(reductionTaxType));
		String agencytaxrefundflag = (String) map.get("agencytaxrefundflag");
		map.put("agencytaxrefundflag", StringUtils.isNotBlank(agencytaxrefundflag) && "是".equals(agencytaxrefundflag) ? "1" : "0");
	}

	/**
	 * Offers the import template file together with the JSON that defines its columns.
	 */
	protected void downloadTemplate() {
		this.downloadTemplate("excel_templates", "开票申请单导入模板.xlsx", "originalBill.json");
	}

    /**
     * Resolves orgid for every row: a non-blank orgcode is looked up by number among organisations
     * in one query, and a blank one uses the current organisation. An unknown code leaves orgid
     * null, which checkOriginalBill reports on the bill.
     */
    private void fillOrgInfo(List<Map<String, Object>> list) {
        Set<String> orgCodeSet = new HashSet<>(1);

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);

            if (StringUtils.isNotBlank(map.get("orgcode"))) {
                orgCodeSet.add(map.get("orgcode") + "");
            }
        }

        // All distinct codes are loaded in one query instead of one per row.
        Map<Object, DynamicObject> receiverObj = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id,number", new QFilter("number", "in", orgCodeSet).toArray());
        Map<String, Long> orgMap = new HashMap<>(1);

        for (DynamicObject org : receiverObj.values()) {
            orgMap.put(org.getString("number"), org.getLong("id"));
        }


        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);

            if (StringUtils.isNotBlank(map.get("orgcode"))) {
                map.put("orgid", orgMap.get(map.get("orgcode")));
            } else {
                map.put("orgid", RequestContext.get().getOrgId());
            }
        }
    }

	/**
	 * 把附加行第一行中填写的煤炭品质信息填充到原始单中
	 *
	 * @param originalBill  原始单数据
	 * @param extraBillList 附加行数据
	 */
	private void fillInAlleCoalQuality(Map<String, Object> originalBill, List<Map<String, Object>> extraBillList) {
		// Coal quality is always taken from the first special row of the bill.
		originalBill.put("coalheat", extraBillList.get(0).get("coalheat"));
		originalBill.put("totalsulfurindry", extraBillList.get(0).get("totalsulfurindry"));
		originalBill.put("dryashfreevolatilematter", extraBillList.get(0).get("dryashfreevolatilematter"));
	}

	/**
	 * 校验煤炭品质信息各字段长度不超过10个字符
	 *
	 * @return 校验是否通过
	 */
	private boolean checkAllEleCoalQuality(Map<String, String> errMap, Map<String, Object> originalBill,
			DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
		// Applies only to bills with a coal type code: heat value, dry total sulphur and dry
		// ash-free volatile matter may each hold at most 10 characters; errors are anchored on the
		// first special row.
		boolean checkFlag = true;
		if (StringUtils.isNotEmpty((String) originalBill.get("coaltypecode"))) {
			Row row = (Row) originalBill.get("extra_row");
			if (StringUtils.isNotEmpty((String) originalBill.get("coalheat"))
					&& ((String) originalBill.get("coalheat")).length() > 10) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("coalheat"),
						ResManager.loadKDString("煤炭品质信息每千克煤炭发热量(千卡)字符长度应小于等于10个字符。",
								"OriginalBillImportPlugin_318", "imc-sim-formplugin", new Object[] {}),
						errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("totalsulfurindry"))
					&& ((String) originalBill.get("totalsulfurindry")).length() > 10) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("totalsulfurindry"),
						ResManager.loadKDString("煤炭品质信息干基全硫(%)字符长度应小于等于10个字符。",
								"OriginalBillImportPlugin_319", "imc-sim-formplugin", new Object[] {}),
						errMap);
			}
			if (StringUtils.isNotEmpty((String) originalBill.get("dryashfreevolatilematter"))
					&& ((String) originalBill.get("dryashfreevolatilematter")).length() > 10) {
				checkFlag = false;
				ExcelHelper.setErrorMessage(row, extraFieldMap.get("dryashfreevolatilematter"),
						ResManager.loadKDString("煤炭品质信息干燥无灰基挥发分(%)字符长度应小于等于10个字符。",
								"OriginalBillImportPlugin_320", "imc-sim-formplugin", new Object[] {}),
						errMap);
			}
		}
		return checkFlag;
	}

    /**
     * 根据组织和购方名称，获取购方抬头信息，并且存入orgBueryAddrMap
     * 
     * @param orgBueryAddrMap 组织购方的地址缓存
     * @param orgId           组织
     * @param buyerName       购方名称
     * @return 缓存的当前组织的购方信息 。
     */
    private Map<String, DynamicObject> getBueryAddrMap(final Map<Long, Map<String, DynamicObject>> orgBueryAddrMap,
            final long orgId, final String buyerName) {
        // Returns the buyer-title map of an organisation. When title settings are missing or not
        // marked complete, a fresh empty map is returned and nothing is cached. Otherwise each
        // buyer name is looked up once and stored, even when the lookup returns null, because
        // containsKey is true for a null value, so repeated names do not query again.
        Map<String, DynamicObject> bueryAddrMap = Collections.synchronizedMap(new HashMap<String, DynamicObject>(4));

        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgId);
        if (null == invTitleSetting || !invTitleSetting.getBoolean("iscomplete")) {
            return bueryAddrMap;
        }
        if (orgBueryAddrMap.containsKey(orgId)) {
            bueryAddrMap = orgBueryAddrMap.get(orgId);
        }

        if (!bueryAddrMap.containsKey(buyerName)) {
            bueryAddrMap.put(buyerName, InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, buyerName));
            orgBueryAddrMap.put(orgId, bueryAddrMap);// 把当前组织的购方信息放入缓存池
        }
        return bueryAddrMap;
    }
}
