package kd.imc.sim.formplugin.issuing.util;

public class RedInvoiceUtil {
}
