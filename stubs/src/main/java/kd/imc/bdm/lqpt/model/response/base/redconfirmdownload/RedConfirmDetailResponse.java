package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/** Replacement of the base-data module (kd.imc.bdm): a small working stand-in, not the real module. */
public class RedConfirmDetailResponse {
}
