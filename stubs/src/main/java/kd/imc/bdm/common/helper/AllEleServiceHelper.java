package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.stub.OuterServers;

/** Replacement of the base-data module (kd.imc.bdm): requests to the fully-electronic tax bureau (answered by the in-process OuterServers) and its login check. */
public class AllEleServiceHelper {
    private static String opOf(JSONObject req) {
        String path = req.getString("request_path");
        for (AllEleInterfaceTypeEnum t : AllEleInterfaceTypeEnum.values()) {
            if (StringUtils.equals(t.getRequestPath(), path)) return t.name();
        }
        return path;
    }

    private static JSONObject call(String taxNo, Object request) {
        JSONObject req = (JSONObject) JSON.toJSON(request);
        return OuterServers.taxPlatform(opOf(req), taxNo, req);
    }

    @SuppressWarnings("unchecked")
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> dataClass) {
        JSONObject r = call(taxNo, request);
        Object data = r.remove("data");
        AllEleResponseDTO<T> response = JSON.toJavaObject(r, AllEleResponseDTO.class);
        if (data instanceof JSONArray) data = ((JSONArray) data).isEmpty() ? null : ((JSONArray) data).get(0);
        if (data != null) response.setData(JSON.toJavaObject((JSONObject) JSON.toJSON(data), dataClass));
        return response;
    }

    @SuppressWarnings("unchecked")
    public static <T> AllEleResponseListDTO<T> doPostList(String taxNo, Object request, Class<T> dataClass) {
        JSONObject r = call(taxNo, request);
        Object data = r.remove("data");
        AllEleResponseListDTO<T> response = JSON.toJavaObject(r, AllEleResponseListDTO.class);
        if (data != null) {
            JSONArray arr = data instanceof JSONArray ? (JSONArray) data : new JSONArray(java.util.Collections.singletonList(data));
            response.setData(arr.toJavaList(dataClass));
            if (!r.containsKey("totalElement")) response.setTotalElement(arr.size());
        }
        return response;
    }

    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params) { return isNeedLogin(plugin, params, false); }

    /**
     * Whether the seller's account must log in at the tax bureau first; if so, opens the login form
     * (bdm_tax_login, closing back with action "bdm_tax_login") and answers true.
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params, boolean isLqpt) {
        String taxNo = params.get("salertaxno") == null ? null : params.get("salertaxno").toString();
        if (isLqpt || EnterpriseHelper.isLqptChannel(taxNo)) return false;
        Object acc = params.get("account");
        String account = acc == null || StringUtils.isBlank(acc.toString()) ? AllEleAuthHelper.getAccount(taxNo, true, false) : acc.toString();
        if (StringUtils.isNotBlank(account) && OuterServers.isLoggedIn(taxNo, account)) return false;
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bdm_tax_login");
        p.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> custom = new HashMap<>(params);
        custom.put("account", account);
        p.setCustomParams(custom);
        p.setCloseCallBack(new CloseCallBack(plugin, "bdm_tax_login"));
        plugin.getView().showForm(p);
        return true;
    }
}
