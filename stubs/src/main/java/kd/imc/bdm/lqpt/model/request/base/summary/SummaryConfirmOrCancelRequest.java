package kd.imc.bdm.lqpt.model.request.base.summary;

/** Replacement of the base-data module (kd.imc.bdm): tax platform request: confirm or cancel a monthly summary. */
public class SummaryConfirmOrCancelRequest {
    private String nsrsbh;
    private String ptbh;
    private String xsfnsrsbh;
    private String xsfsjswjgdm;
    private String yf;
    private String ywlx;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getPtbh() { return ptbh; }
    public void setPtbh(String ptbh) { this.ptbh = ptbh; }
    public String getXsfnsrsbh() { return xsfnsrsbh; }
    public void setXsfnsrsbh(String xsfnsrsbh) { this.xsfnsrsbh = xsfnsrsbh; }
    public String getXsfsjswjgdm() { return xsfsjswjgdm; }
    public void setXsfsjswjgdm(String xsfsjswjgdm) { this.xsfsjswjgdm = xsfsjswjgdm; }
    public String getYf() { return yf; }
    public void setYf(String yf) { this.yf = yf; }
    public String getYwlx() { return ywlx; }
    public void setYwlx(String ywlx) { this.ywlx = ywlx; }
}
