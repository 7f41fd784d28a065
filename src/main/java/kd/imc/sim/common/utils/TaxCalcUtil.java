/*
 * Computes tax from an amount, an optional deduction and a rate given as decimal or percent text.
 * The two-argument and BigDecimal overloads both pass into the String overload. That overload
 * picks the rounding mode, parses the rate with parseRate, and applies the tax-inclusive or
 * tax-exclusive formula.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 税额计算
 */
public class TaxCalcUtil {

    private TaxCalcUtil() {
    }

    /**
     * 计算税额（两位小数，四舍五入）
     *
     * @param amount    金额（含税或不含税）
     * @param deduction 扣除额（差额征税），可为空
     * @param taxRate   税率，如 0.13
     * @param isTax     金额是否含税
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isTax) {
        return calTax(amount, deduction, taxRate, isTax, Boolean.FALSE, 2);
    }

    /**
     * 计算税额：含税时 税额 = (金额 - 扣除额) / (1 + 税率) × 税率，不含税时 税额 = (金额 - 扣除额) × 税率
     *
     * @param roundDown 为 true 时直接截位，否则四舍五入
     * @param scale     保留小数位
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, BigDecimal taxRate, Boolean isTax,
            Boolean roundDown, int scale) {
        return calTax(amount, deduction, taxRate == null ? null : taxRate.toPlainString(), isTax, roundDown, scale);
    }

    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, Boolean isTax,
            Boolean roundDown, int scale) {
        // DOWN truncates toward zero, so negative amounts are also cut toward zero.
        RoundingMode mode = Boolean.TRUE.equals(roundDown) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        if (amount == null || StringUtils.isBlank(taxRate)) {
            // A missing amount or rate gives zero at the requested scale, for example 0.00 for
            // scale 2.
            return BigDecimal.ZERO.setScale(scale, mode);
        }
        BigDecimal rate = parseRate(taxRate);
        BigDecimal base = deduction == null ? amount : amount.subtract(deduction);
        if (Boolean.TRUE.equals(isTax)) {
            // Example: 113 tax-inclusive at "0.13" gives 14.69 / 1.13 = 13.00, and 100
            // tax-exclusive at "13%" gives 13.00. A non-numeric rate throws NumberFormatException
            // from parseRate.
            return base.multiply(rate).divide(BigDecimal.ONE.add(rate), scale, mode);
        }
        return base.multiply(rate).setScale(scale, mode);
    }

    /** 税率值转为小数文本：“13%”为 "0.13"，“0.13”原样；空或非数字为 null */
    public static String rateText(Object value) {
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            return null;
        }
        try {
            // Example: "9%" becomes "0.09"; a non-numeric value gives null instead of throwing.
            return parseRate(String.valueOf(value)).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 税率文本转为小数：“13%”为 0.13，“0.13”原样 */
    static BigDecimal parseRate(String taxRate) {
        BigDecimal rate = new BigDecimal(taxRate.trim().replace("%", ""));
        // The percent check runs on the untrimmed text; movePointLeft(2) turns 13 into 0.13.
        return taxRate.contains("%") ? rate.movePointLeft(2) : rate;
    }
}
