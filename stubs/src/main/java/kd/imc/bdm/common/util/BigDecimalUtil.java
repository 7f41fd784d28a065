/*
 * Null-tolerant BigDecimal helpers: null counts as zero for abs and transDecimal, and as neither
 * positive nor negative in the sign tests.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Replacement of the base-data module (kd.imc.bdm): BigDecimal checks and conversions. */
public class BigDecimalUtil {
    public static BigDecimal abs(BigDecimal v) { return v == null ? BigDecimal.ZERO : v.abs(); }

    /** True when the value is null or zero. */
    public static boolean compareZero(BigDecimal v) { return v == null || v.signum() == 0; }

    public static boolean greaterZero(BigDecimal v) { return v != null && v.signum() > 0; }

    public static boolean lessZero(BigDecimal v) { return v != null && v.signum() < 0; }

    public static boolean isNumber(String s) {
        if (s == null || s.trim().isEmpty()) return false;
        try { new BigDecimal(s.trim()); return true; } catch (NumberFormatException e) { return false; }
    }

    public static BigDecimal transDecimal(Object v) {
        if (v == null) return BigDecimal.ZERO;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** The number rounded half-up to two decimals, as plain text. */
    public static String transToPoint(String s) { return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString(); }
}
