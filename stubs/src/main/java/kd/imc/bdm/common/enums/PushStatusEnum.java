package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): push (delivery) statuses of invoices. */
public enum PushStatusEnum {
    none("0"),
    success("1"),
    failed("2"),
    underway("3");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() { return code; }
}
