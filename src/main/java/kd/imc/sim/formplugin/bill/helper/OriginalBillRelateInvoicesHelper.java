package kd.imc.sim.formplugin.bill.helper;

public class OriginalBillRelateInvoicesHelper {
}
