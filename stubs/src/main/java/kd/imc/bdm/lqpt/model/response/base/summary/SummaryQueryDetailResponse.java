package kd.imc.bdm.lqpt.model.response.base.summary;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: one monthly summary. */
public class SummaryQueryDetailResponse {
    private String nsrsbh;
    private String yf;
    private Integer fpsl;
    private java.math.BigDecimal hjje;
    private java.math.BigDecimal hjse;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getYf() { return yf; }
    public void setYf(String yf) { this.yf = yf; }
    public Integer getFpsl() { return fpsl; }
    public void setFpsl(Integer fpsl) { this.fpsl = fpsl; }
    public java.math.BigDecimal getHjje() { return hjje; }
    public void setHjje(java.math.BigDecimal hjje) { this.hjje = hjje; }
    public java.math.BigDecimal getHjse() { return hjse; }
    public void setHjse(java.math.BigDecimal hjse) { this.hjse = hjse; }
}
