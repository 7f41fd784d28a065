package kd.imc.bdm.common.model;

/** Replacement of the base-data module (kd.imc.bdm): drawer, payee and reviewer of an issue. */
public class DrawerInfo {
    private String drawer;
    private String payee;
    private String reviewer;

    public String getDrawer() { return drawer; }
    public void setDrawer(String drawer) { this.drawer = drawer; }
    public String getPayee() { return payee; }
    public void setPayee(String payee) { this.payee = payee; }
    public String getReviewer() { return reviewer; }
    public void setReviewer(String reviewer) { this.reviewer = reviewer; }
}
