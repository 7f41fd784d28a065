package kd.imc.sim.common.helper.issueinvoice.writeback;

public class IssuedInvoiceWriteBackHelper {
}
