package kd.imc.sim.common.utils;

public class MD5Util {
}
