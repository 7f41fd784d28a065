package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

public class AutoBillMatchTask {
}
