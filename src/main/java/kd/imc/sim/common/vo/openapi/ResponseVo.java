/*
 * Holds a factory for failed open-API results.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;

/**
 * 开放接口返回结果的构造
 */
public class ResponseVo {

    private ResponseVo() {
    }

    /**
     * A failed result carrying the error code and its message.
     */
    public static ApiResult fail(String errorCode, String message) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }
}
