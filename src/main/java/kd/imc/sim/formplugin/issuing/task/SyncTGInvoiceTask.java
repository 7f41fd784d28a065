package kd.imc.sim.formplugin.issuing.task;

public class SyncTGInvoiceTask {
}
