package kd.imc.bdm.common.message.constant;

import org.apache.commons.lang3.StringUtils;

/** Replacement of the base-data module (kd.imc.bdm): RPA issue errors that need a single re-issue. */
public enum RpaErrorType {
    RPA_91338_INV_NO_MATCH("91338", "开票结果与开票数据不匹配"),
    RPA_91339_INV_SUCCESS_NO_RESULT("91339", "开票成功但未获取到开票结果");

    private final String code;
    private final String message;

    RpaErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() { return message; }

    /** Whether a failure text is one of these RPA errors (by code or message). */
    public static boolean issueFail(String result) {
        if (StringUtils.isBlank(result)) {
            return false;
        }
        for (RpaErrorType t : values()) {
            if (result.contains(t.code) || result.contains(t.message)) {
                return true;
            }
        }
        return false;
    }
}
