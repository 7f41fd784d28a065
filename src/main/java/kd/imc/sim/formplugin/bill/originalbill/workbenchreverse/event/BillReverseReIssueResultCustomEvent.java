package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;

/**
 * 重开结果（issue/showDetail、issue/reIssue），与开票工作台的开票结果相同
 */
public class BillReverseReIssueResultCustomEvent extends BillIssueResultTabCustomEvent {
}
