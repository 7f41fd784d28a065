package kd.imc.bdm.common.message.constant;

/** Replacement of the base-data module (kd.imc.bdm): result codes of issue/message services. */
public enum ErrorType {
    SUCCESS("0000", "成功"),
    SUBMITED("0010", "已提交，等待开票结果"),
    EMPTY_PARAM("1001", "参数不能为空"),
    FAIL("9999", "失败");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() { return code; }
    public String getName() { return name; }
}
