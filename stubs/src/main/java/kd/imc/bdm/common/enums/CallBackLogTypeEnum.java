package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): kinds of callback log records. */
public enum CallBackLogTypeEnum {
    invoiceError("3"),
    billError("4");

    private final String value;

    CallBackLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() { return value; }
}
