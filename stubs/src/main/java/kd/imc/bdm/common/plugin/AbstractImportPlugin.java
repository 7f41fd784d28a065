package kd.imc.bdm.common.plugin;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public class AbstractImportPlugin {
}
