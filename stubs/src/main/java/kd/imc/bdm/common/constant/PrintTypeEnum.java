package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): kinds of paper printing (invoice, list, vehicle). */
public enum PrintTypeEnum {
    INVOICE_PRINT("1", "发票打印"),
    QD_PRINT("2", "清单打印"),
    VEHICLE_PRINT("3", "机动车/二手车发票打印");

    private final String type;
    private final String name;

    PrintTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() { return type; }
    public String getName() { return name; }
}
