/*
 * Records one blue invoice line that a negative line was matched to: the invoice id, code and
 * number, the line id, and that line's amount and tax.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

/**
 * 负数明细匹配到的蓝票明细
 */
public class MatchInvoiceDTO {

    /**
     * Ids are boxed Longs, so an unset id is null rather than 0.
     */
    private Long invoiceid;

    private String invoicecode;

    private String invoiceno;

    private Long itemid;

    /**
     * Amount and tax are BigDecimals that stay null until set, so summing several matches needs a
     * null guard.
     */
    private BigDecimal itemAmount;

    private BigDecimal itemTax;

    public Long getInvoiceid() {
        return invoiceid;
    }

    public void setInvoiceid(Long invoiceid) {
        this.invoiceid = invoiceid;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public String getInvoiceno() {
        return invoiceno;
    }

    public void setInvoiceno(String invoiceno) {
        this.invoiceno = invoiceno;
    }

    public Long getItemid() {
        return itemid;
    }

    public void setItemid(Long itemid) {
        this.itemid = itemid;
    }

    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(BigDecimal itemAmount) {
        this.itemAmount = itemAmount;
    }

    public BigDecimal getItemTax() {
        return itemTax;
    }

    public void setItemTax(BigDecimal itemTax) {
        this.itemTax = itemTax;
    }
}
