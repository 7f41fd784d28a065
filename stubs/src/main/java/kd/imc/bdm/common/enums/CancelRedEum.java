package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): why a receivable is written off (red flush via which bill). */
public enum CancelRedEum {
    ISSUE_RED_NORMAL("1", "红冲发票"),
    ISSUE_RED_INFO("2", "红字信息表红冲"),
    ISSUE_RED_CONFIRM("3", "红字确认单红冲");

    private final String code;
    private final String name;

    CancelRedEum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }
}
