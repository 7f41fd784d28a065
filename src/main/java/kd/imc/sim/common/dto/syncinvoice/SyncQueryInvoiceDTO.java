/*
 * Bundles the filters of one invoice sync query: organization, tax number, account, equipment and
 * terminal identity, invoice type, code and number, and a date range. Every field is a wrapper or
 * a string with no default, so an unset filter reads as null. Nothing here checks that the filters
 * agree with each other.
 */
package kd.imc.sim.common.dto.syncinvoice;

/**
 * 发票同步查询条件
 */
public class SyncQueryInvoiceDTO {

    /**
     * Boxed Long, so a missing organization is null, not 0.
     */
    private Long orgId;

    private String taxNo;

    private String account;

    /**
     * Equipment type and equipment number are set separately, and nothing here ties one to the
     * other.
     */
    private String equipmentType;

    private String equipmentNo;

    private String terminalNo;

    private String invoiceType;

    private String invoiceCode;

    private String invoiceNo;

    /**
     * Kept as a string, so no date parsing or format check happens here, and nothing compares it
     * with endDate.
     */
    private String startDate;

    private String endDate;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getEquipmentNo() {
        return equipmentNo;
    }

    public void setEquipmentNo(String equipmentNo) {
        this.equipmentNo = equipmentNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
