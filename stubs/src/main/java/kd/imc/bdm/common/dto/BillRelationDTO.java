package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): link between a source bill (row) and the bill or invoice (row) made from it. */
public class BillRelationDTO {
    private Long sBillId;
    private String sBillNo;
    private Long sDetailId;
    private Long tBillId;
    private String tBillNo;
    private Long tDetailId;
    private java.math.BigDecimal amount;
    private java.math.BigDecimal tax;
    private java.math.BigDecimal num;
    private java.math.BigDecimal price;
    private String tTable;
    private String pushType;

    public Long getsBillId() { return sBillId; }
    public void setsBillId(Long sBillId) { this.sBillId = sBillId; }
    public String getsBillNo() { return sBillNo; }
    public void setsBillNo(String sBillNo) { this.sBillNo = sBillNo; }
    public Long getsDetailId() { return sDetailId; }
    public void setsDetailId(Long sDetailId) { this.sDetailId = sDetailId; }
    public Long gettBillId() { return tBillId; }
    public void settBillId(Long tBillId) { this.tBillId = tBillId; }
    public String gettBillNo() { return tBillNo; }
    public void settBillNo(String tBillNo) { this.tBillNo = tBillNo; }
    public Long gettDetailId() { return tDetailId; }
    public void settDetailId(Long tDetailId) { this.tDetailId = tDetailId; }
    public java.math.BigDecimal getAmount() { return amount; }
    public void setAmount(java.math.BigDecimal amount) { this.amount = amount; }
    public java.math.BigDecimal getTax() { return tax; }
    public void setTax(java.math.BigDecimal tax) { this.tax = tax; }
    public java.math.BigDecimal getNum() { return num; }
    public void setNum(java.math.BigDecimal num) { this.num = num; }
    public java.math.BigDecimal getPrice() { return price; }
    public void setPrice(java.math.BigDecimal price) { this.price = price; }
    public String gettTable() { return tTable; }
    public void settTable(String tTable) { this.tTable = tTable; }
    public String getPushType() { return pushType; }
    public void setPushType(String pushType) { this.pushType = pushType; }

    public BillRelationDTO() {
    }

    public BillRelationDTO(Long sBillId, String sBillNo, Long sDetailId, Long tBillId, String tBillNo, Long tDetailId,
                           java.math.BigDecimal amount, java.math.BigDecimal tax, java.math.BigDecimal num,
                           java.math.BigDecimal price, String tTable, String pushType) {
        this.sBillId = sBillId;
        this.sBillNo = sBillNo;
        this.sDetailId = sDetailId;
        this.tBillId = tBillId;
        this.tBillNo = tBillNo;
        this.tDetailId = tDetailId;
        this.amount = amount;
        this.tax = tax;
        this.num = num;
        this.price = price;
        this.tTable = tTable;
        this.pushType = pushType;
    }
}
