/*
 * Carries the result of uploading a red confirmation bill: the bill's government-side UUID, its
 * number, its status and its entry date. Every field is a plain String with no validation, so the
 * status and date keep whatever text was mapped in.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 红字确认单录入（上传）结果
 */
public class AllEleRedConfirmBillUploadResponseDTO {

    private String govRedConfirmBillUuid;

    private String redConfirmBillNo;

    private String redConfirmBillStatus;

    /**
     * Kept as text rather than a date type, so no parsing happens here and any format passes
     * through unchanged.
     */
    private String redConfirmEnterDate;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }
}
