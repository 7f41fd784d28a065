package kd.imc.sim.common.dto.summary;

public class SummaryAmount {
}
