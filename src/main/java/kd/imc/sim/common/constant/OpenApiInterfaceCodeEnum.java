package kd.imc.sim.common.constant;

public enum OpenApiInterfaceCodeEnum {
}
