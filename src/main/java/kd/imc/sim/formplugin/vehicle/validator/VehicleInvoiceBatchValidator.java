package kd.imc.sim.formplugin.vehicle.validator;

public class VehicleInvoiceBatchValidator {
}
