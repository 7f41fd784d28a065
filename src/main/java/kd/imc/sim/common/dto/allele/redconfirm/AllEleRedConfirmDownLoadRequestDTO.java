/*
 * Collects the filters and paging for downloading red confirmation bills. The filters are the org,
 * account and identity, a date range, the seller, buyer and counterpart names and tax numbers, and
 * the original invoice and bill numbers. Flags then choose how the download is handled. Object
 * fields stay null until set, while the booleans start false and page and pageSize start at 0. The
 * updateHead setter takes a boxed Boolean and folds it into a primitive field, so the request can
 * be filled from a nullable source without a null check.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 红字确认单下载（查询）请求
 */
public class AllEleRedConfirmDownLoadRequestDTO {

    private String request_path;

    /**
     * A boxed Long, so a missing organisation is null, unlike the primitive paging fields, which
     * read 0.
     */
    private Long orgId;

    private String account;

    private String identity;

    /**
     * Both ends of the range are strings; no parsing or ordering check happens here, so a start
     * after the end passes through unchanged.
     */
    private String startDate;

    private String endDate;

    private String salerName;

    private String salerTaxNo;

    private String buyerName;

    private String buyerTaxNo;

    /**
     * Set separately from the seller and buyer fields; nothing here derives one from the others.
     */
    private String otherSideName;

    private String otherSideTaxNo;

    private String originalInvoiceCode;

    private String originalInvoiceNo;

    private String redConfirmBillNo;

    /**
     * Primitive, so it can never be null; setUpdateHead maps both null and FALSE to false through
     * Boolean.TRUE.equals.
     */
    private boolean updateHead;

    /**
     * Unlike updateHead, this flag's setter takes a primitive boolean, so passing a null Boolean
     * to it throws NullPointerException on unboxing.
     */
    private boolean onlyUpdate;

    private boolean fromAutoBusiness;

    /**
     * Both paging fields default to 0 and no range is enforced, so a caller that never sets them
     * sends page 0 with size 0.
     */
    private int page;

    private int pageSize;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getOtherSideName() {
        return otherSideName;
    }

    public void setOtherSideName(String otherSideName) {
        this.otherSideName = otherSideName;
    }

    public String getOtherSideTaxNo() {
        return otherSideTaxNo;
    }

    public void setOtherSideTaxNo(String otherSideTaxNo) {
        this.otherSideTaxNo = otherSideTaxNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    /**
     * Returns the stored primitive, so the result is false both when the flag was never set and
     * when it was set to null.
     */
    public boolean getUpdateHead() {
        return updateHead;
    }

    /**
     * A null flag counts as false, so heads are then downloaded with their details.
     */
    public void setUpdateHead(Boolean updateHead) {
        this.updateHead = Boolean.TRUE.equals(updateHead);
    }

    public boolean isOnlyUpdate() {
        return onlyUpdate;
    }

    public void setOnlyUpdate(boolean onlyUpdate) {
        this.onlyUpdate = onlyUpdate;
    }

    public boolean isFromAutoBusiness() {
        return fromAutoBusiness;
    }

    public void setFromAutoBusiness(boolean fromAutoBusiness) {
        this.fromAutoBusiness = fromAutoBusiness;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
