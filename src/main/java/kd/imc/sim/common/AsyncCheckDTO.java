/*
 * Holds whether one row passed a check; the no-argument constructor leaves success false.
 */
package kd.imc.sim.common;

/**
 * 单行数据校验结果
 */
public class AsyncCheckDTO {

    private boolean success;

    public AsyncCheckDTO() {
    }

    public AsyncCheckDTO(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
