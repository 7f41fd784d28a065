package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): whether a buyer phone/e-mail is required for e-invoices. */
public enum CheckPhoneEnum {
    DEFAULT("1", "电子发票必须填写手机或邮箱");

    private final String code;
    private final String name;

    CheckPhoneEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }
}
