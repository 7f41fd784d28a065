package kd.imc.sim.common.enums;

public enum TravelerCardTypeEnum {
}
