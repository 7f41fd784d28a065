package kd.imc.sim.common.model.invoice;

public enum CoalTypeCodeEnum {
}
