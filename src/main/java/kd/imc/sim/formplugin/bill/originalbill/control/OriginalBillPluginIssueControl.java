package kd.imc.sim.formplugin.bill.originalbill.control;

public class OriginalBillPluginIssueControl {
}
