package kd.imc.sim.formplugin.issuing;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CreateInvoicePlugin extends AbstractFormPlugin {
}
