/*
 * Holds MatchStatusEnum, which pairs each match status code with its description, and a lookup
 * from code to description.
 */
package kd.imc.sim.common.constant.table;

/**
 * 红字单据匹配单常量
 */
public class MatchBillConstant {

    private MatchBillConstant() {
    }

    /**
     * 匹配状态（matchstatus / itemmatchstatus）
     */
    public enum MatchStatusEnum {

        /**
         * Codes are not sequential: the unprocessed state is "-1" and partial success jumps to
         * "5".
         */
        UN_PROCESS("-1", "未处理"),
        MATCH_SUCCESS("0", "匹配成功"),
        MATCH_FAIL("1", "匹配失败"),
        MATCH_PART_SUCCESS("5", "部分匹配成功");

        private final String code;

        private final String desc;

        MatchStatusEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        /**
         * An unknown code gives "".
         */
        public static String getDescByCode(String code) {
            for (MatchStatusEnum value : values()) {
                // Compares from the constant side, so null gives "" rather than throwing; for
                // example "5" gives "部分匹配成功".
                if (value.code.equals(code)) {
                    return value.desc;
                }
            }
            return "";
        }
    }
}
