/*
 * Carries only the red confirmation bill status returned after a revoke, as a String that stays
 * null until the response is mapped in.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单撤销结果
 */
public class AllEleRedConfirmRevokeResponseDTO {

    private String redConfirmBillStatus;

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }
}
