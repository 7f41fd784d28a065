package kd.imc.bdm.common.enums;

/** Replacement of the base-data module (kd.imc.bdm): kinds of callback log records. */
public enum CallBackLogTypeEnum {
    invoiceError("3", "发票错误回调"),
    billError("4", "单据错误回调");

    private final String value;
    private final String name;

    CallBackLogTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() { return value; }
    public String getName() { return name; }
}
