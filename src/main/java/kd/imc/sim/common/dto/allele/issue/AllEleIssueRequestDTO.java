package kd.imc.sim.common.dto.allele.issue;

public class AllEleIssueRequestDTO {
}
