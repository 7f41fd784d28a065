package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the base-data module (kd.imc.bdm): tax under a "levy at x%, reduced to y%" policy such as
 * "按5%简易征收减按1.5%计征": tax-exclusive tax = amount * y; tax-inclusive tax = amount / (1 + x) * y.
 */
public class ReducedHelper {
    /** Policy contents of this kind contain this text. */
    public static final String REDUCED_PRIVILEGE_TYPE_SPECIAL = "减按";
    private static final Pattern RATES = Pattern.compile("按(\\d+(?:\\.\\d+)?)%.*?减按(\\d+(?:\\.\\d+)?)%");

    private static BigDecimal rate(String policy, int group) {
        Matcher m = RATES.matcher(policy == null ? "" : policy);
        if (!m.find()) throw new IllegalArgumentException("不是减按征收的政策内容：" + policy);
        return new BigDecimal(m.group(group)).movePointLeft(2);
    }

    /** The reduced rate y of the policy, e.g. 0.015. */
    public static BigDecimal getReducedTaxRate(String policy) { return rate(policy, 2); }

    public static BigDecimal calcTaxWithoutTax(String policy, BigDecimal amount) {
        return amount.multiply(rate(policy, 2)).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calcTaxWithTax(String policy, BigDecimal amount) {
        return amount.divide(BigDecimal.ONE.add(rate(policy, 1)), 10, RoundingMode.HALF_UP).multiply(rate(policy, 2)).setScale(2, RoundingMode.HALF_UP);
    }
}
