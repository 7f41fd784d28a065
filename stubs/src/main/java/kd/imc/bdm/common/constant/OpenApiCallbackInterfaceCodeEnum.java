package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public enum OpenApiCallbackInterfaceCodeEnum {
}
