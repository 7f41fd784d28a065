package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): operation types (czlx) of the local tax component. */
public enum ComponentInterfaceTypeEnum {
    GETTAXDISKINFO("1"),
    SETINVOICEVOLUME("2"),
    GETPRINTINFO("3");

    private final String czlx;

    ComponentInterfaceTypeEnum(String czlx) {
        this.czlx = czlx;
    }

    public String getCzlx() { return czlx; }
}
