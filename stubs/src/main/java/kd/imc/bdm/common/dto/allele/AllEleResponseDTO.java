package kd.imc.bdm.common.dto.allele;

import kd.imc.bdm.common.message.constant.ErrorType;

/** Replacement of the base-data module (kd.imc.bdm): answer of a fully-electronic tax platform request, with typed data. */
public class AllEleResponseDTO<T> {
    private Boolean success;
    private String errcode;
    private String description;
    private T data;

    /** The answered success; when none was set, whether the error code is the success code "0000". */
    public Boolean getSuccess() { return success != null ? success : ErrorType.SUCCESS.getCode().equals(errcode); }
    public void setSuccess(Boolean success) { this.success = success; }
    public String getErrcode() { return errcode; }
    public void setErrcode(String errcode) { this.errcode = errcode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public T getData() { return data; }
    public void setData(T data) { this.data = data; }
}
