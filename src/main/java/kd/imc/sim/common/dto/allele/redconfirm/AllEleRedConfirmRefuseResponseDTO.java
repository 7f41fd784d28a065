package kd.imc.sim.common.dto.allele.redconfirm;

public class AllEleRedConfirmRefuseResponseDTO {
}
