/*
 * Describes one request for issuing a fully digital invoice or entering a red confirmation bill.
 * It holds header fields for seller, buyer and the original invoice, the money totals, and a list
 * of nested Item detail lines. Header and lines are plain mutable beans, and nothing here sums the
 * lines into the totals, so each total holds only what the caller set. The nested Item type is
 * also the detail shape of AllEleRedConfirmDownLoadResponseDTO, so any change to Item alters both
 * the outgoing request and the downloaded red confirmation bill.
 */
package kd.imc.sim.common.dto.allele.issue;

import java.math.BigDecimal;
import java.util.List;

/**
 * 数电开票/红字确认单录入请求
 */
public class AllEleIssueRequestDTO {

    private String request_path;

    private String account;

    private String orderNo;

    private String invoiceType;

    private String specialType;

    /**
     * enterIdentity, redReason, specialType and the seller and buyer fields share their names and
     * types with AllEleRedConfirmDownLoadResponseDTO, so values can be copied between the two
     * directly.
     */
    private String enterIdentity;

    private String redReason;

    private String salerTaxNo;

    private String salerName;

    private String buyerTaxNo;

    private String buyerName;

    private String buyerProperty;

    private String cardType;

    /**
     * The four original-invoice fields also match that response class by name and type; the issue
     * time is kept as text, so no date format is checked here.
     */
    private String originalInvoiceNo;

    private String originalInvoiceCode;

    private String originalIssueTime;

    private String originalInvoiceType;

    /**
     * Money values use BigDecimal so sums and comparisons stay exact decimals; they are null until
     * set, so arithmetic on an unset total throws NullPointerException.
     */
    private BigDecimal invoiceAmount;

    private BigDecimal totalTax;

    /**
     * Set independently of invoiceAmount and totalTax, because no method here adds them: an amount
     * of 100.00 and a tax of 13.00 give a totalAmount of 113.00 only if the caller stores it.
     */
    private BigDecimal totalAmount;

    private String remark;

    private String drawer;

    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list show up
     * in this request; the field is null until set.
     */
    private List<Item> items;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }


    /**
     * 发票/红字确认单明细行
     */
    public static class Item {

        private int seq;

        private String goodsName;

        private String goodsCode;

        private String specification;

        private String unit;

        /**
         * Quantity, unit price, amount, tax rate and tax are separate BigDecimals and none is
         * derived here: a num of 2 at a unitPrice of 50 gives an amount of 100 only if the caller
         * sets it.
         */
        private BigDecimal num;

        private BigDecimal unitPrice;

        private BigDecimal amount;

        /**
         * Stored as given; this class does not fix whether 13% is written as 0.13 or 13.
         */
        private BigDecimal taxRate;

        private BigDecimal tax;

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public void setGoodsName(String goodsName) {
            this.goodsName = goodsName;
        }

        public String getGoodsCode() {
            return goodsCode;
        }

        public void setGoodsCode(String goodsCode) {
            this.goodsCode = goodsCode;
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

        public BigDecimal getUnitPrice() {
            return unitPrice;
        }

        public void setUnitPrice(BigDecimal unitPrice) {
            this.unitPrice = unitPrice;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getTaxRate() {
            return taxRate;
        }

        public void setTaxRate(BigDecimal taxRate) {
            this.taxRate = taxRate;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }
    }
}
