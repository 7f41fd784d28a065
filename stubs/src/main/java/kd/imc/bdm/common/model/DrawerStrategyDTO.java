package kd.imc.bdm.common.model;

/** Replacement of the base-data module (kd.imc.bdm): strategy (who fills) of drawer, payee and reviewer. */
public class DrawerStrategyDTO {
    private String drawerStrategy;
    private String drawerName;
    private String payeeStrategy;
    private String payeeName;
    private String reviewerStrategy;
    private String reviewerName;

    public String getDrawerStrategy() { return drawerStrategy; }
    public void setDrawerStrategy(String drawerStrategy) { this.drawerStrategy = drawerStrategy; }
    public String getDrawerName() { return drawerName; }
    public void setDrawerName(String drawerName) { this.drawerName = drawerName; }
    public String getPayeeStrategy() { return payeeStrategy; }
    public void setPayeeStrategy(String payeeStrategy) { this.payeeStrategy = payeeStrategy; }
    public String getPayeeName() { return payeeName; }
    public void setPayeeName(String payeeName) { this.payeeName = payeeName; }
    public String getReviewerStrategy() { return reviewerStrategy; }
    public void setReviewerStrategy(String reviewerStrategy) { this.reviewerStrategy = reviewerStrategy; }
    public String getReviewerName() { return reviewerName; }
    public void setReviewerName(String reviewerName) { this.reviewerName = reviewerName; }
}
