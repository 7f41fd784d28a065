/*
 * Carries only the red confirmation bill status returned after confirming or refusing a bill, as a
 * String that stays null until set.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单确认/拒绝结果
 */
public class AllEleRedConfirmRefuseResponseDTO {

    private String redConfirmBillStatus;

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }
}
