package kd.imc.sim.common.helper.allele;

public class CreditQuotaHelper {
}
