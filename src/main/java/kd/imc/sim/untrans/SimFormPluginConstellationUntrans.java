package kd.imc.sim.untrans;

public interface SimFormPluginConstellationUntrans {
}
