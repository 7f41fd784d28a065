package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

public class BillIssueResultTabCustomEvent {
}
