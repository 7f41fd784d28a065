package kd.imc.sim.formplugin.bill.splitMerge.split.impl;

public class AbstractBillSplitServiceImpl {
}
