package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in of the host platform (kd.bos): urls of the (in-process) file service. */
public class UrlService {
    private UrlService() {
    }

    /** The download url of an attachment kept under {@code path}. */
    public static String getAttachmentDownloadUrl(String path) {
        return "http://localhost/attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
