package kd.imc.bdm.lqpt.model;

/** Replacement of the base-data module (kd.imc.bdm): an enterprise's access settings of the tax platform (lqpt). */
public class LqEpConfig {
    private String nsrsbh;
    private String jrdwptbh;

    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getJrdwptbh() { return jrdwptbh; }
    public void setJrdwptbh(String jrdwptbh) { this.jrdwptbh = jrdwptbh; }
}
