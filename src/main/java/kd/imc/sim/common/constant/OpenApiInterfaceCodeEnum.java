/*
 * Enum whose only constant carries a code equal to its own name, read through getCode.
 */
package kd.imc.sim.common.constant;

/**
 * 开放接口编码，标识开票请求的来源接口（BILL_PUSH：开票申请单推送）
 */
public enum OpenApiInterfaceCodeEnum {

    BILL_PUSH("BILL_PUSH");

    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
