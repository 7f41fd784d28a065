package kd.imc.sim.formplugin.bill.originalbill.util;

public class SelectDeviceUtil {
}
