package kd.imc.sim.common.dto.minusbill;

public class MinusBillDTO {
}
