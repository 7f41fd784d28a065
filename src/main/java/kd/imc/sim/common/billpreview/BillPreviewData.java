/*
 * Holds the face content of one invoice for preview: seller and buyer parties, signers, totals,
 * references to the blue invoice being reversed, estate details, and lists of goods, estate,
 * freight and traveler lines. It is a plain mutable bean with no validation. Every list stays null
 * until set, and setters keep the caller's list by reference. The one piece of logic,
 * remarkSkFormat, builds the remark for a red invoice from infocode, the blue invoice code and
 * number, and the bill's own remark.
 */
package kd.imc.sim.common.billpreview;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import org.apache.commons.lang3.StringUtils;

/**
 * 开票预览数据：一张待开发票的票面内容
 */
public class BillPreviewData {

    /**
     * Primitive, so it reads 0 until set, and a real 0 cannot be told apart from an unset
     * sequence.
     */
    private int billSeq;

    /**
     * Boxed, so unlike billSeq it can be null when no organization was set.
     */
    private Long orgId;

    private String batchbelong;

    private String invoicetype;

    private String specialtype;

    /**
     * Primitive int that defaults to 0; its values are not checked here.
     */
    private int billproperties;

    private String buyername;

    private String buyertaxno;

    private String buyeraddr;

    private String buyerbank;

    private String buyerphone;

    private String buyeremail;

    private String salername;

    private String salertaxno;

    private String saleraddr;

    private String salerbank;

    private String payee;

    private String reviewer;

    private String drawer;

    private String remark;

    /**
     * Null until set, and kept as given with no rounding or scale applied by this bean.
     */
    private BigDecimal totalamount;

    /**
     * Stored apart from totalamount as a plain string, so nothing here keeps the two in step;
     * whoever fills one has to fill the other.
     */
    private String totalamountbig;

    /**
     * Together with blueinvoiceno, used by remarkSkFormat only when infocode is blank.
     */
    private String blueinvoicecode;

    private String blueinvoiceno;

    /**
     * When not blank, remarkSkFormat builds the remark head from it alone and ignores the blue
     * invoice code and number.
     */
    private String infocode;

    /**
     * Bill-level estate fields, held apart from the per-line estatesales list; nothing here keeps
     * the two consistent.
     */
    private String estateid;

    private String areaunit;

    private String buildingname;

    private String simpleaddress;

    private String detailaddress;

    /**
     * Typed by the nested class named items, which shares its name with this field.
     */
    private List<items> items;

    private List<estatesale> estatesales;

    /**
     * Freight lines use the shared BillFreightItemVo type rather than a nested class, and may be
     * null or empty independently of the other lists.
     */
    private List<BillFreightItemVo> freights;

    /**
     * Traveler lines are independent of freights and goods lines; any mix of them may be set.
     */
    private List<BillTravlerInfoVo> travelers;

    public int getBillSeq() {
        return billSeq;
    }

