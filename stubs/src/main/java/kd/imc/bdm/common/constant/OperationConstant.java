package kd.imc.bdm.common.constant;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/** Replacement of the base-data module (kd.imc.bdm): operation helpers (error text of an operation result). */
public class OperationConstant {
    public static String getErrorMsg(OperationResult result) {
        return getErrorMsg(result, "");
    }

    /** The result's error/validation messages, one per line after the prefix; the result message when it has none. */
    public static String getErrorMsg(OperationResult result, String prefix) {
        if (result == null) {
            return prefix;
        }
        String msgs = result.getAllErrorOrValidateInfo() == null ? "" : result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator()));
        if (msgs.isEmpty() && result.getMessage() != null) {
            msgs = result.getMessage();
        }
        return prefix + msgs;
    }
}
