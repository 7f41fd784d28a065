package kd.imc.sim.common.helper;

public class SimCallBackHelper {
}
