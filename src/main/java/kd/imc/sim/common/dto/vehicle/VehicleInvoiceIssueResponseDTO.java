package kd.imc.sim.common.dto.vehicle;

public class VehicleInvoiceIssueResponseDTO {
}
