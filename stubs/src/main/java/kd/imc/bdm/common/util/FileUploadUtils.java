/*
 * upload ignores fileName and stores the stream at the path as given.
 */
package kd.imc.bdm.common.util;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.fileservice.FileServiceFactory;

/** Replacement of the base-data module (kd.imc.bdm): files kept on the host's attachment file service. */
public class FileUploadUtils {
    /** A directory per app and day: /name/yyyyMMdd/. */
    public static String getInvoiceDir(String name) { return "/" + name + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"; }

    /** Stores the stream at the path; answers the file's url. */
    public static String upload(String path, String fileName, InputStream in) { return FileServiceFactory.getAttachmentFileService().upload(path, in); }

    public static void delete(String path) { if (path != null && !path.isEmpty()) FileServiceFactory.getAttachmentFileService().delete(path); }
}
