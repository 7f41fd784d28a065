/*
 * Pulls issued invoices from the device or tax bureau query interface and inserts the ones not
 * stored locally into sim_vatinvoice. dispatchDevTask serializes the query DTO into a background
 * job, and execute reads it back, runs sync and reports a success flag and count, or the error
 * message. sync and rpaBatchCodeSync both go through query for the remote list and save for the
 * insert. save skips any invoice whose number and code already exist, so running either path again
 * inserts nothing new.
 */
package kd.imc.sim.schedule.syncinvoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.syncinvoice.SyncQueryInvoiceDTO;
import kd.imc.sim.formplugin.issuing.InvoiceSyncPlugin;
import kd.imc.sim.schedule.AbstractJobTask;

/**
 * 描述: 设备发票同步后台任务：按开票日期（或代码号码）查询设备/税局已开发票，本地不存在的写入发票表
 */
public class SyncDevInvoiceTask extends AbstractJobTask {

    /** 发起后台同步任务 */
    public static void dispatchDevTask(InvoiceSyncPlugin plugin, SyncQueryInvoiceDTO dto) {
        // The DTO goes to the job as a JSON string; execute reads it back from the "request"
        // entry.
        new SyncDevInvoiceTask().formDispatchTask(plugin, SerializationUtils.toJsonString(dto),
                ResManager.loadKDString("发票同步", "SyncDevInvoiceTask_0", "imc-sim-formplugin"), null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SyncQueryInvoiceDTO dto = SerializationUtils.fromJsonString(String.valueOf(map.get("request")), SyncQueryInvoiceDTO.class);
        // Holds the feedback sent back to the caller: success and invoiceCount, or success and
        // errMsg.
        Map<String, Object> result = new HashMap<>(4);
        try {
            int count = sync(dto, dto.getTaxNo());
            result.put("success", Boolean.TRUE);
            result.put("invoiceCount", count);
        } catch (KDBizException e) {
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
        }
        feedbackCustomdata(result);
    }

    /**
     * RPA 方式按发票代码号码同步单张发票；未查到时抛出异常
     *
     * @param onlyQuery 为 true 时只校验税局存在该发票，不写入
     */
    public static int rpaBatchCodeSync(SyncQueryInvoiceDTO dto, String taxNo, boolean onlyQuery) {
        // The remote query uses only account, device number and dates, so the whole date range is
        // fetched and then filtered here by invoice number alone.
        AllEleResponseListDTO<JSONObject> response = query(dto, taxNo);
        int found = 0;
        for (JSONObject inv : response.getData()) {
            if (StringUtils.equals(dto.getInvoiceNo(), inv.getString("invoiceNo"))) {
                // found counts every returned entry with that number. With onlyQuery false, save
                // still skips entries already stored, so found can be larger than the number of
                // rows inserted.
                found++;
                if (!onlyQuery) {
                    save(dto, inv);
                }
            }
        }
        // No matching number throws KDBizException with the number in the message.
        if (found == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("未查询到发票号码“%s”的发票。",
                    "SyncDevInvoiceTask_1", "imc-sim-formplugin"), dto.getInvoiceNo()));
        }
        return found;
    }

    private static int sync(SyncQueryInvoiceDTO dto, String taxNo) {
        int count = 0;
        for (JSONObject inv : query(dto, taxNo).getData()) {
            String type = inv.getString("invoiceType");
            // The type filter applies only when the DTO type is neither blank nor "-1", and the
            // remote entry carries a type. For example, DTO type "026" skips an entry typed "004",
            // keeps one typed "026" and keeps one with no type; DTO type "-1" keeps all.
            if (StringUtils.isNotBlank(dto.getInvoiceType()) && !"-1".equals(dto.getInvoiceType()) && type != null
                    && !dto.getInvoiceType().equals(type)) {
                continue;
            }
            // Only newly inserted invoices are counted, so already stored ones add nothing to
            // invoiceCount.
            if (save(dto, inv)) {
                count++;
            }
        }
        return count;
    }

    private static AllEleResponseListDTO<JSONObject> query(SyncQueryInvoiceDTO dto, String taxNo) {
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
        request.put("account", dto.getAccount());
        request.put("jqbh", dto.getEquipmentNo());
        request.put("startDate", dto.getStartDate());
        request.put("endDate", dto.getEndDate());
        AllEleResponseListDTO<JSONObject> response = AllEleServiceHelper.doPostList(taxNo, request, JSONObject.class);
        // Any response whose success is not exactly TRUE aborts with its description as a
        // KDBizException.
        if (!Boolean.TRUE.equals(response.getSuccess())) {
            throw new KDBizException(response.getDescription());
        }
        if (response.getData() == null) {
            // A null data list is replaced with an empty one so that callers can loop over it
            // without a null check.
            response.setData(new java.util.ArrayList<>());
        }
        return response;
    }

    /** 本地不存在该发票时写入，返回是否新增 */
    private static boolean save(SyncQueryInvoiceDTO dto, JSONObject inv) {
        // A blank number or an existing row with the same number and code, where a null code
        // counts as empty, means nothing is written.
        String invoiceNo = inv.getString("invoiceNo");
        if (StringUtils.isBlank(invoiceNo) || QueryServiceHelper.exists("sim_vatinvoice",
                new QFilter("invoiceno", "=", invoiceNo).and("invoicecode", "=", StringUtils.defaultString(inv.getString("invoiceCode"))).toArray())) {
            return false;
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (Map.Entry<String, Object> e : inv.entrySet()) {
            // Only scalar values are copied, under the lower-cased remote key. Nested lists and
            // maps are not stored, and a key the entity rejects is skipped.
            if (!(e.getValue() instanceof List) && !(e.getValue() instanceof Map)) {
                try {
                    invoice.set(e.getKey().toLowerCase(), e.getValue());
                } catch (RuntimeException ignored) {
                    // 发票实体无此属性时跳过
                }
            }
        }
        // These fields are set after the copy loop, so they override any value that same-named
        // remote keys wrote.
        invoice.set("invoiceno", invoiceNo);
        invoice.set("invoicecode", StringUtils.defaultString(inv.getString("invoiceCode")));
        invoice.set("salertaxno", inv.getString("salerTaxNo"));
        // issueTime is read in the format "yyyy-MM-dd HH:mm:ss".
        invoice.set("issuetime", DateUtils.stringToDate(inv.getString("issueTime"), "yyyy-MM-dd HH:mm:ss"));
        invoice.set("orgid", dto.getOrgId());
        invoice.set("jqbh", dto.getEquipmentNo());
        invoice.set("terminalno", dto.getTerminalNo());
        // The remaining fields come from the DTO or fixed values: both statuses "0" and datasource
        // "sync".
        invoice.set("issuestatus", "0");
        invoice.set("invoicestatus", "0");
        invoice.set("datasource", "sync");
        ImcSaveServiceHelper.save(invoice);
        return true;
    }
}
