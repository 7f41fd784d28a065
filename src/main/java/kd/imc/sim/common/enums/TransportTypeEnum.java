package kd.imc.sim.common.enums;

public enum TransportTypeEnum {
}
