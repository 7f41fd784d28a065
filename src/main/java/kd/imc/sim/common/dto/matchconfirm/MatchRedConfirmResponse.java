package kd.imc.sim.common.dto.matchconfirm;

public class MatchRedConfirmResponse {
}
