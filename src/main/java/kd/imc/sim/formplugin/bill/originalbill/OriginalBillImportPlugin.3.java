package kd.imc.sim.formplugin.bill.originalbill;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

/**
 * 原始底账导入
 */
public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    /**
     * Checks every motor-vehicle detail row and returns false if any check fails. Rows with
     * rowtype "1" are skipped. Checks never stop early, so one row can collect several errors.
     */
    public boolean checkMotorVehicle(List<Map<String, Object>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {
        boolean flag = true;
        for (Map<String, Object> originalBill : entry) {
            // The source spreadsheet row, used to attach each error to its cell.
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
                // All three deduction-style taxation modes are rejected with the same message.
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
                // A missing quantity is not parsed here; the checks below report it.
                if (numObj != null) {
                    try {
                        // On a parse failure num stays null, so the checks below set a second
                        // message on the same cell.
                        num = new BigDecimal(numObj.toString());
                    } catch (NumberFormatException e) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车明细“数量”不能为空,且须为整数。", "OriginalBillImportPlugin_281", "imc-sim-formplugin"), errMap);
                        flag = false;
                    }
                }
                if (StringUtils.isNotEmpty(specification)) {
                    // compareTo ignores scale, so "1.0" and "1.00" count as 1, while equals would
                    // reject them.
                    if (num == null || num.compareTo(BigDecimal.ONE) != 0) {
                        ExcelHelper.setErrorMessage(invoiceRow, fieldMap.get("num"), ResManager.loadKDString("机动车规格型号不为空时，数量只能填写“1”", "OriginalBillImportPlugin_331", "imc-sim-formplugin"), errMap);
                        flag = false;
                    }
                } else {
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
}
