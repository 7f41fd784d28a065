package kd.imc.sim.formplugin.match;

public class MinusBillMatchHelper {
}
