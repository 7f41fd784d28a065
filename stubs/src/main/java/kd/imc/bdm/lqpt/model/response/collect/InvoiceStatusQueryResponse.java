package kd.imc.bdm.lqpt.model.response.collect;

/** Replacement of the base-data module (kd.imc.bdm): tax platform answer: status of an issued invoice. */
public class InvoiceStatusQueryResponse {
    private String fphm;
    private String fpzt;
    private java.util.Date kprq;

    public String getFphm() { return fphm; }
    public void setFphm(String fphm) { this.fphm = fphm; }
    public String getFpzt() { return fpzt; }
    public void setFpzt(String fpzt) { this.fpzt = fpzt; }
    public java.util.Date getKprq() { return kprq; }
    public void setKprq(java.util.Date kprq) { this.kprq = kprq; }
}
