package kd.imc.sim.common.model.invoice;

/**
 * 增值税特殊管理（优惠政策内容）
 */
public enum ZzstsglEnum {

    TEN("10", "按5%简易征收减按1.5%计征"),
    TWENTY("20", "按3%简易征收减按1.5%计征");

    private final String code;

    private final String description;

    ZzstsglEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
