package kd.imc.sim.formplugin.bill.originalbill;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);
    private static final String TEMPLATE_DIR = "excel_templates";
    //明细模板
    private static final String TEMPLATE_JSON_NAME = "originalBill.json";
    //特定业务模板
    private static final String TEMPLATE_EXTRA_JSON_NAME = "originalBillSpecialType.json";
    public static final int GOODSNAME_LENGTH = 92;
    public static final int UNIT_LENGTH = 22;
    public static final int SPECIFICATION_LENGTH = 40;
    private static final List<String> TRAVELERS_KEYS = Arrays.asList(new String[]{"traveler", "travelercardtype",
            "travelercardno", "traveldate", "travelerstartplace", "travelerendplace", "travelertransporttype",
            "travelerseatclass"});

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        EquipmentUtil.bindDevNoByOrg(this, "jqbh", RequestContext.get().getOrgId(), null);
    }

    protected void uploadFile(String filepath, InputStream inputStream, Workbook workbook) {
        // Permission is checked before any of the workbook is read.
        PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.BDM_TITLE_IMPORT);

        // The suffix keeps the dot, e.g. ".xlsx".
        String suffix = filepath.substring(filepath.lastIndexOf('.'));
        String errFileName = ExcelHelper.getErrorExcelFileName(filepath, suffix);
        if (ExcelHelper.isExcelFile(suffix)) {
            try {
                int startRow = 2;
                // getLastRowNum is 0-based and rows 0 and 1 are headers. A last row index of 11
                // therefore gives 11 - 2 + 1 = 10 data rows.
                int dataNum = workbook.getSheetAt(0).getLastRowNum() - startRow + 1;

                if (dataNum < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                } else if (dataNum > 20000) {
                    this.getView().showTipNotification(ResManager.loadKDString("一次最多引入20000行“明细”信息。", "OriginalBillImportPlugin_131", "imc-sim-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }

                List<FileField> fileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_JSON_NAME);
                ExcelHelper.replaceFieldName(fileFieldList, "sim_original_bill");
                // The header of the detail sheet is row index startRow - 1, which is 1.
                List<FileField> fileFields = ExcelHelper.getFileFields(workbook.getSheetAt(0).getRow(startRow - 1), fileFieldList);

                // This must run before doParse. It changes the GBK length flag on the shared
                // FileField objects, so one row with a non-tax invoice type switches off GBK
                // length counting for the buyer and seller columns in every row parsed afterwards.
                dealSetGbkRuleMethod(workbook, fileFields, startRow);

                // If field codes are duplicated, the first definition is kept.
                Map<String, FileField> fieldMap = fileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                // Both sheets write their row errors into this one map, which is later used to
                // build the error workbook. It is sized at half the data rows, e.g. 20000 rows
                // gives an initial capacity of 10000.
                Map<String, String> errMap = new ConcurrentHashMap<>(dataNum >> 1);
                List<Map<String, Object>> list = ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap);
                if (CollectionUtils.isEmpty(list)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填充数据再引入", "OriginalBillImportPlugin_130", "imc-sim-formplugin", new Object[0]),
                            CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }

                //获取特殊业务sheet
                Sheet extraSheet = workbook.getSheet(ResManager.loadKDString("2-特定业务信息（仅数电票适用）", "OriginalBillImportPlugin_132", "imc-sim-formplugin", new Object[0]));
                List<Map<String, Object>> extraList = new ArrayList<>(4);
                Map<String, FileField> extraFieldMap = new HashMap<>();
                if (extraSheet != null) {
                    List<FileField> extraFileFieldList = ExcelHelper.readTemplate(TEMPLATE_DIR, TEMPLATE_EXTRA_JSON_NAME);
                    // On the special-business sheet the header is at row index 2 and data starts
                    // at index 3, one row lower than on the detail sheet.
                    List<FileField> extraFileFields = ExcelHelper.getFileFields(extraSheet.getRow(startRow), extraFileFieldList);
                    extraFieldMap = extraFileFields.stream().collect(Collectors.toMap(FileField::getFieldCode, t -> t, (v1, v2) -> v1));
                    extraList = ExcelHelper.doParse(extraSheet, extraFileFields, startRow + 1, true, errMap);
                }

                fillOrgInfo(list);
                fillInData(list);
                fillInExtraData(extraList);
                //校验数据
                Map<String, Object> returnMap = checkOriginalBill(list, fieldMap, extraList, extraFieldMap, errMap);
                // Matching, pushing AR fields and character removal all act on the objects before
                // they are saved, so the stored values reflect all three steps.
                List<DynamicObject> objs = (List<DynamicObject>) returnMap.get("objs");
                // 自动找关联票据
                BillMatchHelper billMatchHelper = new BillMatchHelper();
                billMatchHelper.matchAll(objs, "1");

                BotpHelper.dealPushArFields(objs.toArray(new DynamicObject[0]));
                //去除特殊字符
                removeSpecialChars(objs);
                //存储数据
                ImcSaveServiceHelper.save(objs);

                int successSize = Integer.parseInt(returnMap.get("successSize").toString());
                // The dialog closes only when every parsed row was saved. Otherwise an error
                // workbook is offered for the failed rows.
                if (successSize == list.size()) {
                    super.resetFile();
                    this.getView().returnDataToParent("refresh");
                    this.getView().close();
                } else {
                    ExcelHelper.showErrorResult(workbook, list.size(), successSize, errMap, errFileName, this,
                            "sim_original_bill_import", "sim_inv_import_result");
                }

            } catch (Exception e) {
                // Some exceptions carry no message, so toString is used in that case.
                this.getView().showErrorNotification(StringUtils.isBlank(e.getMessage()) ? e.toString() : e.getMessage());
                LOGGER.error("原始单据导入出错", e);
            }
        }
    }

    private void dealSetGbkRuleMethod(Workbook workbook, List<FileField> fileFields, int startRow) {
        Sheet sheet = workbook.getSheetAt(0);
        if (null == sheet) {
            return;
        }
        Set<Integer> idxSet = new HashSet<>(fileFields.size());
        int rowNum = sheet.getLastRowNum();
        for (int i = startRow; i <= rowNum; i++) {
            Row row = sheet.getRow(i);
            if (!ExcelHelper.isRowNotEmpty(row) || row.getPhysicalNumberOfCells() <= 0) {
                continue;
            }
            try {
                for (FileField field : fileFields) {
                    String fieldCode = field.getFieldCode();
                    if ("invoicetype".equals(fieldCode)) {
                        // colIndex is 1-based, while POI cell indexes are 0-based.
                        int index = field.getColIndex() - 1;
                        String invoiceType = ExcelHelper.getStringValueFromCell(row.getCell(index));
                        // A blank cell falls back to the template default before the tax-invoice
                        // check.
                        if (StringUtils.isBlank(invoiceType) && StringUtils.isNotBlank(field.getDefaultValue())) {
                            invoiceType = field.getDefaultValue();
                        }
                        if (!InvoiceType.checkIsTaxInvoice(invoiceType)) {
                            idxSet.add(i);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in a row only gets logged. That row adds no index, so its flags
                // stay unchanged.
                LOGGER.error(e);
            }
        }
        // Flags are changed in a second pass only for rows marked in the first pass.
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
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isRepalce = StringUtils.isNotBlank(specialChars);
        if (isRepalce) {
            for (DynamicObject bill : objs) {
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
        try {
            // The configured value is a comma-separated list of tokens, and each token is removed
            // in turn.
            String[] charArray = specialChars.split(",");
            String goodsName = item.getString("goodsname");
            for (String c : charArray) {
                goodsName = getReplacedChar(goodsName, c);
            }
            item.set("goodsname", goodsName);
            // The original-name field is overwritten with the cleaned value, so both fields hold
            // the same text.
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
     * Removal repeats until the token no longer appears, because a single pass can create a new
     * match. For example, removing "ab" from "aabb" gives "ab", and a second pass gives "".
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

    private void fillInExtraData(List<Map<String, Object>> extraList) {
        for (int i = 0; i < extraList.size(); i++) {
            Map<String, Object> extraBill = extraList.get(i);
            String billNo = (String) extraBill.get("billno");
            if (StringUtils.isBlank(billNo)) {
                // A blank bill number gets a placeholder from the row position, e.g. the third row
                // becomes "extrabillno2".
                extraBill.put("billno", "extrabillno" + i);
            }
            String evidenceType = (String) extraBill.getOrDefault("evidencetype", "");
            // An evidence type that is missing from the map is stored as an empty string.
            extraBill.put("evidencetype", InvoiceConstant.NEW_ALL_E_DEDUCTION_MAP.getOrDefault(evidenceType, ""));
        }
    }
}
