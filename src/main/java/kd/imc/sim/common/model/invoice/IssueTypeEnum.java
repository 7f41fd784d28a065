/*
 * Maps blue and red invoice kinds to the integer values 0 and 1.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：0 蓝票，1 红票
 */
public enum IssueTypeEnum {

    blue(0),
    red(1);

    private final int value;

    IssueTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
