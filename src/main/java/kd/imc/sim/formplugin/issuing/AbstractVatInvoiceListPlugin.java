package kd.imc.sim.formplugin.issuing;

public class AbstractVatInvoiceListPlugin {
}
