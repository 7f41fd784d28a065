package kd.imc.bdm.common.dto.split;

/** Replacement of the base-data module (kd.imc.bdm): request of a bill split (count, fixed number, custom amounts, limit). */
public class SplitRequestDTO {
    private Integer num;
    private Boolean fixedNumber;
    private java.util.List<java.math.BigDecimal> amounts;
    private java.math.BigDecimal limitAmount;
    private kd.bos.dataentity.entity.DynamicObject bill;

    public Integer getNum() { return num; }
    public void setNum(Integer num) { this.num = num; }
    public Boolean getFixedNumber() { return fixedNumber; }
    public void setFixedNumber(Boolean fixedNumber) { this.fixedNumber = fixedNumber; }
    public java.util.List<java.math.BigDecimal> getAmounts() { return amounts; }
    public void setAmounts(java.util.List<java.math.BigDecimal> amounts) { this.amounts = amounts; }
    public java.math.BigDecimal getLimitAmount() { return limitAmount; }
    public void setLimitAmount(java.math.BigDecimal limitAmount) { this.limitAmount = limitAmount; }
    public kd.bos.dataentity.entity.DynamicObject getBill() { return bill; }
    public void setBill(kd.bos.dataentity.entity.DynamicObject bill) { this.bill = bill; }
}
