/*
 * Lists the ten confirm statuses by code, "01" to "10", with their descriptions, and offers
 * lookups by code. Codes "05" to "10" form voidedConfirmStatus, which leaves "01" to "04" as the
 * states that are not voided. Every lookup compares from the constant side, so a null code never
 * throws.
 */
package kd.imc.sim.common.constant;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

/**
 * 红字确认单确认状态
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01", "无需确认"),
    BUYER_CONFIRM("02", "销方录入待购方确认"),
    SELLER_CONFIRM("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认"),
    SALES_DISCOUNTS("05", "作废（销方录入购方否认）"),
    SELLER_CANCEL("06", "作废（购方录入销方否认）"),
    TIME_CANCEL("07", "作废（超72小时未确认）"),
    CREATOR_REVOKE("08", "作废（发起方已撤销）"),
    CONFIRM_REVOKE("09", "作废（确认后撤销）"),
    EXCEPTION_CONFIRM("10", "作废（异常凭证）");

    /**
     * 已作废的确认状态
     */
    public static final Set<String> voidedConfirmStatus = ImmutableSet.of(SALES_DISCOUNTS.billCode,
            SELLER_CANCEL.billCode, TIME_CANCEL.billCode, CREATOR_REVOKE.billCode, CONFIRM_REVOKE.billCode,
            EXCEPTION_CONFIRM.billCode);

    private final String billCode;

    private final String desc;

    RedConfirmStatusEnum(String billCode, String desc) {
        this.billCode = billCode;
        this.desc = desc;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * Gives the description of a status code; an unknown or null code gives "".
     */
    public static String getDescByBillCode(String billCode) {
        for (RedConfirmStatusEnum value : values()) {
            // A null or unknown code falls through to "".
            if (value.billCode.equals(billCode)) {
                return value.desc;
            }
        }
        return "";
    }

    /**
     * 无需确认的状态可直接红冲（快捷红冲）
     */
    public static boolean isQuickRedByNumber(String billCode) {
        // Only "01" qualifies, so for example "04" gives false even though both sides have
        // confirmed.
        return NO_CONFIRM.billCode.equals(billCode);
    }
}
