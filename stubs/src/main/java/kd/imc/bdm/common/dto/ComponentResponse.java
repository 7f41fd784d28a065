package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): answer of the local tax-device component. */
public class ComponentResponse<T> {
    private boolean sucess;
    private String errcode;
    private String description;
    private T response;

    public boolean isSucess() { return sucess; }
    public void setSucess(boolean sucess) { this.sucess = sucess; }
    public String getErrcode() { return errcode; }
    public void setErrcode(String errcode) { this.errcode = errcode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public T getResponse() { return response; }
    public void setResponse(T response) { this.response = response; }
}
