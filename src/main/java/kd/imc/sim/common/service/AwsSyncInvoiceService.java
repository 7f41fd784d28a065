/*
 * Pulls historical invoices from a remote query API into sim_vatinvoice, driven by rows of
 * bdm_his_sync_log. awsBatchSyncInvoice loads the requested log rows, runs syncOne on each with
 * one shared AwsFpyService, and records the outcome on the row. syncOne builds the request from
 * the row's tax number and date range. It then inserts or updates one invoice per returned entry,
 * keyed by invoice number and code. All log rows are written back in a single update after the
 * loop, so no result is stored until every row has been tried.
 */
package kd.imc.sim.common.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 从发票云（AWS 发票云）同步历史发票：按同步任务（bdm_his_sync_log）的税号与日期范围查询，
 * 按发票号码新增或更新 sim_vatinvoice；任务状态 2 处理中、1 成功、0 失败
 */
public class AwsSyncInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(AwsSyncInvoiceService.class);

    public static final String API_QUERY = "invoice/history/query";

    private AwsSyncInvoiceService() {
    }

    public static void awsBatchSyncInvoice(Object[] syncLogIds) {
        DynamicObject[] logs = BusinessDataServiceHelper.load("bdm_his_sync_log",
                "tax_no,org,data_date_start,data_date_end,clientid,deal_times,status,success,end_time,message",
                new QFilter("id", "in", syncLogIds).toArray());
        AwsFpyService service = AwsFpyService.newInstance();
        for (DynamicObject log : logs) {
            // The attempt counter rises before the call, so failed attempts are counted too.
            log.set("deal_times", log.getInt("deal_times") + 1);
            // Each row has its own try block, so one failing tax number does not stop the rest of
            // the batch; the exception becomes status 0 and a message cut to 200 characters.
            try {
                int count = syncOne(service, log);
                log.set("status", "1");
                log.set("success", 1);
                // On success the message holds the number of entries the API returned.
                log.set("message", String.valueOf(count));
            } catch (Exception e) {
                LOGGER.error("aws sync invoice failed: " + log.getString("tax_no"), e);
                log.set("status", "0");
                log.set("success", 0);
                log.set("message", StringUtils.left(e.getMessage(), 200));
            }
            log.set("end_time", new Date());
        }
        ImcSaveServiceHelper.update(logs);
    }

    private static int syncOne(AwsFpyService service, DynamicObject log) {
        String taxNo = log.getString("tax_no");
        String clientId = log.getString("clientid");
        Map<String, String> headers = new HashMap<>(2);
        AwsConfigDTO config = AwsFpyService.getAwsConfigByTaxNo(taxNo);
        if (config != null) {
            // A client id stored on the log row wins, and the configured one is used only when the
            // row's is blank. The access_token header is sent only when a configuration exists for
            // the tax number; otherwise the headers stay empty.
            clientId = StringUtils.defaultIfBlank(clientId, config.getClientId());
            headers.put("access_token", service.getAccessToken(config.getClientId(), config.getClientSecret()));
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("taxNo", taxNo);
        params.put("startDate", log.get("data_date_start"));
        params.put("endDate", log.get("data_date_end"));
        JSONObject response = service.postAppJsonAndHeader(API_QUERY, null, headers, params, clientId);
        // A missing or unsuccessful response throws, which awsBatchSyncInvoice records as a failed
        // row with the response description as message.
        if (response == null || !response.getBooleanValue("success")) {
            throw new IllegalStateException(response == null ? "no response" : response.getString("description"));
        }
        JSONObject data = response.getJSONObject("data");
        JSONArray invoices = data == null ? null : data.getJSONArray("invoices");
        if (invoices == null) {
            return 0;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject json = invoices.getJSONObject(i);
            String invoiceNo = json.getString("invoiceno");
            if (StringUtils.isBlank(invoiceNo)) {
                continue;
            }
            // Existing invoices are matched on invoice number plus invoice code, with a missing
            // code matched as an empty string. Only id is loaded here, and a match is reloaded in
            // full below so the save writes a complete record.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                    new QFilter("invoiceno", "=", invoiceNo).and("invoicecode", "=", StringUtils.defaultString(json.getString("invoicecode"))).toArray());
            if (invoice == null) {
                invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            } else {
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            }
            // Removing the id key before mapping keeps the remote value from being applied to the
            // record's id field.
            json.remove("id");
            DynamicObjectUtil.map2DynamicObject(json, invoice);
            // Seller tax number and org are set after mapping, so the task's values override
            // anything the payload carried.
            invoice.set("salertaxno", taxNo);
            invoice.set("orgid", log.get("org"));
            ImcSaveServiceHelper.save(invoice);
        }
        // The count is every returned entry, including those skipped for a blank invoice number.
        return invoices.size();
    }
}
