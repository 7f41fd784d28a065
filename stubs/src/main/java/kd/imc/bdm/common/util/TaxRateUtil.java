package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/** Replacement of the base-data module (kd.imc.bdm): tax rate text conversion. */
public class TaxRateUtil {
    /** "13%" becomes "0.13"; a plain number stays as it is; blank stays blank. */
    public static String convertTaxRate(String rate) {
        if (rate == null || rate.trim().isEmpty()) return rate;
        String s = rate.trim();
        if (s.endsWith("%")) return new BigDecimal(s.substring(0, s.length() - 1).trim()).movePointLeft(2).stripTrailingZeros().toPlainString();
        return s;
    }
}
