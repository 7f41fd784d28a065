package kd.imc.sim.common.service;

public class InvoiceAllESpecialCheckService {
}
