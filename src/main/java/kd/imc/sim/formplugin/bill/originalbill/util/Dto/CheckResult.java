package kd.imc.sim.formplugin.bill.originalbill.util.Dto;

public class CheckResult {
}
