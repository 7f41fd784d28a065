package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：0 蓝票，1 红票
 */
public enum IssueTypeEnum {

    blue(0, "蓝票"),
    red(1, "红票");

    private final int value;

    private final String desc;

    IssueTypeEnum(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
