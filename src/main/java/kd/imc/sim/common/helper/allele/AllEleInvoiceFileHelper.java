/*
 * Fetches one layout file (ofd, pdf or xml) of an invoice from a remote address, stores the bytes
 * in the attachment file service and records the outcome on the file record. The three create
 * methods only choose the extension and the remote address, then all go through downloadToLocal.
 * When no address is given and the invoice has an issue time, bureauFilePath builds one from the
 * issue date and the invoice number. On success the file record gets both addresses and
 * localfilestatus 1, and the invoice gets ofdstatus 1. Nothing here saves either object, so
 * callers must persist them.
 */
package kd.imc.sim.common.helper.allele;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;

/**
 * 数电发票版式文件（ofd、pdf、xml）：从税局文件服务取回，存入本地文件服务，更新文件记录
 * （localfileurl；localfilestatus 1 成功、-1 失败），取到后发票 ofdstatus 置 1
 */
public class AllEleInvoiceFileHelper {

    private static final Log LOGGER = LogFactory.getLog(AllEleInvoiceFileHelper.class);

    private AllEleInvoiceFileHelper() {
    }

    public static void createOfd(DynamicObject invoice, DynamicObject invoiceFile) {
        // The ofd file comes only from the record's fileurl; pdf and xml below prefer the
        // invoice's own field and use fileurl only when that field is blank.
        downloadToLocal(invoice, invoiceFile, "ofd", invoiceFile.getString("fileurl"));
    }

    public static void createPdf(DynamicObject invoice, DynamicObject invoiceFile) {
        downloadToLocal(invoice, invoiceFile, "pdf", StringUtils.defaultIfBlank(invoice.getString("pdffileurl"), invoiceFile.getString("fileurl")));
    }

    public static void createXml(DynamicObject invoice, DynamicObject invoiceFile) {
        downloadToLocal(invoice, invoiceFile, "xml", StringUtils.defaultIfBlank(invoice.getString("xmlfileurl"), invoiceFile.getString("fileurl")));
    }

    /**
     * 税局按开票日期与发票号码给出的该类型版式文件地址
     */
    public static String bureauFilePath(DynamicObject invoice, String ext) {
        // Example: ext pdf and invoice number 123 give /invoice/<issue date as yyyyMMdd>/123.pdf.
        // The issue time must be set, which is why downloadToLocal checks it before calling this.
        return "/invoice/" + new SimpleDateFormat("yyyyMMdd").format(invoice.getDate("issuetime")) + "/" + invoice.getString("invoiceno") + "." + ext;
    }

    /**
     * 取文件：给定地址为空时按开票日期与发票号码取税局的版式文件
     *
     * @return 是否成功
     */
    public static boolean downloadToLocal(DynamicObject invoice, DynamicObject invoiceFile, String ext, String remoteUrl) {
        String invoiceNo = invoice.getString("invoiceno");
        String remote = remoteUrl;
        // A blank address with no issue time leaves remote blank, so no fetch happens and the
        // method fails below.
        if (StringUtils.isBlank(remote) && invoice.getDate("issuetime") != null) {
            remote = bureauFilePath(invoice, ext);
        }
        byte[] bytes = null;
        if (StringUtils.isNotBlank(remote)) {
            try (InputStream in = DownLoadCenterHelper.getInputStream(remote)) {
                bytes = in == null ? null : DownLoadCenterHelper.inputStreamToByteArray(in);
            } catch (Exception e) {
                LOGGER.error(String.format("发票%s的%s文件获取失败：%s", invoiceNo, ext, e.getMessage()), e);
            }
        }
        // Empty content fails the same way as none, and fileurl and localfileurl keep their old
        // values.
        if (bytes == null || bytes.length == 0) {
            invoiceFile.set("localfilestatus", "-1");
            return false;
        }
        // Files are grouped by seller tax number, e.g. sim/invoice/<salertaxno>/<invoiceno>.pdf,
        // so the same seller, number and ext always map to one path.
        String path = String.format("sim/invoice/%s/%s.%s", invoice.getString("salertaxno"), invoiceNo, ext);
        // The address actually used, including a derived bureau path, is written back.
        invoiceFile.set("fileurl", remote);
        invoiceFile.set("localfileurl", FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(bytes)));
        invoiceFile.set("localfilestatus", "1");
        invoice.set("ofdstatus", "1");
        return true;
    }
}
