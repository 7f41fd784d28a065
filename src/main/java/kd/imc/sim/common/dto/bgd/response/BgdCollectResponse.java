package kd.imc.sim.common.dto.bgd.response;

public class BgdCollectResponse {
}
