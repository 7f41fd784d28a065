package kd.imc.sim.formplugin.redconfirm.helper;

public class RedConfirmBillHelper {
}
