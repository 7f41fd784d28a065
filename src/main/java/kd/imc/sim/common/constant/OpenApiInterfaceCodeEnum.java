package kd.imc.sim.common.constant;

/**
 * 开放接口编码，标识开票请求的来源接口
 */
public enum OpenApiInterfaceCodeEnum {

    BILL_PUSH("BILL_PUSH", "开票申请单推送");

    private final String code;

    private final String desc;

    OpenApiInterfaceCodeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
