package kd.imc.sim.common.dto.allele;

public class AllEleQueryInvoiceBodyResponseDTO {
}
