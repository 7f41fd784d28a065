/*
 * Describes one negative detail line: its id, goods name, codes, specification and unit, quantity,
 * prices, amount, tax and rate, extension JSON, a match status and the blue invoice lines it was
 * matched to. The id field also accepts the JSON key id through fastjson's alternate name, so a
 * serialized bill item can be parsed straight into this class. No value here is derived from
 * another.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 负数明细
 */
public class MinusBillItemDTO {

    /** 由单据明细转换时取其 id */
    @JSONField(alternateNames = "id")
    private Long matchOrMergeItemId;

    private String goodsname;

    private String goodscode;

    /**
     * A second code kept next to goodscode; the two are set independently and nothing keeps them
     * in step.
     */
    private String spbm;

    private String specification;

    private String unit;

    private BigDecimal num;

    /**
     * unitprice and taxUnitPrice are separate fields and neither is computed from the other, so at
     * a 13% rate, 50 and 56.50 agree only if the caller sets both.
     */
    private BigDecimal unitprice;

    private BigDecimal taxUnitPrice;

    private BigDecimal amount;

    private BigDecimal tax;

    private BigDecimal taxRate;

    private String itemExtJson;

    /**
     * A status code held as a string and set separately from invoiceList, so an item can carry a
     * status while its list is null or empty.
     */
    private String matchStatus;

    /**
     * One negative line can point at several blue invoice lines, each with its own amount and tax;
     * the list is stored by reference and is null until set.
     */
    private List<MatchInvoiceDTO> invoiceList;

    public Long getMatchOrMergeItemId() {
        return matchOrMergeItemId;
    }

    public void setMatchOrMergeItemId(Long matchOrMergeItemId) {
        this.matchOrMergeItemId = matchOrMergeItemId;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getGoodscode() {
        return goodscode;
    }

    public void setGoodscode(String goodscode) {
        this.goodscode = goodscode;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitprice() {
        return unitprice;
    }

    public void setUnitprice(BigDecimal unitprice) {
        this.unitprice = unitprice;
    }

    public BigDecimal getTaxUnitPrice() {
        return taxUnitPrice;
    }

    public void setTaxUnitPrice(BigDecimal taxUnitPrice) {
        this.taxUnitPrice = taxUnitPrice;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getItemExtJson() {
        return itemExtJson;
    }

    public void setItemExtJson(String itemExtJson) {
        this.itemExtJson = itemExtJson;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public List<MatchInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<MatchInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }
}
