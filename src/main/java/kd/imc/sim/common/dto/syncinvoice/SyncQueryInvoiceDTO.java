package kd.imc.sim.common.dto.syncinvoice;

public class SyncQueryInvoiceDTO {
}
