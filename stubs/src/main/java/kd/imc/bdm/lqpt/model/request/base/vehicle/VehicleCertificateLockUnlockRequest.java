package kd.imc.bdm.lqpt.model.request.base.vehicle;

/** Replacement of the base-data module (kd.imc.bdm): tax platform request: lock/unlock vehicle certificates. */
public class VehicleCertificateLockUnlockRequest {
    private String nsrsbh;
    private String ptbh;
    private String clsbdh;
    private String czlx;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getPtbh() { return ptbh; }
    public void setPtbh(String ptbh) { this.ptbh = ptbh; }
    public String getClsbdh() { return clsbdh; }
    public void setClsbdh(String clsbdh) { this.clsbdh = clsbdh; }
    public String getCzlx() { return czlx; }
    public void setCzlx(String czlx) { this.czlx = czlx; }
}
