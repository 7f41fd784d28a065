/*
 * Holds one matching-rule record as plain mutable state: an id, a boxed amount flag and two lists
 * of field names, one for header fields and one for item fields. Nothing here validates the
 * values, and the setters store the lists as given.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;

/**
 * 负数单据匹配蓝票的规则配置
 */
public class MinusBillMatchConfig {

    private Long id;

    /**
     * Boxed, so an unset config reads as null rather than false, and callers that unbox it must
     * check for null first.
     */
    private Boolean amountStandard;

    private List<String> headField;

    private List<String> itemField;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getAmountStandard() {
        return amountStandard;
    }

    public void setAmountStandard(Boolean amountStandard) {
        this.amountStandard = amountStandard;
    }

    public List<String> getHeadField() {
        return headField;
    }

    public void setHeadField(List<String> headField) {
        this.headField = headField;
    }

    public List<String> getItemField() {
        return itemField;
    }

    public void setItemField(List<String> itemField) {
        this.itemField = itemField;
    }
}
