package kd.imc.sim.common.dto.bill;

public class ConfrimBillInvoiceDTO {
}
