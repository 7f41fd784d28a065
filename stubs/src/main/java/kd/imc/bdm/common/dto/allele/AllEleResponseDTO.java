package kd.imc.bdm.common.dto.allele;

/** Replacement of the base-data module (kd.imc.bdm): answer of a fully-electronic tax platform request, with typed data. */
public class AllEleResponseDTO<T> {
    private Boolean success;
    private String errcode;
    private String description;
    private T data;

    public Boolean getSuccess() { return success; }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getErrcode() { return errcode; }
    public void setErrcode(String errcode) { this.errcode = errcode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
