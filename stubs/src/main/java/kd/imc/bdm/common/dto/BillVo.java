package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): invoice request bill as a bean. */
public class BillVo {
    private String billno;
    private java.math.BigDecimal totalamount;
    private java.util.List<java.util.Map<String, Object>> items;

    public String getBillno() { return billno; }
    public void setBillno(String billno) { this.billno = billno; }
    public java.math.BigDecimal getTotalamount() { return totalamount; }
    public void setTotalamount(java.math.BigDecimal totalamount) { this.totalamount = totalamount; }
    public java.util.List<java.util.Map<String, Object>> getItems() { return items; }
    public void setItems(java.util.List<java.util.Map<String, Object>> items) { this.items = items; }
}
