package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): tax-disk information answered by the local component (device, current vehicle invoice code and number). */
public class MoudleDataDTO {
    private String jqbh;
    private String nsrsbh;
    private String nsrmc;
    private String jdcfpdm;
    private String jdcfphm;

    public String getJqbh() { return jqbh; }
    public void setJqbh(String jqbh) { this.jqbh = jqbh; }
    public String getNsrsbh() { return nsrsbh; }
    public void setNsrsbh(String nsrsbh) { this.nsrsbh = nsrsbh; }
    public String getNsrmc() { return nsrmc; }
    public void setNsrmc(String nsrmc) { this.nsrmc = nsrmc; }
    public String getJdcfpdm() { return jdcfpdm; }
    public void setJdcfpdm(String jdcfpdm) { this.jdcfpdm = jdcfpdm; }
    public String getJdcfphm() { return jdcfphm; }
    public void setJdcfphm(String jdcfphm) { this.jdcfphm = jdcfphm; }
}
