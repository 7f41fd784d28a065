/*
 * Fetches layout files from ISMC for orders already pushed and attaches them to the matching
 * sim_vatinvoice records. Each order number is looked up and downloaded once under a shared
 * request id. The same bytes are then uploaded to file storage for every invoice with that order
 * number, and those invoices are marked ofdstatus 1 and uploadismcstatus 2. A failure on one order
 * is logged and skipped, so the others continue.
 */
package kd.imc.sim.common.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 从发票服务中心（ISMC）取回已推送发票的版式文件，存入文件服务并标记为已同步（uploadismcstatus 2）
 */
public class InvoiceIsmcSyncToImcService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceIsmcSyncToImcService.class);

    private InvoiceIsmcSyncToImcService() {
    }

    /**
     * @param orders    每项含 orderno
     * @param requestId 请求号，为空时生成
     * @return 同步成功的张数
     */
    public static int executeSyncIsmcInvoice(List<JSONObject> orders, String requestId) {
        // One request id, given or generated, is reused for every order in the batch.
        String reqId = StringUtils.defaultIfBlank(requestId, UUID.randomUUID().toString());
        int count = 0;
        for (JSONObject order : orders) {
            String orderNo = order.getString("orderno");
            if (StringUtils.isBlank(orderNo)) {
                continue;
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "orderno,salertaxno,invoiceno,uploadismcstatus,ofdstatus,fileurl",
                    new QFilter("orderno", "=", orderNo).toArray());
            if (invoices.length == 0) {
                continue;
            }
            byte[] bytes;
            // Each request asks for a single order, and try-with-resources closes the stream after
            // it is read into memory.
            try (InputStream in = DownLoadCenterHelper.getFileFromIsmc(reqId, new JSONArray(java.util.Collections.singletonList(orderNo)))) {
                bytes = DownLoadCenterHelper.inputStreamToByteArray(in);
            } catch (Exception e) {
                LOGGER.error("sync ismc invoice failed: " + orderNo, e);
                continue;
            }
            // An empty download leaves the invoices unchanged and uncounted.
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            for (DynamicObject invoice : invoices) {
                String path = String.format("sim/ismc/%s/%s.ofd", invoice.getString("salertaxno"), orderNo);
                // The storage path is built from seller tax number and order number, so a repeated
                // sync writes to the same path.
                invoice.set("fileurl", FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(bytes)));
                invoice.set("ofdstatus", "1");
                invoice.set("uploadismcstatus", "2");
            }
            ImcSaveServiceHelper.update(invoices);
            // The count is per order, not per invoice, even when several invoices share an order
            // number.
            count++;
        }
        return count;
    }
}
