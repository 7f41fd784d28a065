package kd.imc.sim.formplugin.report.plugin;

public class SimVehicleReportDataPlugin {
}
