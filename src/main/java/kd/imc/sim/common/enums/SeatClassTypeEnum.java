package kd.imc.sim.common.enums;

public enum SeatClassTypeEnum {
}
