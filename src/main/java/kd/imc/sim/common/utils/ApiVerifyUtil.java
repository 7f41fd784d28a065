/*
 * Holds the decimal tax-rate texts accepted by API parameter checks.
 */
package kd.imc.sim.common.utils;

/**
 * 接口参数校验
 */
public class ApiVerifyUtil {

    private static final String[] FLOAT_TAX_RATE = {"0", "0.01", "0.015", "0.03", "0.04", "0.05", "0.06", "0.09", "0.1",
            "0.10", "0.11", "0.13", "0.16", "0.17"};

    private ApiVerifyUtil() {
    }

    /** 合法的小数形式税率 */
    public static String[] getFloatTaxRate() {
        // Returns a copy, so a caller that edits the array cannot change the shared list.
        return FLOAT_TAX_RATE.clone();
    }
}
