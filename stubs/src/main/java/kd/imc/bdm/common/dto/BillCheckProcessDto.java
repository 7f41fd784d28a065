package kd.imc.bdm.common.dto;

/** Replacement of the base-data module (kd.imc.bdm): switches of one bill validation run. */
public class BillCheckProcessDto {
    private final boolean checkIssue;
    private final boolean checkSubmit;
    private boolean checkBackAll;

    public boolean isCheckIssue() { return checkIssue; }
    public boolean isCheckSubmit() { return checkSubmit; }
    public boolean isCheckBackAll() { return checkBackAll; }
    public void setCheckBackAll(boolean checkBackAll) { this.checkBackAll = checkBackAll; }

    public BillCheckProcessDto(boolean checkIssue, boolean checkSubmit) {
        this.checkIssue = checkIssue;
        this.checkSubmit = checkSubmit;
    }
}
