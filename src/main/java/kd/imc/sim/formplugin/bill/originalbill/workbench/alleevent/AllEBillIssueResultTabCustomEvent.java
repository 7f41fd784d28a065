package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

public class AllEBillIssueResultTabCustomEvent {
}
