package kd.imc.sim.common.utils;

public class MathUtils {
}
