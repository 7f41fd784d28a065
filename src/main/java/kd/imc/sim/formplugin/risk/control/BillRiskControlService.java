package kd.imc.sim.formplugin.risk.control;

public class BillRiskControlService {
}
