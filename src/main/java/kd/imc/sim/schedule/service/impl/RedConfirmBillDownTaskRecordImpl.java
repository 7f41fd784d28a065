package kd.imc.sim.schedule.service.impl;

public class RedConfirmBillDownTaskRecordImpl {
}
