package kd.imc.sim.declarationbill.service;

public class BgdServiceFactory {
}
