package kd.imc.sim.common;

public class AsyncCheckDTO {
}
