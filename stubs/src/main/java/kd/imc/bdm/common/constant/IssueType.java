package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): issue type of an invoice ("0" blue, "1" red). */
public enum IssueType {
    BLUE_INVOICE("0", "蓝票"),
    RED_INVOICE("1", "红票");

    private final String typeCode;
    private final String description;

    IssueType(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() { return typeCode; }
    public String getDescription() { return description; }
}
