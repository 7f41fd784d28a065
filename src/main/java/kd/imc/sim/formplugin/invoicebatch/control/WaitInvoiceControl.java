package kd.imc.sim.formplugin.invoicebatch.control;

public class WaitInvoiceControl {
}
