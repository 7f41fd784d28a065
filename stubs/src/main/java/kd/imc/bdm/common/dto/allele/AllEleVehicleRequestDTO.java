package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public class AllEleVehicleRequestDTO {
}
