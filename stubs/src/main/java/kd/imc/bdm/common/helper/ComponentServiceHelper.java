package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.stub.OuterServers;

/** Replacement of the base-data module (kd.imc.bdm): requests to the local tax-device component, answered by the in-process OuterServers. */
public class ComponentServiceHelper {
    private static final String PREFIX = "component://";

    /** Address of the component serving the device. */
    public static String getComponentRequestUrl(String equipmentNo) { return PREFIX + equipmentNo; }

    public static <T> ComponentResponse<T> doPost(String url, String body, Class<T> responseClass) {
        String jqbh = url.startsWith(PREFIX) ? url.substring(PREFIX.length()) : url;
        JSONObject r = OuterServers.deviceComponent(jqbh, JSON.parseObject(body));
        ComponentResponse<T> response = new ComponentResponse<>();
        response.setSucess(r.getBooleanValue("sucess"));
        response.setErrcode(r.getString("errcode"));
        response.setDescription(r.getString("description"));
        Object data = r.get("response");
        if (data != null) response.setResponse(responseClass == String.class ? responseClass.cast(data instanceof String ? data : JSON.toJSONString(data))
                : JSON.toJavaObject((JSONObject) JSON.toJSON(data), responseClass));
        return response;
    }
}
