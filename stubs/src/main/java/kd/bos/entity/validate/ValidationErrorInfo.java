package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in of the host platform (kd.bos): a validation error on one data entity of the batch (key and row are not kept). */
public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;

    public ValidationErrorInfo(String errorKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        super(pkValue, title, message, level);
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
