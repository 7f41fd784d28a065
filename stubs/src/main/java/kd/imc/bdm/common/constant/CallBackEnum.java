package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): kind of form callback a handler answers. */
public enum CallBackEnum {
    CONFIRM, CLOSED
}
