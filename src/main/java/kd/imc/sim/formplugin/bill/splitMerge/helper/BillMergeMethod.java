package kd.imc.sim.formplugin.bill.splitMerge.helper;

public class BillMergeMethod {
}
