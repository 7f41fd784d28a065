package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/** Replacement of the base-data module (kd.imc.bdm): tax platform request: details of a red confirmation bill. */
public class RedConfirmDetailRequest {
    private String nsrsbh;
    private String xsfnsrsbh;
    private String uuid;
    private String hzqrdbh;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getXsfnsrsbh() { return xsfnsrsbh; }
    public void setXsfnsrsbh(String xsfnsrsbh) { this.xsfnsrsbh = xsfnsrsbh; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getHzqrdbh() { return hzqrdbh; }
    public void setHzqrdbh(String hzqrdbh) { this.hzqrdbh = hzqrdbh; }
}
