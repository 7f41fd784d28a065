package kd.imc.bdm.common.message.model;

/** Replacement of the base-data module (kd.imc.bdm): reply of an issue/message service (code, message, JSON data). */
public class MsgResponse {
    private String errorCode;
    private String errorMsg;
    private String respData;

    public MsgResponse() {
    }

    public MsgResponse(String errorCode, String errorMsg, String respData) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.respData = respData;
    }

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public String getRespData() { return respData; }
    public void setRespData(String respData) { this.respData = respData; }
}
