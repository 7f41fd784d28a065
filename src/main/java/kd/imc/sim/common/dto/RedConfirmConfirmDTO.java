package kd.imc.sim.common.dto;

public class RedConfirmConfirmDTO {
}
