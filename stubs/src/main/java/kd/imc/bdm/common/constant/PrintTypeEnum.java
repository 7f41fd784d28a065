package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): kinds of paper printing (invoice, list, vehicle). */
public enum PrintTypeEnum {
    INVOICE_PRINT("1"),
    QD_PRINT("2"),
    VEHICLE_PRINT("3");

    private final String type;

    PrintTypeEnum(String type) {
        this.type = type;
    }

    public String getType() { return type; }
}
