package kd.imc.bdm.common.constant;

import org.apache.commons.lang3.StringUtils;

/** Replacement of the base-data module (kd.imc.bdm): bill (audit) statuses of bills. */
public enum BillStatusEnum {
    TEMP_SAVE("A", "暂存"),
    IN_AUDIT("B", "已提交"),
    AUDIT_SUCCESS("C", "已审核"),
    NO_APPROVAL_REQUIRED("D", "无需审批");

    /** Statuses a bill may be issued in without further approval. */
    public static final String[] notApproval = {"C", "D"};

    private final String code;
    private final String name;

    BillStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }

    /** Whether a bill in this status may still be edited and saved (temp-saved, no approval, or new). */
    public static boolean isEditStatus(Object status) {
        String s = status == null ? null : status.toString();
        return StringUtils.isBlank(s) || TEMP_SAVE.code.equals(s) || NO_APPROVAL_REQUIRED.code.equals(s);
    }
}
