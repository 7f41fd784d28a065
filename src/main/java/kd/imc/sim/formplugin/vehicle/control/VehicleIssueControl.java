package kd.imc.sim.formplugin.vehicle.control;

public class VehicleIssueControl {
}
