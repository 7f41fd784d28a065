/*
 * Helpers for importing batch invoices from Excel. doParse takes rows from ExcelHelper and groups
 * the error-free ones by bill number or one group per row. setErrorMessage records problems in
 * errMap, keyed by one-based row number. queryTaxNumber builds a goods lookup by tax
 * classification code, and countTaxMount computes line tax and reports failures as codes.
 * showBatchFileImportResult shows the counts with the marked workbook. errMap is shared through
 * all steps and is the only record of which rows failed.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 批量开票 Excel 导入工具：解析并按单据编号分组、错误单元格标记、税额计算、导入结果页
 */
public class InvoiceBatchFileImportUtil {

    /** 按单据编号分组 */
    public static final String KIND_BILL = "bill";

    /** 税额计算失败 */
    private static final String CALC_FAIL = "9999";

    private static final String RESULT_FORM = "sim_invoice_batch_import_info";

    /**
     * Matches one character in the basic CJK Unified Ideographs range U+4E00 to U+9FA5.
     */
    private static final Pattern CHINESE = Pattern.compile("[\u4e00-\u9fa5]");

    private InvoiceBatchFileImportUtil() {
    }

    /**
     * 从 startRow 起解析首个工作表（必填、长度按模板校验，错误记入 errMap，键为从1起的行号）。无错误的行按 kind 分组：
     * "bill" 按单据编号，其余每行一组（键为行号）；空值为 ""，每行带 rowIndex。
     */
    public static Map<String, LinkedList<Map<String, Object>>> doParse(Workbook workbook, List<FileField> fileFields, int startRow,
        Map<String, String> errMap, String kind) {
        Map<String, FileField> fieldMap = new HashMap<>();
        // When field codes repeat, the first definition is kept.
        fileFields.forEach(f -> fieldMap.putIfAbsent(f.getFieldCode(), f));
        Map<String, LinkedList<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Map<String, Object> map : ExcelHelper.doParse(workbook, fileFields, startRow, true, errMap)) {
            // The POI row is taken out of the value map so it is not grouped as data; it is kept
            // only for marking error cells.
            Row row = (Row)map.remove("row");
            int rowIndex = (Integer)map.get("rowIndex");
            // Nulls become "" so callers can read every value as text.
            map.replaceAll((k, v) -> v == null ? "" : v);
            // In "bill" mode the key is the bill number; otherwise it is rowIndex + 1 (rowIndex 4
            // gives "5"), the same key errMap uses. The row-number key is never blank, so the
            // check below only fires in bill mode.
            String key = KIND_BILL.equals(kind) ? (String)map.get("billno") : String.valueOf(rowIndex + 1);
            if (StringUtils.isBlank(key)) {
                setErrorMessage(row, rowIndex, errMap, fieldMap,
                    ResManager.loadKDString("“单据编号”不能为空。", "InvoiceBatchFileImportUtil_0", "imc-sim-formplugin"), "billno");
            }
            // Any error on this row, whether from ExcelHelper or from the bill-number check, drops
            // the whole row. Rows that share a bill number stay in sheet order, because the groups
            // are a LinkedHashMap of LinkedLists.
            if (!errMap.containsKey(String.valueOf(rowIndex + 1))) {
                result.computeIfAbsent(key, k -> new LinkedList<>()).add(map);
            }
        }
        return result;
    }

    /** 标记行中该字段的单元格（红底加批注）并记入该行的错误信息 */
    public static void setErrorMessage(Row row, Integer rowIndex, Map<String, String> errMap, Map<String, FileField> fieldMap, String msg,
        String fieldCode) {
        // With a row, ExcelHelper marks the cell and is given errMap to record the message.
        // Without one, only the text entry for that row is updated.
        if (row != null) {
            ExcelHelper.setErrorMessage(row, fieldMap.get(fieldCode), msg, errMap);
        } else {
            // The first message is stored as is. Later messages are appended unless the text
            // already contains them, so adding "A" twice leaves "A".
            errMap.merge(String.valueOf(rowIndex + 1), msg, (a, b) -> a.contains(b) ? a : a + b);
        }
    }

    /** 保存标记过的错误文件，打开导入结果页（总数、成功数、失败数、错误明细和错误文件地址） */
    public static void showBatchFileImportResult(Workbook workbook, String errFileName, IFormView view, int successNum, int failNum,
        Map<String, String> errMap) {
        // The total is the sum of successes and failures.
        ExcelHelper.showErrorResult(workbook, successNum + failNum, successNum, errMap, errFileName, view, RESULT_FORM);
    }

    /** 当前组织的商品信息，按税收分类编码（合并编码）索引，同一编码取第一个 */
    public static Map<String, Map<String, String>> queryTaxNumber() {
        // Loads only the listed fields for goods that match the current organization's filter.
        DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info",
            "id,taxcode,specifications,price,unit,taxrate,privilegeflag,privilegetype",
            ImcBaseDataHelper.getGoodsInfoFilter(RequestContext.get().getOrgId()).toArray());
        Map<String, Map<String, String>> result = new HashMap<>(goods.length);
        for (DynamicObject g : goods) {
            DynamicObject taxCode = g.getDynamicObject("taxcode");
            String code = taxCode == null ? null : taxCode.getString("mergecode");
            // Goods without a tax code or merge code are skipped. When codes repeat, the first
            // goods in load order wins.
            if (StringUtils.isBlank(code) || result.containsKey(code)) {
                continue;
            }
            // Goods fields are renamed for import rows: specifications becomes specification,
            // price becomes unitprice, privilegeflag becomes taxpremark, privilegetype becomes
            // zzstsgl.
            Map<String, String> info = new HashMap<>(8);
            info.put("goodscode", code);
            info.put("unit", g.getString("unit"));
            info.put("specification", g.getString("specifications"));
            info.put("unitprice", g.getString("price"));
            info.put("taxrate", g.getString("taxrate"));
            info.put("taxpremark", g.getString("privilegeflag"));
            info.put("zzstsgl", g.getString("privilegetype"));
            info.put("success", "1");
            result.put(code, info);
        }
        return result;
    }

    /**
     * 计算明细税额：hsbz "1" 时金额含税。金额为空时取数量×单价（折扣行取0）。返回 errCode（"0000" 为成功）、errMsg、tax。
     */
    public static Map<String, Object> countTaxMount(String hsbz, String num, String taxRate, String unitPrice, String amount, String rowType) {
        Map<String, Object> result = new HashMap<>(4);
        String err = null;
        // The tax rate is checked before any amount is parsed, so a rate error is reported even
        // when the amounts are also bad.
        if (StringUtils.isBlank(taxRate)) {
            err = ResManager.loadKDString("“税率”不能为空。", "InvoiceBatchFileImportUtil_1", "imc-sim-formplugin");
        } else if (!ExcelHelper.isNormalTaxRate(taxRate)) {
            err = ResManager.loadKDString("“税率”不正确。", "InvoiceBatchFileImportUtil_2", "imc-sim-formplugin");
        } else {
            try {
                BigDecimal money;
                // A given amount takes precedence over quantity times unit price.
                if (StringUtils.isNotBlank(amount)) {
                    money = new BigDecimal(amount.trim());
                } else if ("1".equals(rowType)) {
                    money = BigDecimal.ZERO;
                } else if (StringUtils.isNotBlank(num) && StringUtils.isNotBlank(unitPrice)) {
                    // Example: quantity "3" and unit price "1.335" give 4.005, which rounds
                    // half-up to 4.01.
                    money = new BigDecimal(num.trim()).multiply(new BigDecimal(unitPrice.trim())).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    money = null;
                    err = ResManager.loadKDString("“金额”为空，无法计算“税额”。", "InvoiceBatchFileImportUtil_3", "imc-sim-formplugin");
                }
                if (money != null) {
                    result.put("tax", TaxCalcUtil.calTax(money, null, taxRate.trim(), "1".equals(hsbz)));
                }
            } catch (NumberFormatException e) {
                err = ResManager.loadKDString("“数量”、“单价”或“金额”不是有效数字，无法计算“税额”。", "InvoiceBatchFileImportUtil_4", "imc-sim-formplugin");
            }
        }
        // "tax" is present only when errCode is the OK code; every failure uses "9999" with the
        // specific message.
        result.put("errCode", err == null ? ApiErrCodeEnum.OK.getCode() : CALC_FAIL);
        result.put("errMsg", err == null ? ApiErrCodeEnum.OK.getMsg() : err);
        return result;
    }

    /** 是否含有中文字符 */
    public static boolean isContainChinese(String str) {
        // Null input returns false.
        return str != null && CHINESE.matcher(str).find();
    }
}
