package kd.imc.sim.formplugin.bill.matchbill;

public class BillMatchDetailPlugin {
}
