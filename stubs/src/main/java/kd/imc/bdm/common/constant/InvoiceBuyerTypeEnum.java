package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): buyer kinds of an invoice title. */
public enum InvoiceBuyerTypeEnum {
    company("0"),
    person("1"),
    NO_COMPANY_PERSON("2");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() { return typeCode; }
}
