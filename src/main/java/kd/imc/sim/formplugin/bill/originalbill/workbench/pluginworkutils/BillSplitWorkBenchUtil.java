package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

public class BillSplitWorkBenchUtil {
}
