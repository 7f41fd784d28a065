package kd.imc.sim.common.helper.vehicle;

public class AllEVehicleHelper {
}
