/*
 * Downloads the layout files of an invoice issued through the RPA channel by choosing a source
 * address per file record and delegating to AllEleInvoiceFileHelper.downloadToLocal. The return
 * value is ignored, so each file record's localfilestatus holds that file's outcome and one
 * failure does not stop the rest.
 */
package kd.imc.sim.common.helper.allele;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.dto.allele.AllEleUpdateInvoiceStatusRequestDTO;

/**
 * RPA 渠道开具的数电发票：版式文件由 RPA 回传地址（pdf）或按发票号码到税局文件服务下载
 */
public class RpaInvoiceFileHelper {

    private RpaInvoiceFileHelper() {
    }

    /** 按回传的 pdf 地址下载，其他类型按文件记录自身的地址 */
    public static void downloadFile(AllEleUpdateInvoiceStatusRequestDTO data, DynamicObject invoice, List<DynamicObject> invoiceFiles) {
        for (DynamicObject invoiceFile : invoiceFiles) {
            String type = invoiceFile.getString("filetype");
            // Only pdf records take the address reported in the DTO, and only when it is not
            // blank; every other type uses its own fileurl.
            String url = "pdf".equals(type) && StringUtils.isNotBlank(data.getPdfUrl()) ? data.getPdfUrl() : invoiceFile.getString("fileurl");
            // The file type doubles as the extension, so a blank address leads to a derived
            // "/invoice/<date>/<no>.<filetype>" path.
            AllEleInvoiceFileHelper.downloadToLocal(invoice, invoiceFile, type, url);
        }
    }

    /** 一张发票的全部文件批量下载：请求带上销方税号、发票号码 */
    public static void rpaFileBatchDownload(AllEleQueryInvoiceRequestDTO request, DynamicObject invoice, List<DynamicObject> invoiceFiles) {
        // Seller tax number and invoice number are written onto the caller's request object before
        // the files are fetched.
        request.setSellerTaxNo(invoice.getString("salertaxno"));
        request.setInvoiceNo(invoice.getString("invoiceno"));
        for (DynamicObject invoiceFile : invoiceFiles) {
            String type = invoiceFile.getString("filetype");
            // Here a pdf prefers the invoice's pdffileurl over the file record's own address.
            String url = "pdf".equals(type) ? StringUtils.defaultIfBlank(invoice.getString("pdffileurl"), invoiceFile.getString("fileurl"))
                    : invoiceFile.getString("fileurl");
            AllEleInvoiceFileHelper.downloadToLocal(invoice, invoiceFile, type, url);
        }
    }
}
