package kd.imc.sim.formplugin.bill.originalbill.op.validator;

public class BillInvalidSelectValidator {
}
