package kd.imc.bdm.lqpt.model.response.base.vehicle;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public class VehicleCertificateLockUnlockResponse {
}
