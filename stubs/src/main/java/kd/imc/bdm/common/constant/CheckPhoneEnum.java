package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): whether a buyer phone/e-mail is required for e-invoices. */
public enum CheckPhoneEnum {
    DEFAULT("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() { return code; }
}
