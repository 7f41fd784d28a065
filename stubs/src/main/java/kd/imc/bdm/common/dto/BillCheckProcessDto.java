package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): switches of one bill validation run. */
public class BillCheckProcessDto {
    private boolean checkIssue;
    private boolean checkSubmit;
    private boolean checkBackAll;

    public boolean isCheckIssue() { return checkIssue; }
    public void setCheckIssue(boolean checkIssue) { this.checkIssue = checkIssue; }
    public boolean isCheckSubmit() { return checkSubmit; }
    public void setCheckSubmit(boolean checkSubmit) { this.checkSubmit = checkSubmit; }
    public boolean isCheckBackAll() { return checkBackAll; }
    public void setCheckBackAll(boolean checkBackAll) { this.checkBackAll = checkBackAll; }

    public BillCheckProcessDto(boolean checkIssue, boolean checkSubmit) {
        this.checkIssue = checkIssue;
        this.checkSubmit = checkSubmit;
    }
}
