package kd.imc.sim.common.dto.bgd.service;

public class BgdCollectDTO {
}
