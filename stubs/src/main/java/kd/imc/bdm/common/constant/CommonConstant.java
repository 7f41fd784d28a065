package kd.imc.bdm.common.constant;

/** Replacement of the base-data module (kd.imc.bdm): common constants. */
public class CommonConstant {
    /** How long a tip notification stays shown, in milliseconds. */
    public static final int SHOW_TIPNOTIFICATION_TIME = 3000;
}
