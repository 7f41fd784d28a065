package kd.imc.sim.common.dto.redconfirm;

public class UpdateChooseRedConfirmRequest {
}
