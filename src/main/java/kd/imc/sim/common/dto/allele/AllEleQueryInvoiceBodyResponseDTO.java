/*
 * Holds one invoice as the tax bureau returns it for reconciliation: number, numeric type, date
 * text, buyer and seller names with tax numbers, and three amounts. It is a plain bean with no
 * logic, and its object fields stay null until set.
 */
package kd.imc.sim.common.dto.allele;

import java.math.BigDecimal;

/**
 * 税局返回的数电发票（对账）
 */
public class AllEleQueryInvoiceBodyResponseDTO {

    private String invoiceNo;

    /**
     * An int, so a missing value reads as 0, which a reader cannot tell apart from a real type
     * code 0.
     */
    private int invoiceType;

    /**
     * Kept as text, so turning it into a Date, for example for AllEleAccountCheckDto.issueTime, is
     * left to the reader.
     */
    private String invoiceDate;

    private String buyerName;

    /**
     * Tax numbers are carried here, though AllEleAccountCheckDto keeps only the party names.
     */
    private String buyerTaxNo;

    private String salerName;

    private String salerTaxNo;

    private BigDecimal totalAmount;

    /**
     * Named totalTaxAmount here but totalTax in AllEleAccountCheckDto, so copying between the two
     * needs the names mapped by hand.
     */
    private BigDecimal totalTaxAmount;

    /**
     * totalAmount, totalTaxAmount and invoiceAmount are stored as given, and nothing here checks
     * that they add up.
     */
    private BigDecimal invoiceAmount;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }
}
