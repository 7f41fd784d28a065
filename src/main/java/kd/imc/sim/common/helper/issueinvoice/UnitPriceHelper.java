package kd.imc.sim.common.helper.issueinvoice;

public class UnitPriceHelper {
}
