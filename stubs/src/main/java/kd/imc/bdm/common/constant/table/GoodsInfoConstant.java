package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): goods (item) information constants. */
public class GoodsInfoConstant {
    private static final String[] OIL_UNIT = {"升", "吨"};

    /** Units allowed for refined-oil goods. */
    public static String[] getOilUnit() {
        return OIL_UNIT.clone();
    }
}
