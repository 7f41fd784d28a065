package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

/** Replacement of the base-data module (kd.imc.bdm): requests to and replies from an EAS business system. */
public class EasBusinessHelper {
    /** The request: {method, data (the JSON given), timestamp}. */
    public static String getEasRequestData(String dataJson, String method) {
        JSONObject r = new JSONObject();
        r.put("method", method);
        r.put("data", JSON.parse(dataJson));
        r.put("timestamp", System.currentTimeMillis());
        return r.toJSONString();
    }

    /** Normalises a reply: data given as JSON text is parsed; a reply without errorCode is refused. */
    public static void handleEasResponse(JSONObject reply) {
        Object data = reply.get("data");
        if (data instanceof String && ((String) data).trim().startsWith("{")) reply.put("data", JSON.parseObject((String) data));
        if (reply.getString("errorCode") == null) throw new KDBizException("EAS返回结果缺少errorCode：" + reply.toJSONString());
    }
}
