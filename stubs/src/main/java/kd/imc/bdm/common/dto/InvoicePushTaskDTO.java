package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): one task of a mail push run (query file urls, download, send). */
public class InvoicePushTaskDTO {
    private String taskType;
    private String taskParam;
    private Object invoicePk;
    private String orderNo;
    private String email;
    private String phone;
    private boolean send;
    private java.util.Map<String, java.util.List<Object>> orderNoInovicePkListMap;

    public String getTaskType() { return taskType; }
    public void setTaskType(String taskType) { this.taskType = taskType; }
    public String getTaskParam() { return taskParam; }
    public void setTaskParam(String taskParam) { this.taskParam = taskParam; }
    public Object getInvoicePk() { return invoicePk; }
    /** Primary keys are longs; one read back from JSON as a small number is widened. */
    public void setInvoicePk(Object invoicePk) { this.invoicePk = invoicePk instanceof Integer ? Long.valueOf((Integer) invoicePk) : invoicePk; }
    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public boolean isSend() { return send; }
    public void setSend(boolean send) { this.send = send; }
    public java.util.Map<String, java.util.List<Object>> getOrderNoInovicePkListMap() { return orderNoInovicePkListMap; }
    public void setOrderNoInovicePkListMap(java.util.Map<String, java.util.List<Object>> orderNoInovicePkListMap) { this.orderNoInovicePkListMap = orderNoInovicePkListMap; }

    public InvoicePushTaskDTO() {
    }

    public InvoicePushTaskDTO(String taskType, String taskParam, Object invoicePk, String orderNo) {
        this.taskType = taskType;
        this.taskParam = taskParam;
        this.invoicePk = invoicePk;
        this.orderNo = orderNo;
    }
}
