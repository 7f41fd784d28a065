package kd.imc.sim.formplugin.issuing.paperprint.control;

public class PrintInvoiceControl {
}
