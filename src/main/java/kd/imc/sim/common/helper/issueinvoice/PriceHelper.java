/*
 * Trims price and quantity values to the length limits of the two invoice kinds. fitLength holds
 * the shared rule and throws when there are too many integer digits. Otherwise it rounds away
 * decimals that do not fit. The public methods pick the limits, parse strings, or compute a price
 * first at 20 decimals and then trim it. UnitPriceHelper reuses fitLength for quantities.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 单价长度处理：税控发票单价最长16位（含小数点，整数位最多12位，小数位最多13位），
 * 数电发票最长25位（整数位最多21位，小数位最多15位），超长时按四舍五入截取小数位
 */
public class PriceHelper {

    private PriceHelper() {
    }

    /** 单价最大长度（含小数点） */
    public static int getMaxPriceAllLen(boolean isAllEle) {
        return isAllEle ? 25 : 16;
    }

    /**
     * maxLen counts digits plus the decimal point but not a sign. A null value passes through as
     * null.
     */
    static BigDecimal fitLength(BigDecimal value, String name, int maxLen, int maxScale) {
        if (value == null) {
            return null;
        }
        // Removing trailing zeros lets "100.000" count as 100. A negative scale, e.g. 1E+3, is
        // then reset to 0, giving 1000.
        BigDecimal v = value.stripTrailingZeros();
        if (v.scale() < 0) {
            v = v.setScale(0);
        }
        // Counts integer digits only, ignoring sign and fraction, e.g. -123.45 gives 3 and 0.5
        // gives 1.
        int intLen = v.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
        // Allows maxLen minus 4 integer digits: 12 for 16 and 21 for 25.
        if (intLen > maxLen - 4) {
            String field = name == null ? ResManager.loadKDString("数值", "PriceHelper_0", "imc-sim-common") : name;
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”整数位不能超过%2$s位。", "PriceHelper_1",
                    "imc-sim-common"), field, maxLen - 4));
        }
        // One position goes to the decimal point, e.g. with limits 16/13 and 12 integer digits the
        // scale is min(13, 3) = 3, and with 1 integer digit it is min(13, 14) = 13.
        int scale = Math.min(maxScale, maxLen - 1 - intLen);
        if (v.scale() > scale) {
            // Rounds HALF_UP, then strips zeros again, e.g. 1.23456789012345 under 16/13 becomes
            // 1.2345678901235. A rounding carry such as 9.99 to 10 can leave a negative scale,
            // which is reset below.
            v = v.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
            if (v.scale() < 0) {
                v = v.setScale(0);
            }
        }
        return v;
    }

    /** 按长度规则截取单价，超长整数位抛出异常 */
    public static BigDecimal getValue(BigDecimal value, String name, boolean isAllEle) {
        // Digital invoices allow up to 15 decimals, tax-control invoices up to 13.
        return fitLength(value, name, getMaxPriceAllLen(isAllEle), isAllEle ? 15 : 13);
    }

    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        return getValue(value, null, isAllEle);
    }

    public static String getStrValue(String value, String name, boolean isAllEle) {
        // Null or blank input is returned unchanged, not as zero.
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        BigDecimal v;
        try {
            v = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”格式不正确。", "PriceHelper_2", "imc-sim-common"), name));
        }
        // toPlainString keeps exponent notation out of the returned text.
        return getValue(v, name, isAllEle).toPlainString();
    }

    /** 金额 / 数量 = 单价（金额 / 单价 = 数量），按单价长度规则截取 */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal divisor, boolean isAllEle) {
        if (amount == null || divisor == null || divisor.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("数量或单价不能为0。", "PriceHelper_3", "imc-sim-common"));
        }
        // Divides to 20 places before trimming, e.g. 100 / 3 under the 16/13 limits gives
        // 33.3333333333333.
        return getValue(amount.divide(divisor, 20, RoundingMode.HALF_UP), isAllEle);
    }

    /** 由不含税单价求含税单价：有数量时 含税金额 / 数量，否则 单价 × (1 + 税率) */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount,
            BigDecimal unitPrice, boolean isAllEle) {
        // Uses the tax-inclusive amount over the quantity when both exist and the quantity is
        // non-zero; otherwise it grosses up the price, e.g. 100 at rate 0.13 gives 113.
        BigDecimal price = num != null && num.signum() != 0 && taxAmount != null
                ? taxAmount.divide(num, 20, RoundingMode.HALF_UP)
                : unitPrice.multiply(BigDecimal.ONE.add(taxRate));
        return getValue(price, isAllEle);
    }

    /** 由含税单价求不含税单价：有数量时 不含税金额 / 数量，否则 单价 / (1 + 税率) */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount,
            BigDecimal taxUnitPrice, boolean isAllEle) {
        // Mirrors the method above, e.g. 113 at rate 0.13 without a quantity gives 113 / 1.13 =
        // 100.
        BigDecimal price = num != null && num.signum() != 0 && amount != null
                ? amount.divide(num, 20, RoundingMode.HALF_UP)
                : taxUnitPrice.divide(BigDecimal.ONE.add(taxRate), 20, RoundingMode.HALF_UP);
        return getValue(price, isAllEle);
    }
}
