package kd.imc.sim.common.dto;

public class AllEleAccountCheckDto {
}
