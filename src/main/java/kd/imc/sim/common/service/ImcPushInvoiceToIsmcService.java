/*
 * Sends one invoice to the ISMC upload endpoint and records the outcome in uploadismcstatus. The
 * request body is the invoice's field map plus orderNo and sellerTaxNo. Any exception or
 * unsuccessful response counts as failure and sets status 0. Saving is optional, so a caller can
 * batch the update itself.
 */
package kd.imc.sim.common.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 税控设备开具的发票推送到发票服务中心（ISMC）生成版式文件：uploadismcstatus 0 未上传/失败、1 已上传、2 已同步
 */
public class ImcPushInvoiceToIsmcService {

    private static final Log LOGGER = LogFactory.getLog(ImcPushInvoiceToIsmcService.class);

    public static final String API_UPLOAD = "ismc/invoice/upload";

    private ImcPushInvoiceToIsmcService() {
    }

    /**
     * @param save 是否保存推送后的状态
     * @return 是否推送成功
     */
    public static boolean componentInvoicePushToISMCRequest(DynamicObject invoice, boolean save) {
        Map<String, Object> params = new HashMap<>(DynamicObjectUtil.dynamicObjectToMap(invoice));
        params.put("orderNo", invoice.getString("orderno"));
        params.put("sellerTaxNo", invoice.getString("salertaxno"));
        boolean success;
        try {
            // Headers are empty and no client id is passed.
            JSONObject response = AwsFpyService.newInstance().postAppJsonAndHeader(API_UPLOAD, null, new HashMap<>(1), params, null);
            success = response != null && response.getBooleanValue("success");
        } catch (Exception e) {
            LOGGER.error("push invoice to ismc failed: " + invoice.getString("orderno"), e);
            success = false;
        }
        invoice.set("uploadismcstatus", success ? "1" : "0");
        // With save false, the status change stays only on the in-memory object until the caller
        // saves it.
        if (save) {
            ImcSaveServiceHelper.update(invoice);
        }
        return success;
    }
}
