package kd.imc.sim.common.constant;

public class SimCommonConstant {
}
