package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): push (delivery) statuses of invoices. */
public enum PushStatusEnum {
    none("0", "未推送"),
    success("1", "推送成功"),
    failed("2", "推送失败"),
    underway("3", "推送中");

    private final String code;
    private final String description;

    PushStatusEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() { return code; }
    public String getDescription() { return description; }
}
