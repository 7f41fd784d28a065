package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): why a receivable is written off (red flush via which bill). */
public enum CancelRedEum {
    ISSUE_RED_NORMAL("1"),
    ISSUE_RED_INFO("2"),
    ISSUE_RED_CONFIRM("3");

    private final String code;

    CancelRedEum(String code) {
        this.code = code;
    }

    public String getCode() { return code; }
}
