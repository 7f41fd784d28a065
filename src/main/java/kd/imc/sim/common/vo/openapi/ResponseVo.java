package kd.imc.sim.common.vo.openapi;

public class ResponseVo {
}
