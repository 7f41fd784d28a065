package kd.imc.sim.formplugin.report;

public class AbstractReportPlugin {
}
