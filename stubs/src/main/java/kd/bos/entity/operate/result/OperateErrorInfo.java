/*
 * Holds one entity's operation error; toString prefixes a non-empty title to the message.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in of the host platform (kd.bos): an error of an operation on one data entity. */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
