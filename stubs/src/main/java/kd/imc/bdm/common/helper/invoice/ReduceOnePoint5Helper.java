package kd.imc.bdm.common.helper.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Replacement of the base-data module (kd.imc.bdm): tax of reduced-rate lines: 5% simple levy reduced to the rate
 * (tax-inclusive amount / 1.05 * rate) and 3% levy reduced to the rate (tax-inclusive amount / 1.03 * rate);
 * tax-exclusive tax is amount * rate. Rounded half-up to cents.
 */
public class ReduceOnePoint5Helper {
    private static final BigDecimal FIVE = new BigDecimal("1.05");
    private static final BigDecimal THREE = new BigDecimal("1.03");

    private static BigDecimal cents(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP); }

    public static BigDecimal getTaxAmountBHS(BigDecimal amount, BigDecimal rate, String goodsCode) { return cents(amount.multiply(rate)); }

    public static BigDecimal getTaxAmountHS(BigDecimal amount, BigDecimal rate, String goodsCode) {
        return cents(amount.divide(FIVE, 10, RoundingMode.HALF_UP).multiply(rate));
    }

    public static BigDecimal getTaxAmountBHSForReducedThreePercent(BigDecimal amount, BigDecimal rate) { return cents(amount.multiply(rate)); }

    public static BigDecimal getTaxAmountHSForReducedThreePercent(BigDecimal amount, BigDecimal rate) {
        return cents(amount.divide(THREE, 10, RoundingMode.HALF_UP).multiply(rate));
    }
}
