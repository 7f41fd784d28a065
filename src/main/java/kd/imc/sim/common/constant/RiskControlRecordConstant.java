/*
 * Holds ExecuteActionEnum, which ties each controlled action's code and description to the key of
 * the button that starts it. The private constructor keeps the holder class from being
 * instantiated.
 */
package kd.imc.sim.common.constant;

/**
 * 防重复操作风控记录常量
 */
public class RiskControlRecordConstant {

    private RiskControlRecordConstant() {
    }

    /**
     * 受控的执行动作，与触发它的按钮对应
     */
    public enum ExecuteActionEnum {

        EXECUTE_ACTION_ISSUE("1", "开票", "btn_issue"),
        EXECUTE_ACTION_REVERSAL("2", "红冲", "btn_red"),
        EXECUTE_ACTION_UPLOAD("3", "录入", "btn_submit"),
        EXECUTE_ACTION_CONFIRM("4", "确认", "btn_confirm");

        private final String code;

        private final String desc;

        /**
         * Has no getter and is read only by getExecuteActionEnumByButtonKey.
         */
        private final String buttonKey;

        ExecuteActionEnum(String code, String desc, String buttonKey) {
            this.code = code;
            this.desc = desc;
            this.buttonKey = buttonKey;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * An unknown button key gives null.
         */
        public static ExecuteActionEnum getExecuteActionEnumByButtonKey(String buttonKey) {
            for (ExecuteActionEnum value : values()) {
                // Compares from the constant side, so a null key gives null without throwing; for
                // example "btn_red" gives EXECUTE_ACTION_REVERSAL, whose code is "2".
                if (value.buttonKey.equals(buttonKey)) {
                    return value;
                }
            }
            return null;
        }
    }
}
