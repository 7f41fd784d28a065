package kd.imc.bdm.lqpt.model.request.base.redconfirmapply;

/** Replacement of the base-data module (kd.imc.bdm): tax platform request: apply for a red confirmation bill. */
public class RedConfirmBillApplyRequest {
    private String nsrsbh;
    private String xsfnsrsbh;
    private String gmfnsrsbh;
    private String lzfphm;
    private String lzkprq;
    private java.math.BigDecimal hzcxje;
    private java.math.BigDecimal hzcxse;
    private String chyydm;
    private java.util.List<java.util.Map<String, Object>> items;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getXsfnsrsbh() { return xsfnsrsbh; }
    public void setXsfnsrsbh(String xsfnsrsbh) { this.xsfnsrsbh = xsfnsrsbh; }
    public String getGmfnsrsbh() { return gmfnsrsbh; }
    public void setGmfnsrsbh(String gmfnsrsbh) { this.gmfnsrsbh = gmfnsrsbh; }
    public String getLzfphm() { return lzfphm; }
    public void setLzfphm(String lzfphm) { this.lzfphm = lzfphm; }
    public String getLzkprq() { return lzkprq; }
    public void setLzkprq(String lzkprq) { this.lzkprq = lzkprq; }
    public java.math.BigDecimal getHzcxje() { return hzcxje; }
    public void setHzcxje(java.math.BigDecimal hzcxje) { this.hzcxje = hzcxje; }
    public java.math.BigDecimal getHzcxse() { return hzcxse; }
    public void setHzcxse(java.math.BigDecimal hzcxse) { this.hzcxse = hzcxse; }
    public String getChyydm() { return chyydm; }
    public void setChyydm(String chyydm) { this.chyydm = chyydm; }
    public java.util.List<java.util.Map<String, Object>> getItems() { return items; }
    public void setItems(java.util.List<java.util.Map<String, Object>> items) { this.items = items; }
}
