package kd.imc.sim.formplugin.redconfirm.control;

public class RedConfirmBillAddControl {
}
