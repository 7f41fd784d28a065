/*
 * Reports the outcome of a customs declaration collection run: an error code and message, and
 * counts of new, updated and failed declarations.
 */
package kd.imc.sim.common.dto.bgd.response;

/**
 * 报关单采集结果
 */
public class BgdCollectResponse {

    private String errorCode;

    private String errorMsg;

    /**
     * The three counts are primitive ints, so any count left unset reads as 0 rather than null,
     * and nothing checks that they add up to a total.
     */
    private int newBgdNums;

    private int updateNums;

    private int failedBgdNums;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getNewBgdNums() {
        return newBgdNums;
    }

    public void setNewBgdNums(int newBgdNums) {
        this.newBgdNums = newBgdNums;
    }

    public int getUpdateNums() {
        return updateNums;
    }

    public void setUpdateNums(int updateNums) {
        this.updateNums = updateNums;
    }

    public int getFailedBgdNums() {
        return failedBgdNums;
    }

    public void setFailedBgdNums(int failedBgdNums) {
        this.failedBgdNums = failedBgdNums;
    }
}
