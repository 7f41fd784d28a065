package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): callback log record (invsm_callback_log) as a bean. */
public class CallbackLogVo {
    private Long id;
    private String businessType;
    private String invoiceCode;
    private String invoiceNo;
    private Integer retryTimes;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getBusinessType() { return businessType; }
    public void setBusinessType(String businessType) { this.businessType = businessType; }
    public String getInvoiceCode() { return invoiceCode; }
    public void setInvoiceCode(String invoiceCode) { this.invoiceCode = invoiceCode; }
    public String getInvoiceNo() { return invoiceNo; }
    public void setInvoiceNo(String invoiceNo) { this.invoiceNo = invoiceNo; }
    public Integer getRetryTimes() { return retryTimes; }
    public void setRetryTimes(Integer retryTimes) { this.retryTimes = retryTimes; }
}
