package kd.imc.sim.common.model.invoice;

public class InvoiceSpecialType {
}
