package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): answer of a fully-electronic tax platform list request. */
public class AllEleResponseListDTO<T> {
    private Boolean success;
    private String errcode;
    private String description;
    private int totalElement;
    private java.util.List<T> data;

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getErrcode() { return errcode; }
    public void setErrcode(String errcode) { this.errcode = errcode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getTotalElement() { return totalElement; }
    public void setTotalElement(int totalElement) { this.totalElement = totalElement; }
    public java.util.List<T> getData() { return data; }
    public void setData(java.util.List<T> data) { this.data = data; }
}
