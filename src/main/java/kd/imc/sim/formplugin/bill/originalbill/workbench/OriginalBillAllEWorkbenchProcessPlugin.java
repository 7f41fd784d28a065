package kd.imc.sim.formplugin.bill.originalbill.workbench;

public class OriginalBillAllEWorkbenchProcessPlugin {
}
