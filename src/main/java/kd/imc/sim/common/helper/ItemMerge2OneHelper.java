package kd.imc.sim.common.helper;

public class ItemMerge2OneHelper {
}
