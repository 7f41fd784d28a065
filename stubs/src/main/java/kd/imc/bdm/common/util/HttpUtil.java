/*
 * The zip is stored in OuterServers under /fpy/clientId/fileName; url, proxy, headers and encrypt
 * are not used.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.stub.OuterServers;

/** Replacement of the base-data module (kd.imc.bdm): HTTP calls to outside services (answered by the in-process OuterServers). */
public class HttpUtil {
    /** Uploads a zip to the service at url; answers {success, data: {originalUrl, fileName, size}}. */
    public static JSONObject uploadZipFile(String url, String proxy, InputStream in, String fileName, Map<String, String> headers, String clientId, boolean encrypt) throws IOException {
        byte[] bytes = IOUtils.toByteArray(in);
        String path = OuterServers.putFile("/fpy/" + clientId + "/" + fileName, bytes);
        JSONObject data = new JSONObject();
        data.put("originalUrl", path);
        data.put("fileName", fileName);
        data.put("size", bytes.length);
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("data", data);
        return r;
    }
}
