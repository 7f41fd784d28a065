/*
 * Holds a request that names an invoice by seller tax number and invoice number, together with a
 * PDF address and the request path. All four fields are independent strings, null until set, with
 * no checks.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票文件下载请求（按版式文件地址）
 */
public class AllEleUpdateInvoiceStatusRequestDTO {

    private String request_path;

    private String sellerTaxNo;

    private String invoiceNo;

    /**
     * The address is stored as given; nothing here checks that it is a well-formed URL.
     */
    private String pdfUrl;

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

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
