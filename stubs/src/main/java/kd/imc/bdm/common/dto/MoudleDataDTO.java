package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): tax-disk information answered by the local component (current vehicle invoice code and number). */
public class MoudleDataDTO {
    private String jdcfpdm;
    private String jdcfphm;

    public String getJdcfpdm() { return jdcfpdm; }
    public void setJdcfpdm(String jdcfpdm) { this.jdcfpdm = jdcfpdm; }
    public String getJdcfphm() { return jdcfphm; }
    public void setJdcfphm(String jdcfphm) { this.jdcfphm = jdcfphm; }
}
