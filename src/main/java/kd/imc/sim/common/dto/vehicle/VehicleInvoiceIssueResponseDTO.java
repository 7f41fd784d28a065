/*
 * Holds the outcome of one issue call: an error code with its description, and the invoice code,
 * number and issue time. All five are plain strings with no defaults, so unset fields read as
 * null. The issue time is stored as text and is not parsed here.
 */
package kd.imc.sim.common.dto.vehicle;

/**
 * 机动车发票开具结果
 */
public class VehicleInvoiceIssueResponseDTO {

    private String errorCode;

    private String description;

    private String invoicecode;

    private String invoiceno;

    private String issuetime;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public String getIssuetime() {
        return issuetime;
    }

    public void setIssuetime(String issuetime) {
        this.issuetime = issuetime;
    }
}
