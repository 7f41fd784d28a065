package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: red confirmation bill details. */
public class RedConfirmDetailResponse {
    private String uuid;
    private String hzfpxxqrdbh;
    private String hzqrxxztDm;
    private String xsfnsrsbh;
    private String gmfnsrsbh;
    private String lzfphm;
    private java.util.List<java.util.Map<String, Object>> items;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getHzfpxxqrdbh() { return hzfpxxqrdbh; }
    public void setHzfpxxqrdbh(String hzfpxxqrdbh) { this.hzfpxxqrdbh = hzfpxxqrdbh; }
    public String getHzqrxxztDm() { return hzqrxxztDm; }
    public void setHzqrxxztDm(String hzqrxxztDm) { this.hzqrxxztDm = hzqrxxztDm; }
    public String getXsfnsrsbh() { return xsfnsrsbh; }
    public void setXsfnsrsbh(String xsfnsrsbh) { this.xsfnsrsbh = xsfnsrsbh; }
    public String getGmfnsrsbh() { return gmfnsrsbh; }
    public void setGmfnsrsbh(String gmfnsrsbh) { this.gmfnsrsbh = gmfnsrsbh; }
    public String getLzfphm() { return lzfphm; }
    public void setLzfphm(String lzfphm) { this.lzfphm = lzfphm; }
    public java.util.List<java.util.Map<String, Object>> getItems() { return items; }
    public void setItems(java.util.List<java.util.Map<String, Object>> items) { this.items = items; }
}
