package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): issue statuses of invoices and red confirmations. */
public enum IssueStatusEnum {
    none("2", "未开票"),
    ok("0", "开票成功"),
    underway("1", "开票中"),
    failed("3", "开票失败"),
    submit("4", "已提交");

    private final String code;
    private final String description;

    IssueStatusEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() { return code; }

    /** Code of a status description; null when unknown. */
    public static String getCode(String description) {
        for (IssueStatusEnum e : values()) {
            if (e.description.equals(description)) {
                return e.code;
            }
        }
        return null;
    }
}
