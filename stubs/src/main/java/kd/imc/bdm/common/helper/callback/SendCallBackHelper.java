package kd.imc.bdm.common.helper.callback;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.CallbackHelperUtil;

/** Replacement of the base-data module (kd.imc.bdm): retries of error callbacks (invsm_callback_log records of error type). */
public class SendCallBackHelper {
    public static boolean handlerErrorCallBackTask(DynamicObject log) {
        JSONObject vo = new JSONObject();
        vo.put("id", log.getPkValue());
        return CallbackHelperUtil.callbackHandler(vo.toJSONString(), 1);
    }
}
