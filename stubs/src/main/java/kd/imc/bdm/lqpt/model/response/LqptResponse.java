package kd.imc.bdm.lqpt.model.response;

/** Replacement of the base-data module (kd.imc.bdm): answer of a tax platform (lqpt) request. */
public class LqptResponse {
    private String errcode;
    private String description;
    private Object data;

    public String getErrcode() { return errcode; }
    public void setErrcode(String errcode) { this.errcode = errcode; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }

    private boolean success;

    public void setSuccess(boolean success) { this.success = success; }

    /** Whether the platform accepted the request. */
    public boolean success() { return success; }
}
