/*
 * Holds the description text of the two special VAT management policies, with no separate code.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 增值税特殊管理（优惠政策内容）：10 按5%简易征收减按1.5%计征，20 按3%简易征收减按1.5%计征
 */
public enum ZzstsglEnum {

    TEN("按5%简易征收减按1.5%计征"),
    TWENTY("按3%简易征收减按1.5%计征");

    private final String description;

    ZzstsglEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
