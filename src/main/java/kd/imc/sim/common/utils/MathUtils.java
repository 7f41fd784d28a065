/*
 * Null and zero checks for amounts, partly passed on to BigDecimalUtil.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 金额数值判断
 */
public class MathUtils {

    private MathUtils() {
    }

    /** 为空或为 0 */
    public static boolean isNullOrZero(BigDecimal value) {
        return BigDecimalUtil.compareZero(value);
    }

    /** 非空且为 0 */
    public static boolean isZero(BigDecimal value) {
        // signum ignores scale, so 0.00 counts as zero, where equals(BigDecimal.ZERO) would not.
        return value != null && value.signum() == 0;
    }

    /** 非空且为负数 */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return BigDecimalUtil.lessZero(value);
    }
}
