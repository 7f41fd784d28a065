package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

public class BillReverseCommonCustomEvent {
}
