/*
 * Identifies one red confirmation bill whose detail lines are to be downloaded. It names the
 * account and seller tax number plus the bill's government UUID and bill number, with the request
 * path. Both identifiers are plain strings, and nothing here requires either one to be set.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单明细下载请求
 */
public class AllEleRedConfirmItemDownLoadRequestDTO {

    private String request_path;

    private String account;

    private String salerTaxNo;

    /**
     * Same name and type as on AllEleRedConfirmDownLoadResponseDTO, so a downloaded header's value
     * can be copied in directly.
     */
    private String govRedConfirmBillUuid;

    private String redConfirmBillNo;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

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
}
