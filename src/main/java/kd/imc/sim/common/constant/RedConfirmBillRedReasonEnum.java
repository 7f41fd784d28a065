/*
 * Lists the four red reasons, each with a two-digit code and a description, and maps incoming
 * values to a code. getBillCodeByCode accepts only a code, while getBillCodeByStr also accepts the
 * description after trimming. Both return null when nothing matches.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单冲红原因
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR("01", "开票有误"),
    SALES_RETURN("02", "销货退回"),
    SERVICE_CUT("03", "服务中止"),
    SALES_DISCOUNTS("04", "销售折让");

    private final String code;

    private final String desc;

    RedConfirmBillRedReasonEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Gives the bill's red reason for a red confirm bill reason code; the bill keeps the same
     * codes, so an unknown or null code gives null.
     */
    public static String getBillCodeByCode(String code) {
        for (RedConfirmBillRedReasonEnum value : values()) {
            // Comparing from the constant's code means a null argument matches nothing instead of
            // throwing.
            if (value.code.equals(code)) {
                return value.code;
            }
        }
        return null;
    }

    /**
     * Gives the red reason code for an imported text, which may be the description or the code
     * itself; an unknown text gives null.
     */
    public static String getBillCodeByStr(String str) {
        // The guard is needed because the trim below would throw on null.
        if (str == null) {
            return null;
        }
        // Trimming lets " 02 " or "销货退回 " still match, and both give "02".
        String text = str.trim();
        for (RedConfirmBillRedReasonEnum value : values()) {
            if (value.desc.equals(text) || value.code.equals(text)) {
                return value.code;
            }
        }
        return null;
    }
}
