/*
 * Holds module-wide constants; the private constructor stops instantiation.
 */
package kd.imc.sim.common.constant;

/**
 * 开票模块公共常量
 */
public class SimCommonConstant {

    /**
     * 提示信息显示时长（毫秒）
     */
    public static final int SHOW_TIME = 3000;

    private SimCommonConstant() {
    }
}
