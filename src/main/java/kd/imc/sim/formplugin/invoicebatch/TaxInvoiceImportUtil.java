package kd.imc.sim.formplugin.invoicebatch;

public class TaxInvoiceImportUtil {
}
