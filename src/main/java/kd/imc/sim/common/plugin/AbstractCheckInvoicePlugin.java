package kd.imc.sim.common.plugin;

public class AbstractCheckInvoicePlugin {
}