    public void setBillSeq(int billSeq) {
        this.billSeq = billSeq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBatchbelong() {
        return batchbelong;
    }

    public void setBatchbelong(String batchbelong) {
        this.batchbelong = batchbelong;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public int getBillproperties() {
        return billproperties;
    }

    public void setBillproperties(int billproperties) {
        this.billproperties = billproperties;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getBuyeraddr() {
        return buyeraddr;
    }

    public void setBuyeraddr(String buyeraddr) {
        this.buyeraddr = buyeraddr;
    }

    public String getBuyerbank() {
        return buyerbank;
    }

    public void setBuyerbank(String buyerbank) {
        this.buyerbank = buyerbank;
    }

    public String getBuyerphone() {
        return buyerphone;
    }

    public void setBuyerphone(String buyerphone) {
        this.buyerphone = buyerphone;
    }

    public String getBuyeremail() {
        return buyeremail;
    }

    public void setBuyeremail(String buyeremail) {
        this.buyeremail = buyeremail;
    }

    public String getSalername() {
        return salername;
    }

    public void setSalername(String salername) {
        this.salername = salername;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public String getSaleraddr() {
        return saleraddr;
    }

    public void setSaleraddr(String saleraddr) {
        this.saleraddr = saleraddr;
    }

    public String getSalerbank() {
        return salerbank;
    }

    public void setSalerbank(String salerbank) {
        this.salerbank = salerbank;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public String getTotalamountbig() {
        return totalamountbig;
    }

    public void setTotalamountbig(String totalamountbig) {
        this.totalamountbig = totalamountbig;
    }

    public String getBlueinvoicecode() {
        return blueinvoicecode;
    }

    public void setBlueinvoicecode(String blueinvoicecode) {
        this.blueinvoicecode = blueinvoicecode;
    }

    public String getBlueinvoiceno() {
        return blueinvoiceno;
    }

    public void setBlueinvoiceno(String blueinvoiceno) {
        this.blueinvoiceno = blueinvoiceno;
    }

    public String getInfocode() {
        return infocode;
    }

    public void setInfocode(String infocode) {
        this.infocode = infocode;
    }

    public String getEstateid() {
        return estateid;
    }

    public void setEstateid(String estateid) {
        this.estateid = estateid;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    /**
     * Returns the stored list itself, so adding to it or clearing it changes this bean.
     */
    public List<items> getItems() {
        return items;
    }

    /**
     * Keeps the given list by reference, so later changes the caller makes show through getItems.
     */
    public void setItems(List<items> items) {
        this.items = items;
    }

    public List<estatesale> getEstatesales() {
        return estatesales;
    }

    public void setEstatesales(List<estatesale> estatesales) {
        this.estatesales = estatesales;
    }

    public List<BillFreightItemVo> getFreights() {
        return freights;
    }

    public void setFreights(List<BillFreightItemVo> freights) {
        this.freights = freights;
    }

    public List<BillTravlerInfoVo> getTravelers() {
        return travelers;
    }

    public void setTravelers(List<BillTravlerInfoVo> travelers) {
        this.travelers = travelers;
    }


    /**
     * Remark of a red tax-control invoice: the red info table number for a red special invoice,
     * otherwise the code and number of the blue invoice, followed by the bill's own remark.
     */
    public static String remarkSkFormat(BillPreviewData data) {
        // Trace: infocode "123" gives the head "开具红字增值税专用发票信息表编号123". With infocode blank, code
        // "A1" and number null, defaultString turns the null into "", giving "对应正数发票代码:A1号码:". The
        // argument data must not be null.
        String head = StringUtils.isNotBlank(data.getInfocode())
                ? "开具红字增值税专用发票信息表编号" + data.getInfocode()
                : "对应正数发票代码:" + StringUtils.defaultString(data.getBlueinvoicecode()) + "号码:"
                + StringUtils.defaultString(data.getBlueinvoiceno());
        // A blank remark leaves the head alone; otherwise one space joins them, so the remark "退货"
        // yields the head followed by " 退货".
        return StringUtils.isBlank(data.getRemark()) ? head : head + " " + data.getRemark();
    }

    /**
     * 商品明细，seq 从 0 开始
     */
    public static class items {

        /**
         * Kept as a String, so any numeric use needs parsing, and ordering it as text would put
         * "10" before "2".
         */
        private String seq;

        private String goodsname;

        private String specification;

        private String unit;

        /**
         * num, unitprice, amount and tax are stored independently; this class neither derives
         * amount from num times unitprice nor checks it.
         */
        private BigDecimal num;

        private BigDecimal unitprice;

        private BigDecimal amount;

        /**
         * Held as text while tax is a BigDecimal, so any computation with the rate needs parsing
         * first.
         */
        private String taxrate;

        private BigDecimal tax;

        public String getSeq() {
            return seq;
        }

        public void setSeq(String seq) {
            this.seq = seq;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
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

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public String getTaxrate() {
            return taxrate;
        }

        public void setTaxrate(String taxrate) {
            this.taxrate = taxrate;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }
    }

    /**
     * 不动产销售/租赁明细
     */
    public static class estatesale {

        /**
         * Spelled estateId here, unlike estateid on the outer bill, and the getters and setters
         * follow each spelling.
         */
        private String estateId;

        /**
         * Per-line area unit, separate from the bill-level areaunit field.
         */
        private String areaunit;

        public String getEstateId() {
            return estateId;
        }

        public void setEstateId(String estateId) {
            this.estateId = estateId;
        }

        public String getAreaunit() {
            return areaunit;
        }

        public void setAreaunit(String areaunit) {
            this.areaunit = areaunit;
        }
    }
}
