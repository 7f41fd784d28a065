package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): request of the fully-electronic vehicle information query. */
public class AllEleVehicleRequestDTO {
    private String request_path;
    private String account;
    private String invoiceType;
    private String chassisNo;

    public String getRequest_path() { return request_path; }
    public void setRequest_path(String request_path) { this.request_path = request_path; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getChassisNo() { return chassisNo; }
    public void setChassisNo(String chassisNo) { this.chassisNo = chassisNo; }
}
