package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): currency numbers. */
public class CurrencyConstant {
    /** Renminbi. */
    public static final String CHW = "CNY";
}
