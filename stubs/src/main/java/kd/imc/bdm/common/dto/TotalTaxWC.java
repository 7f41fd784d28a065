package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): running total of tax differences (wc) over imported rows. */
public class TotalTaxWC {
    private java.math.BigDecimal wc;

    public java.math.BigDecimal getWc() { return wc; }
    public void setWc(java.math.BigDecimal wc) { this.wc = wc; }

    public TotalTaxWC(java.math.BigDecimal wc) {
        this.wc = wc;
    }
}
