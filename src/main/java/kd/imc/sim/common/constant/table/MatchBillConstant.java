package kd.imc.sim.common.constant.table;

public class MatchBillConstant {
}
