package kd.imc.bdm.common.message.util;

import java.util.UUID;

/** Replacement of the base-data module (kd.imc.bdm): builds signed addresses of the invoice service (ISMC) pages. */
public class IsmcToken {
    private final String token = UUID.randomUUID().toString().replace("-", "");

    /** Full address of an ISMC page path, with this session's access token appended. */
    public String getRequestUrl(String path) {
        String base = System.getProperty("imc.ismc.url", "/ismc");
        String p = path.startsWith("/") ? path : "/" + path;
        return base + p + (p.contains("?") ? "&" : "?") + "access_token=" + token;
    }
}
