/*
 * Carries one invoice's reconciliation row: organization, type, number, parties, issue time,
 * amounts, check status, failure reason and PDF address. It is a plain mutable bean with no logic,
 * and every field stays null until set.
 */
package kd.imc.sim.common.dto;

import java.math.BigDecimal;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数电发票对账明细：平台与税局的一张发票的对账结果
 */
public class AllEleAccountCheckDto {

    /**
     * Holds the organization object by reference, so changes made to it elsewhere show through
     * here.
     */
    private DynamicObject org;

    /**
     * Text here, while the bureau reply AllEleQueryInvoiceBodyResponseDTO carries invoiceType as
     * an int, so filling this field from it needs a conversion.
     */
    private String invoiceType;

    private String invoiceNo;

    private String buyerName;

    private String salerName;

    /**
     * A Date, whereas the reply carries invoiceDate as text. The Date is kept by reference, so
     * mutating it after setIssueTime changes this row.
     */
    private Date issueTime;

    /**
     * totalAmount, totalTax and invoiceAmount are stored apart, and nothing here checks that they
     * add up.
     */
    private BigDecimal totalAmount;

    private BigDecimal totalTax;

    private BigDecimal invoiceAmount;

    /**
     * Free text set by whoever runs the check and not validated here; failReason is likewise
     * stored as given.
     */
    private String checkStatus;

    private String failReason;

    private String pdfUrl;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
