/*
 * Trims quantities to 16 characters with at most 12 integer and 13 decimal digits by reusing
 * PriceHelper.fitLength. The same rule applies whatever the invoice kind.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数量长度处理：最长16位（含小数点，整数位最多12位，小数位最多13位），超长时四舍五入截取小数位
 */
public class UnitPriceHelper {

    private UnitPriceHelper() {
    }

    public static BigDecimal getNumValue(BigDecimal num, String name) {
        return PriceHelper.fitLength(num, name, 16, 13);
    }

    public static String getNumStrValue(String num, String name) {
        // Null or blank text is returned unchanged.
        if (num == null || num.trim().isEmpty()) {
            return num;
        }
        try {
            // Only parsing errors become the format message; the integer-length exception from
            // fitLength propagates as thrown.
            return getNumValue(new BigDecimal(num.trim()), name).toPlainString();
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”格式不正确。", "UnitPriceHelper_0", "imc-sim-common"), name));
        }
    }

    /** 金额 / 单价 = 数量 */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal unitPrice) {
        if (amount == null || unitPrice == null || unitPrice.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("单价不能为0。", "UnitPriceHelper_1", "imc-sim-common"));
        }
        // Divides to 20 places first, e.g. 100 / 3 gives 33.3333333333333 after trimming.
        return getNumValue(amount.divide(unitPrice, 20, RoundingMode.HALF_UP), null);
    }
}
