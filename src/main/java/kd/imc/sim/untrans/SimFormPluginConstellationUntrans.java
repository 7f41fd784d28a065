package kd.imc.sim.untrans;

/**
 * 标记接口：实现它的开票插件不参与多语言翻译检查
 */
public interface SimFormPluginConstellationUntrans {
}
