package kd.imc.bdm.common.constant.table;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public enum RedReasonEnum {
}
