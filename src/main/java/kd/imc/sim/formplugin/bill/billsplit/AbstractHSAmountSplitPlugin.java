package kd.imc.sim.formplugin.bill.billsplit;

public class AbstractHSAmountSplitPlugin {
}
