package kd.imc.sim.schedule.syncinvoice;

public class SyncDevInvoiceTask {
}
