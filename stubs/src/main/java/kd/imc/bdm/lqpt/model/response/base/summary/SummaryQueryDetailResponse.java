package kd.imc.bdm.lqpt.model.response.base.summary;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: one monthly summary (blue lz*, red hz*). */
public class SummaryQueryDetailResponse {
    private String nsrsbh;
    private String yf;
    private Integer lzfpfs;
    private java.math.BigDecimal lzfpje;
    private java.math.BigDecimal lzfpse;
    private Integer hzfpfs;
    private java.math.BigDecimal hzfpje;
    private java.math.BigDecimal hzfpse;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getYf() { return yf; }
    public void setYf(String yf) { this.yf = yf; }
    public Integer getLzfpfs() { return lzfpfs; }
    public void setLzfpfs(Integer lzfpfs) { this.lzfpfs = lzfpfs; }
    public java.math.BigDecimal getLzfpje() { return lzfpje; }
    public void setLzfpje(java.math.BigDecimal lzfpje) { this.lzfpje = lzfpje; }
    public java.math.BigDecimal getLzfpse() { return lzfpse; }
    public void setLzfpse(java.math.BigDecimal lzfpse) { this.lzfpse = lzfpse; }
    public Integer getHzfpfs() { return hzfpfs; }
    public void setHzfpfs(Integer hzfpfs) { this.hzfpfs = hzfpfs; }
    public java.math.BigDecimal getHzfpje() { return hzfpje; }
    public void setHzfpje(java.math.BigDecimal hzfpje) { this.hzfpje = hzfpje; }
    public java.math.BigDecimal getHzfpse() { return hzfpse; }
    public void setHzfpse(java.math.BigDecimal hzfpse) { this.hzfpse = hzfpse; }
}
