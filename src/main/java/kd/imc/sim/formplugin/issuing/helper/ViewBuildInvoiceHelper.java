package kd.imc.sim.formplugin.issuing.helper;

public class ViewBuildInvoiceHelper {
}
