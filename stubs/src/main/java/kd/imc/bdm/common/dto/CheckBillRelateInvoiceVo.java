package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): result of checking the invoices related to merged bills. */
public class CheckBillRelateInvoiceVo {
    private boolean issueFailedExist;
    private boolean containOtherInvoice;

    public boolean isIssueFailedExist() { return issueFailedExist; }
    public void setIssueFailedExist(boolean issueFailedExist) { this.issueFailedExist = issueFailedExist; }
    public boolean isContainOtherInvoice() { return containOtherInvoice; }
    public void setContainOtherInvoice(boolean containOtherInvoice) { this.containOtherInvoice = containOtherInvoice; }
}
