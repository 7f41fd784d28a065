package kd.imc.sim.formplugin.issuing.dataimport;

public class HistoryInvoiceDataImportService {
}
