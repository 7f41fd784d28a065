/*
 * Holds the parameters for querying a fully digital invoice file: a request path, an account, the
 * seller tax number and the invoice number. All four are plain strings that stay null until set,
 * and nothing here checks or combines them.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电发票文件查询请求
 */
public class AllEleQueryInvoiceRequestDTO {

    private String request_path;

    private String account;

    private String sellerTaxNo;

    private String invoiceNo;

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
}
