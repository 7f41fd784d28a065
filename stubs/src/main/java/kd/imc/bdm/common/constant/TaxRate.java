package kd.imc.bdm.common.constant;

import java.math.BigDecimal;

/** Replacement of the base-data module (kd.imc.bdm): VAT rates (value text, report column name). */
public enum TaxRate {
    SEVENTEEN_PERCENT("0.17", "seventeenpercent"),
    SIXTEEN_PERCENT("0.16", "sixteenpercent"),
    THIRTEEN_PERCENT("0.13", "thirteenpercent"),
    ELEVEN_PERCENT("0.11", "elevenpercent"),
    TEN_PERCENT("0.1", "tenpercent"),
    NINE_PERCENT("0.09", "ninepercent"),
    SIX_PERCENT("0.06", "sixpercent"),
    FIVE_PERCENT("0.05", "fivepercent"),
    FOUR_PERCENT("0.04", "fourpercent"),
    THREE_PERCENT("0.03", "threepercent"),
    ONE_POINT_FIVE_PERCENT("0.015", "onepointfivepercent"),
    ONE_PERCENT("0.01", "onepercent"),
    ZERO_PERCENT("0", "zeropercent");

    private final String rateValue;
    private final String description;

    TaxRate(String rateValue, String description) {
        this.rateValue = rateValue;
        this.description = description;
    }

    public String getRateValue() { return rateValue; }
    public String getDescription() { return description; }

    /** Standard text of a rate: the listed value when equal by value, else the plain stripped form. */
    public static String getRateStr(BigDecimal rate) {
        if (rate == null) {
            return null;
        }
        for (TaxRate r : values()) {
            if (new BigDecimal(r.rateValue).compareTo(rate) == 0) {
                return r.rateValue;
            }
        }
        return rate.stripTrailingZeros().toPlainString();
    }
}
