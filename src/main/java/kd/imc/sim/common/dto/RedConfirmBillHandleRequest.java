/*
 * Bundles an operation key, the primary keys it applies to, a batch status and an account into one
 * request. Building it with the no-argument constructor plus setters gives the same state as the
 * four-argument constructor.
 */
package kd.imc.sim.common.dto;

/**
 * 红字确认单异步操作请求（经消息队列处理）
 */
public class RedConfirmBillHandleRequest {

    private String opKey;

    /**
     * The array is stored as passed, not copied, so changing it afterward changes this request; it
     * may also be null.
     */
    private Object[] pks;

    private String batchStatus;

    private String account;

    public RedConfirmBillHandleRequest() {
    }

    public RedConfirmBillHandleRequest(String opKey, Object[] pks, String batchStatus, String account) {
        this.opKey = opKey;
        this.pks = pks;
        this.batchStatus = batchStatus;
        this.account = account;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public Object[] getPks() {
        return pks;
    }

    public void setPks(Object[] pks) {
        this.pks = pks;
    }

    public String getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(String batchStatus) {
        this.batchStatus = batchStatus;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
