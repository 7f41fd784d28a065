package kd.imc.sim.common.service.issueinvoice.impl;

public class AllEleIssueInvoiceImpl {
}
