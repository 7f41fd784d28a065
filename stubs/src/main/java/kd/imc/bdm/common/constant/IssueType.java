package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): issue type of an invoice ("0" blue, "1" red). */
public enum IssueType {
    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() { return typeCode; }
}
