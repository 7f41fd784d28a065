package kd.imc.bdm.common.model;

/** Replacement of the base-data module (kd.imc.bdm): seller (org, tax number, devices) of an org. */
public class SaleInfo {
    private long orgId;
    private String saleTaxNo;
    private String saleName;
    private java.util.List<String> devNoList;
    private String defaultDev;
    private String defaultTerminal;

    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getSaleTaxNo() { return saleTaxNo; }
    public void setSaleTaxNo(String saleTaxNo) { this.saleTaxNo = saleTaxNo; }
    public String getSaleName() { return saleName; }
    public void setSaleName(String saleName) { this.saleName = saleName; }
    public java.util.List<String> getDevNoList() { return devNoList; }
    public void setDevNoList(java.util.List<String> devNoList) { this.devNoList = devNoList; }
    public String getDefaultDev() { return defaultDev; }
    public void setDefaultDev(String defaultDev) { this.defaultDev = defaultDev; }
    public String getDefaultTerminal() { return defaultTerminal; }
    public void setDefaultTerminal(String defaultTerminal) { this.defaultTerminal = defaultTerminal; }
}
