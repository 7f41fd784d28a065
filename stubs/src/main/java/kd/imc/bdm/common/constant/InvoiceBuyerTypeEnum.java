package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): buyer kinds of an invoice title. */
public enum InvoiceBuyerTypeEnum {
    company("0", "企业"),
    person("1", "个人"),
    NO_COMPANY_PERSON("2", "非企业性单位");

    private final String typeCode;
    private final String description;

    InvoiceBuyerTypeEnum(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() { return typeCode; }
    public String getDescription() { return description; }
}
