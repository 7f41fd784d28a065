package kd.imc.sim.formplugin.bill.originalbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.invoice.ReduceOnePoint5Helper;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    /**
     * 校验 含折扣行 原发票
     */
    private void checkDiscount(Map.Entry<String, List<Map<String, Object>>> entry, Map<String, FileField> fieldMap, Map<String, String> errMap) {

        // All rows of one bill; the list must not be empty.
        List<Map<String, Object>> listItem = entry.getValue();
        Map<String, Object> firstRowItem = listItem.get(0);

        String firstRowtype = (String) firstRowItem.get("rowtype");
        if ("1".equals(firstRowtype)) {
            ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("第一行不能为“折扣行”。", "OriginalBillImportPlugin_157", "imc-sim-formplugin", new Object[0]), errMap);
        }

        String firstDiscountRate = (String) firstRowItem.get("discountrate");
        if (StringUtils.isNotBlank(firstDiscountRate)) {
           BigDecimal discountRate = new BigDecimal(firstDiscountRate);
            // The rate must lie strictly between 0 and 1, so 0.9 passes and 0 or 1 fail. The text
            // must be numeric, or the BigDecimal constructor throws.
            if (discountRate.compareTo(BigDecimal.ONE) >= 0 || discountRate.compareTo(BigDecimal.ZERO) <= 0) {
                ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("discountrate"), ResManager.loadKDString("折扣率不合法", "OriginalBillImportPlugin_158", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }

        // Each row is checked against its predecessor, so the scan starts at the second row.
        for(int i = 1;i < listItem.size(); i++) {
            Map<String, Object> item = listItem.get(i);

            String rowType = (String) item.get("rowtype");
            if ("1".equals(rowType)) {
                String amount = (String) item.get("amount");
                // Discount rows with a blank amount skip every check and the goods copy.
                if (!StringUtils.isBlank(amount)) {
                    String taxRate = (String) item.get("taxrate");
                    Map<String, Object> preItem = listItem.get(i - 1);

                    String deductionStr = (String) preItem.get("deduction");
                    String preItemRowType = (String) preItem.get("rowtype");
                    // A blank previous amount counts as 0, which leads to the zero-amount message
                    // below.
                    String preItemAmount = StringUtils.isBlank(preItem.get("amount")) ? "0" : (String) preItem.get("amount");
                    String preTaxRate = (String) preItem.getOrDefault("taxrate", "");

                    if ("0".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”上一行不能是“整单折扣行”。", "OriginalBillImportPlugin_159", "imc-sim-formplugin", new Object[0]), errMap);
                    } else if ("1".equals(preItemRowType)) {
                        ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行”上一行不能是“折扣行”。", "OriginalBillImportPlugin_160", "imc-sim-formplugin", new Object[0]), errMap);
                    } else {
                        // The previous row's deduction is subtracted from this discount amount
                        // before comparing magnitudes. For example, previous amount 100, deduction
                        // 20 and discount -90 give |-110| > 100, which is an error.
                        BigDecimal calcAmount = StringUtils.isBlank(deductionStr) ? new BigDecimal(amount) : new BigDecimal(amount).subtract(new BigDecimal(deductionStr));
                        if (calcAmount.abs().compareTo(new BigDecimal(preItemAmount).abs()) > 0) {
                            if (MathUtils.isZero(new BigDecimal(preItemAmount))) {
                                ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("填了“折扣”时，“金额”不能为0。", "OriginalBillImportPlugin_161", "imc-sim-formplugin", new Object[0]), errMap);
                            } else {
                                ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行金额”绝对值应小于等于“被折扣行金额”。", "OriginalBillImportPlugin_162", "imc-sim-formplugin", new Object[0]), errMap);
                            }
                        }
                    }

                    if (new BigDecimal(amount).compareTo(BigDecimal.ZERO) >= 0) {
                        ExcelHelper.setErrorMessage((Row) firstRowItem.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("“折扣行金额”应小于0。", "OriginalBillImportPlugin_163", "imc-sim-formplugin", new Object[0]), errMap);
                    }

                    if (new BigDecimal(preItemAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("rowtype"), ResManager.loadKDString("折扣行上一行“金额”应大于0。", "OriginalBillImportPlugin_164", "imc-sim-formplugin", new Object[0]), errMap);
                    }

                    // Rates are compared as text, so "0.13" and "0.130" count as different.
                    if (!preTaxRate.equals(taxRate)) {
                        ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("taxrate"), ResManager.loadKDString("“折扣行税率”应与“被折扣行税率”一致。", "OriginalBillImportPlugin_165", "imc-sim-formplugin", new Object[0]), errMap);
                    }

                    // 用被折扣行的政策内容、政策标识和商品信息填充折扣行
                    item.put("policycontants", preItem.get("policycontants"));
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

        List<Map<String, Object>> list = entry.getValue();
        Map<String, Object> firstRow = list.get(0);

        String invoiceType = (String) originalBill.get("invoicetype");
        String taxAtionstyle = (String) originalBill.get("taxationstyle");
        Object isElePaper = originalBill.get("iselepaper");
        // All-electronic and electronic-paper bills take the taxation style from the header,
        // defaulting to normal. Other bills derive it from whether the first row has a deduction
        // and write it back to the bill.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(isElePaper)) {
            if (StringUtils.isBlank(taxAtionstyle)) {
                taxAtionstyle = TaxedTypeEnum.normal.getValue();
            }
        } else {
            taxAtionstyle = StringUtils.isNotBlank(firstRow.get("deduction")) ? TaxedTypeEnum.deduction.getValue() : TaxedTypeEnum.normal.getValue();
            originalBill.put("taxationstyle", taxAtionstyle);
        }
        // Normal and reduced-tax styles need none of the deduction checks.
        if (TaxedTypeEnum.normal.getValue().equals(taxAtionstyle) || TaxedTypeEnum.all_e_reduced_tax.getValue().equals(taxAtionstyle)) {
            return;
        }

        // Deduction taxation allows at most one row of rowtype "2" or "3".
        if (list.stream().filter(o -> "2".equals(o.get("rowtype")) || "3".equals(o.get("rowtype"))).count() > 1) {
            ExcelHelper.setErrorMessage((Row) list.get(0).get("row"), fieldMap.get("deduction"), ResManager.loadKDString("第一行不能为“折扣行”。", "OriginalBillImportPlugin_166", "imc-sim-formplugin", new Object[0]), errMap);
            return;
        }
        // Only the first whole-bill discount row gets the message, then checking stops.
        if (list.stream().anyMatch(o -> "0".equals(o.get("rowtype")))) {
            for (Map<String, Object> item : list) {
                String rowType = (String) item.get("rowtype");
                if ("0".equals(rowType)) {
                    ExcelHelper.setErrorMessage((Row) item.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“差额征税”不能有“整单折扣行”。", "OriginalBillImportPlugin_167", "imc-sim-formplugin", new Object[0]), errMap);
                    return;
                }
            }
        }

        // Only the first row's amount and deduction are checked; a blank amount ends the checks.
        String amountStr = (String) firstRow.get("amount");
        if (StringUtils.isBlank(amountStr)) {
            return;
        }

        BigDecimal deduction;
        // A missing or unparsable deduction is caught, reset to "0" and written back to the row.
        // That path skips the zero-deduction check below.
        try {
            deduction = new BigDecimal((String) firstRow.get("deduction"));
            // Zero is accepted only for the all_e_deduction_full style.
            if (deduction.compareTo(BigDecimal.ZERO) == 0 && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxAtionstyle)) {
                ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“扣除额”不能为0。", "OriginalBillImportPlugin_168", "imc-sim-formplugin", new Object[0]), errMap);
                return;
            }
        } catch (Exception e) {
            deduction = BigDecimal.ZERO;
            firstRow.put("deduction", "0");
        }
        BigDecimal amount = new BigDecimal(amountStr);
        // A positive amount needs a non-negative deduction, and a negative amount needs a zero
        // deduction.
        if (amount.compareTo(BigDecimal.ZERO) > 0 && deduction.compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("正数单据，“扣除额”应大于0。", "OriginalBillImportPlugin_169", "imc-sim-formplugin", new Object[0]), errMap);
        } else if (amount.compareTo(BigDecimal.ZERO) < 0 && deduction.compareTo(BigDecimal.ZERO) != 0) {
            ExcelHelper.setErrorMessage((Row) firstRow.get("row"), fieldMap.get("deduction"), ResManager.loadKDString("“负数单据”，不能有“扣除额”。", "OriginalBillImportPlugin_170", "imc-sim-formplugin", new Object[0]), errMap);
        }
        // The deduction may not exceed the amount in magnitude; amount 100 with deduction 120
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
        boolean flag = true;
        Row row = (Row) item.get("row");
        String hsbz = (String) item.get("hsbz");

        // 处理单价
        String unitPrice = (String) item.get("unitprice");
        // Non-numeric text is cleared, so the price is treated as absent and may be derived below.
        if (!BigDecimalUtil.isNumber(unitPrice)) {
            unitPrice = "";
            item.put("unitprice", "");
        } else {
            int maxLen = PriceHelper.getMaxPriceAllLen(isAllEle);
            // The minus sign is not counted but the decimal point is, so "-12.345" has length 6.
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
        if (StringUtils.isNotBlank(amount)) {
            // Rounded half-up to 2 places, for example 10.005 to 10.01. The rounded value replaces
            // the stored amount, and getTaxByReducedAllE later reads that value.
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
            // A missing tax is computed, then adjusted for the 1.5% reduced-rate cases.
            if (StringUtils.isBlank(tax)) { //税额为空补充一个
                tax = calcTax(taxRate, hsbz, amount, deduction).toPlainString();
                tax = getTaxByReducedAllE(item, new BigDecimal(tax)).toPlainString();
                item.put("tax", tax);
            } else {
                // 按不含税金额计算税额，与填写的税额比较误差
                BigDecimal calcTax = calcTax(taxRate, "0", "0".equals(hsbz) ? amount : new BigDecimal(amount).subtract(new BigDecimal(tax)).toString(), deduction);
                calcTax = getTaxByReducedAllE(item, calcTax);
                BigDecimal wc = calcTax.subtract(new BigDecimal(tax)).abs();
                if (wc.compareTo(InvoiceConstant.DIFFF_06) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("金额乘以税率与税额的误差超过限制0.06。", "OriginalBillImportPlugin_176", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        // This holds the price as entered and normalized, before any derivation below.
        item.put("oriunitprice", unitPrice);
        Boolean isVehicle = "E14".equals(item.get("specialtype"));
        // Price and quantity are filled in only when every earlier check passed and an amount
        // exists.
        if (flag && StringUtils.isNotBlank(amount)) {
            if (StringUtils.isNotBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                // 单价 * 数量 = 金额
                BigDecimal calcAmount = new BigDecimal(unitPrice).multiply(
                        new BigDecimal(num)).setScale(2, BigDecimal.ROUND_HALF_UP);
                // The product is rounded to 2 places before comparing. For example, 3.333 × 3 =
                // 9.999 becomes 10.00, which matches an amount of 10.00.
                if (calcAmount.subtract(new BigDecimal(amount)).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("amount"), ResManager.loadKDString("“单价”乘以“数量”与“金额”的误差应在±0.01范围内。", "OriginalBillImportPlugin_177", "imc-sim-formplugin", new Object[0]), errMap);
                } else {
                    fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, isVehicle);
                }
            } else if (StringUtils.isNotBlank(unitPrice) && StringUtils.isBlank(num)) {
                // 金额 / 单价 = 数量
                try {
                    num = UnitPriceHelper.calcNum(new BigDecimal(amount), new BigDecimal(unitPrice)).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), e.getMessage(), errMap);
                }
                // If the calculation failed, the entered (blank) quantity is stored and the fill
                // still runs.
                item.put("num", num);
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, isVehicle);
            } else if (StringUtils.isBlank(unitPrice) && StringUtils.isNotBlank(num)) {
                //金额 / 数量 = 单价
                try {
                    unitPrice = PriceHelper.calcPriceOrNum(new BigDecimal(amount), new BigDecimal(num), isAllEle).toPlainString();
                } catch (KDBizException e) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), e.getMessage(), errMap);
                }
                fillInPrice(amount, tax, hsbz, num, unitPrice, item, isAllEle, isVehicle);
                // The entered price was blank, so the original price is taken from the derived net
                // or tax-inclusive price, chosen by hsbz.
                item.put("oriunitprice", "0".equals(hsbz) ? item.get("unitprice") : item.get("taxunitprice"));
            } else if (StringUtils.isNotBlank(amount) && StringUtils.isNotBlank(tax)) {
                // 单价、数量都为空时，按含税标志算出价税合计和不含税金额
                String taxAmount = "0".equals(hsbz) ? new BigDecimal(amount).add(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                amount = "1".equals(hsbz) ? new BigDecimal(amount).subtract(new BigDecimal(tax)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : amount;
                item.put("taxamount", taxAmount);
                item.put("amount", amount);
            }
        }
        // A negative unit price, entered or derived, always fails the row, whatever flag holds.
        if (StringUtils.isNotBlank(unitPrice) && new BigDecimal(unitPrice).compareTo(BigDecimal.ZERO) < 0) {
            ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("“单价”不能为负数。", "OriginalBillImportPlugin_178", "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        return flag;
    }

    private BigDecimal getTaxByReducedAllE(Map<String, Object> item, BigDecimal calcTax) {
        // Only all-electronic invoices whose tax rate equals 0.015 by compareTo (so "0.0150" also
        // matches) are adjusted. For TEN or TWENTY policy content, the passed tax is dropped and
        // recomputed from the item's own stored amount. In every other case it is returned
        // unchanged. The tax rate must be present and numeric here.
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

}
