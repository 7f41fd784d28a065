package kd.imc.sim.formplugin.match;

public class MatchBillRedHelper {
}
