package kd.imc.bdm.common.message.constant;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public class ErrorType {
}
