/*
 * Holds one red confirmation bill as returned by the tax service. The header covers its government
 * UUID, number, status and entry date, the entering identity, seller and buyer, and the original
 * invoice it refers to. It also holds the red reason, the special type, the amount and the tax.
 * The detail lines reuse AllEleIssueRequestDTO.Item, so a downloaded bill's lines have exactly the
 * shape used when entering one. All values are stored as given with no checks or conversions.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 税局返回的红字确认单（表头及明细）
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /**
     * AllEleRedConfirmItemDownLoadRequestDTO and AllEleRedConfirmRevokeRequestDTO have a field of
     * the same name and type, so this value can be passed straight into them.
     */
    private String govRedConfirmBillUuid;

    private String redConfirmBillNo;

    /**
     * Free text here; the upload, refuse and revoke result classes each carry a status under the
     * same name, also as a String.
     */
    private String redConfirmBillStatus;

    private String redConfirmEnterDate;

    private String enterIdentity;

    private String salerTaxNo;

    private String salerName;

    private String buyerTaxNo;

    private String buyerName;

    private String originalInvoiceNo;

    private String originalInvoiceCode;

    private String originalIssueTime;

    private String originalInvoiceType;

    private String redReason;

    private String specialType;

    /**
     * Unlike AllEleIssueRequestDTO there is no totalAmount field, so a gross figure must be
     * computed by the caller, for example 100.00 plus 13.00 giving 113.00.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalTax;

    /**
     * Stored by reference and null until set, so code reading it must handle null as well as an
     * empty list.
     */
    private List<AllEleIssueRequestDTO.Item> items;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public List<AllEleIssueRequestDTO.Item> getItems() {
        return items;
    }

    public void setItems(List<AllEleIssueRequestDTO.Item> items) {
        this.items = items;
    }
}
