package kd.imc.sim.async;

public class LqCombineRedConfirmQueryImpl {
}
