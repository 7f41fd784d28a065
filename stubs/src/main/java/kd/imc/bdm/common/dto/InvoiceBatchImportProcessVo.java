package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): state of one batch-issue import run. */
public class InvoiceBatchImportProcessVo {
    private String templateName;
    private String issueType;
    private Long taxOrg;
    private java.util.HashSet<String> errorBillNoMap = new java.util.HashSet<>();
    private java.util.HashMap<String, kd.bos.dataentity.entity.DynamicObject> operatorMap = new java.util.HashMap<>();
    private final java.util.Map<String, Long> baseInvoiceTypeMap = new java.util.HashMap<>();

    public String getTemplateName() { return templateName; }
    public void setTemplateName(String templateName) { this.templateName = templateName; }
    public String getIssueType() { return issueType; }
    public void setIssueType(String issueType) { this.issueType = issueType; }
    public Long getTaxOrg() { return taxOrg; }
    public void setTaxOrg(Long taxOrg) { this.taxOrg = taxOrg; }
    public java.util.HashSet<String> getErrorBillNoMap() { return errorBillNoMap; }
    public void setErrorBillNoMap(java.util.HashSet<String> errorBillNoMap) { this.errorBillNoMap = errorBillNoMap; }
    public java.util.HashMap<String, kd.bos.dataentity.entity.DynamicObject> getOperatorMap() { return operatorMap; }
    public void setOperatorMap(java.util.HashMap<String, kd.bos.dataentity.entity.DynamicObject> operatorMap) { this.operatorMap = operatorMap; }
    public java.util.Map<String, Long> getBaseInvoiceTypeMap() { return baseInvoiceTypeMap; }

    /** Base invoice type id cached for an invoice type code, or null. */
    public Long getBaseInvoiceTypePk(String invoiceType) {
        return baseInvoiceTypeMap.get(invoiceType);
    }
}
