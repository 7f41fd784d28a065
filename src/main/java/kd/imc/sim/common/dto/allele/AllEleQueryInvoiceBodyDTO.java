/*
 * Carries the paging and date-range query for invoices sent to the tax bureau for reconciliation,
 * with the interface path held in request_path. It is a plain bean with no checks.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票查询（对账）请求
 */
public class AllEleQueryInvoiceBodyDTO {

    /**
     * Set by the caller to the interface path, as the red confirm query does with an interface
     * enum's request path.
     */
    private String request_path;

    private String sellerTaxNo;

    /**
     * invoiceType, page and pageSize are ints that default to 0, so an unset value reads back as 0
     * rather than as absent.
     */
    private int invoiceType;

    /**
     * startDate and endDate are plain text, and their format is not checked here.
     */
    private String startDate;

    private String endDate;

    private int page;

    private int pageSize;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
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
