/*
 * A callback runs in two steps: log saves a waiting invsm_callback_log row and publishes it as
 * JSON on the queue, then callbackHandler reloads that row by id, posts its fields to the
 * configured url, and saves status "0" or "2" with the added retry count. postEas posts directly
 * and reshapes the reply instead.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.callback.CallBackLogHelper;
import kd.imc.bdm.stub.OuterServers;

/**
 * Replacement of the base-data module (kd.imc.bdm): callbacks of invoice results to the business systems. A callback is
 * logged (invsm_callback_log: business_system_code, business_type, business_fid, invoicecode, invoiceno, callbacktype,
 * message, callback_status "0" done / "1" waiting / "2" failed, retry_times, create_time) and posted to the system's
 * url (invsm_callback_config: business_system_code, callbackurl) on the queue imc.sim.api_queue. Business systems are
 * configured in bdm_access_config (number, systemtype "eas"/...).
 */
public class CallbackHelperUtil {
    public static final String QUEUE = "imc.sim.api_queue";

    public static DynamicObject getAccessConfig(String systemSource) {
        return BusinessDataServiceHelper.loadSingle("bdm_access_config", "number,name,systemtype", new QFilter("number", "=", systemSource).toArray());
    }

    /** The business systems of type EAS. */
    public static List<String> getEasSystemSource() {
        List<String> list = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bdm_access_config", "number", new QFilter("systemtype", "=", "eas").toArray())) list.add(o.getString("number"));
        return list;
    }

    /** The Kingdee financial cloud (KINGDEE_FI) and receivables (AR_*). */
    public static boolean isSystemSourceFi(String systemSource) {
        return systemSource != null && ("KINGDEE_FI".equalsIgnoreCase(systemSource) || systemSource.startsWith("AR_"));
    }

    public static boolean isFromArIssueBill(String systemSource) { return BotpHelper.isFromAr(systemSource); }

    /** Posts the request to the system's callback url; answers the reply as JSON text ({errCode, errorCode, message, data}). */
    public static String postEas(DynamicObject callBackConfig, String param, String systemSource) {
        if (callBackConfig == null || StringUtils.isBlank(callBackConfig.getString("callbackurl"))) {
            throw new kd.bos.exception.KDBizException(String.format("业务系统%s未配置回调地址。", systemSource));
        }
        JSONObject r = OuterServers.post(callBackConfig.getString("callbackurl"), JSON.parse(param));
        boolean ok = r.getBooleanValue("success");
        JSONObject reply = new JSONObject();
        reply.put("errCode", ok ? ApiErrCodeEnum.OK.getCode() : r.getString("errcode"));
        reply.put("errorCode", reply.get("errCode"));
        reply.put("message", ok ? "" : r.getString("description"));
        reply.put("data", r.get("data"));
        return reply.toJSONString();
    }

    private static DynamicObject log(DynamicObject invoice, String systemSource, String businessType, String type, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_callback_log");
        DynamicObject rel = CallBackLogHelper.getFiBillRelation(invoice);
        log.set("org", invoice.get("orgid"));
        log.set("business_system_code", systemSource);
        log.set("business_type", businessType);
        // The source bill id from the relation is logged only when a relation exists and the
        // system is an AR issue bill source or starts with 3std1; otherwise the invoice's own id
        // is logged.
        log.set("business_fid", rel == null || !(isFromArIssueBill(systemSource) || StringUtils.startsWith(systemSource, "3std1")) ? invoice.getPkValue() : rel.get("sbillid"));
        log.set("invoicecode", invoice.getString("invoicecode"));
        log.set("invoiceno", invoice.getString("invoiceno"));
        log.set("callbacktype", type);
        log.set("message", message);
        log.set("callback_status", "1");
        log.set("retry_times", 0);
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        MqPublishUtils.publish("imc", QUEUE, JSON.toJSONString(DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, log)));
        return log;
    }

    /** Logs the invoice result for the business system and queues its callback. */
    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        log(invoice, StringUtils.defaultIfBlank(systemSource, invoice.getString("systemsource")), businessType, "1", null);
    }

    /** Logs an issue failure for the invoice's business system and queues its callback. */
    public static void sendErrorCallbackMessage(String message, DynamicObject invoice, String businessType) {
        log(invoice, invoice.getString("systemsource"), businessType, CallBackLogTypeEnum.invoiceError.getValue(), message);
    }

    /** Performs one logged callback (the log as JSON): posts it, then records the outcome and adds to the retry count. */
    public static boolean callbackHandler(String logJson, int retryAdd) {
        CallbackLogVo vo = JSON.parseObject(logJson, CallbackLogVo.class);
        DynamicObject log = vo.getId() == null ? null : BusinessDataServiceHelper.loadSingle(vo.getId(), "invsm_callback_log");
        if (log == null) return false;
        DynamicObject config = BusinessDataServiceHelper.loadSingle("invsm_callback_config", "business_system_code,callbackurl",
                new QFilter("business_system_code", "=", log.getString("business_system_code")).toArray());
        boolean ok = false;
        String msg;
        if (config == null || StringUtils.isBlank(config.getString("callbackurl"))) {
            msg = "未配置回调地址";
        } else {
            JSONObject body = new JSONObject();
            body.put("businessType", log.getString("business_type"));
            body.put("businessFid", log.get("business_fid"));
            body.put("invoiceCode", log.getString("invoicecode"));
            body.put("invoiceNo", log.getString("invoiceno"));
            body.put("message", log.getString("message"));
            JSONObject r = OuterServers.post(config.getString("callbackurl"), body);
            ok = r.getBooleanValue("success");
            msg = ok ? "" : r.getString("description");
        }
        log.set("callback_status", ok ? "0" : "2");
        log.set("callback_msg", msg);
        log.set("retry_times", log.getInt("retry_times") + retryAdd);
        log.set("callback_time", new Date());
        SaveServiceHelper.update(new DynamicObject[]{log});
        return ok;
    }
}
