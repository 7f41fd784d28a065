package kd.imc.sim.mq.consumer.service;

public class AbstractIssueInvoiceService {
}
