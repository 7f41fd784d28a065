package kd.imc.sim.formplugin.vehicle;

public class AbstractVehicleInvoiceListPlugin {
}
