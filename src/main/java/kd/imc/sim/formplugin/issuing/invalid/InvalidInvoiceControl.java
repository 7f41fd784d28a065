package kd.imc.sim.formplugin.issuing.invalid;

public class InvalidInvoiceControl {
}
