package kd.imc.bdm.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.stub.OuterServers;

/**
 * Replacement of the base-data module (kd.imc.bdm): invoice files for download: layout files from the invoice file
 * service (ISMC, the in-process OuterServers) and local files from the host's file service, with download limits
 * (config type "download_center": count, size in MB).
 */
public class DownLoadCenterHelper {
    public static JSONArray getOrderNoJson(String orderNos) {
        JSONArray arr = new JSONArray();
        if (orderNos != null) for (String s : orderNos.split(",")) if (!s.trim().isEmpty()) arr.add(s.trim());
        return arr;
    }

    private static byte[] layout(String orderNo) {
        byte[] b = OuterServers.invoiceFile(orderNo, "ofd");
        return b != null ? b : OuterServers.invoiceFile(orderNo, "pdf");
    }

    /** The layout file of one order, or a zip of the files of several; empty when the service has none. */
    public static InputStream getFileFromIsmc(String requestId, JSONArray orderNos) throws IOException {
        if (orderNos.size() == 1) {
            byte[] b = layout(orderNos.getString(0));
            return new ByteArrayInputStream(b == null ? new byte[0] : b);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < orderNos.size(); i++) {
                byte[] b = layout(orderNos.getString(i));
                if (b == null) continue;
                zip.putNextEntry(new ZipEntry(orderNos.getString(i) + ".ofd"));
                zip.write(b);
                zip.closeEntry();
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** A file by url: from the invoice file service, else from the host's file service. */
    public static InputStream getInputStream(String url) {
        byte[] b = OuterServers.getFile(url);
        return b != null ? new ByteArrayInputStream(b) : getLocalInputStream(url);
    }

    public static InputStream getLocalInputStream(String path) { return FileServiceFactory.getAttachmentFileService().getInputStream(path); }

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException { return IOUtils.toByteArray(in); }

    private static int limit(String key, int def) {
        String v = ImcConfigUtil.getValue("download_center", key);
        return v == null || !v.trim().matches("\\d+") ? def : Integer.parseInt(v.trim());
    }

    public static void checkLimitDownload(int count, String type) {
        int max = limit(type + "_count", 500);
        if (count > max) throw new KDBizException(String.format("单次最多下载%d张发票。", max));
    }

    /** The layout files of the invoices together may not exceed the size limit. */
    public static void checkDownloadSize(DynamicObject[] invoices) {
        long total = 0;
        for (DynamicObject inv : invoices) {
            byte[] b = layout(inv.getString("orderno"));
            total += b == null ? 0 : b.length;
        }
        long max = limit("size_mb", 200) * 1024L * 1024L;
        if (total > max) throw new KDBizException(String.format("下载文件合计不能超过%dMB。", max / 1024 / 1024));
    }
}
