package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): operation types (czlx) of the local tax component. */
public enum ComponentInterfaceTypeEnum {
    GETTAXDISKINFO("1", "获取税控设备信息"),
    SETINVOICEVOLUME("2", "设置发票卷"),
    GETPRINTINFO("3", "获取打印机信息");

    private final String czlx;
    private final String name;

    ComponentInterfaceTypeEnum(String czlx, String name) {
        this.czlx = czlx;
        this.name = name;
    }

    public String getCzlx() { return czlx; }
    public String getName() { return name; }
}
