package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): seller address, bank and issuing persons of an org. */
public class SaleAddrAndPayeeDTO {
    private String saleName;
    private String saleTaxNo;
    private String invoiceAddr;
    private String openUserBank;
    private String drawer;
    private String payee;
    private String reviewer;

    public String getSaleName() { return saleName; }
    public void setSaleName(String saleName) { this.saleName = saleName; }
    public String getSaleTaxNo() { return saleTaxNo; }
    public void setSaleTaxNo(String saleTaxNo) { this.saleTaxNo = saleTaxNo; }
    public String getInvoiceAddr() { return invoiceAddr; }
    public void setInvoiceAddr(String invoiceAddr) { this.invoiceAddr = invoiceAddr; }
    public String getOpenUserBank() { return openUserBank; }
    public void setOpenUserBank(String openUserBank) { this.openUserBank = openUserBank; }
    public String getDrawer() { return drawer; }
    public void setDrawer(String drawer) { this.drawer = drawer; }
    public String getPayee() { return payee; }
    public void setPayee(String payee) { this.payee = payee; }
    public String getReviewer() { return reviewer; }
    public void setReviewer(String reviewer) { this.reviewer = reviewer; }
}
