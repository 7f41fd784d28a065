/*
 * Puts invoice issuing requests and red confirmation bill operations on message queues. Invoices
 * are marked as submitted and saved first, then published in groups keyed by seller tax number and
 * device. Red confirmation bills are published one per message, each with a cache flag set first.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;

/**
 * 开票请求、红字确认单批量操作提交到消息队列
 */
public class IssueInvoiceMqHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceMqHelper.class);

    /** 开票队列：消息体为同一设备的发票流水号列表 ArrayList&lt;String&gt; */
    public static final String ISSUE_QUEUE = "imc.sim.sim_queue";

    /** 红字确认单操作队列：消息体为单张确认单的 RedConfirmBillHandleRequest JSON */
    public static final String RED_CONFIRM_QUEUE = "imc.sim.sync_aws_queue";

    private IssueInvoiceMqHelper() {
    }

    /** 开票设备锁：同一销方税号、同一设备同时只开一张票 */
    public static String getIssueInvoiceLockKey(String salerTaxNo, String jqbh) {
        // Null parts become empty, e.g. tax no "T1" with a null jqbh gives
        // "imc_issue_invoice_T1_". The same key groups the queue messages below.
        return "imc_issue_invoice_" + StringUtils.defaultString(salerTaxNo) + "_" + StringUtils.defaultString(jqbh);
    }

    /**
     * 发票置为“提交中”后按销方税号+设备分组提交到开票队列，已开票成功的发票不再提交
     */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        // Nothing is saved or published for a null or empty array.
        if (invoices == null || invoices.length == 0) {
            return;
        }
        // Keeps groups in the order they are first seen, so messages go out in the input order of
        // their first invoices.
        Map<String, ArrayList<String>> groups = new LinkedHashMap<>();
        List<DynamicObject> submitted = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            // Skips null entries, invoices already issued successfully, and invoices without an
            // order number, since the queue message carries only order numbers.
            if (invoice == null || IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                    || StringUtils.isBlank(invoice.getString("orderno"))) {
                continue;
            }
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            submitted.add(invoice);
            groups.computeIfAbsent(getIssueInvoiceLockKey(invoice.getString("salertaxno"), invoice.getString("jqbh")),
                    k -> new ArrayList<>()).add(invoice.getString("orderno"));
        }
        if (submitted.isEmpty()) {
            return;
        }
        // The submit status is saved before any publish, so if the save throws, no message is
        // sent.
        ImcSaveServiceHelper.update(submitted.toArray(new DynamicObject[0]));
        for (ArrayList<String> orderNos : groups.values()) {
            LOGGER.info("submitInvoice2MQ:" + orderNos);
            // Each group becomes one message whose body is the list of order numbers for that
            // seller and device.
            MqPublishUtils.publish("imc", ISSUE_QUEUE, orderNos);
        }
    }

    /**
     * 红字确认单批量操作：每张确认单一条消息，消费前标记为已提交（key：id+opKey+submitCache）
     */
    public static void submitRedConfirm2MQ(RedConfirmBillHandleRequest request) {
        // Converted once; only "pks" is replaced on each pass, so every message carries the same
        // other fields.
        JSONObject json = (JSONObject) JSON.toJSON(request);
        Object[] pks = request.getPks();
        // Null pks publishes nothing and sets no cache flags.
        if (pks == null) {
            return;
        }
        for (Object pk : pks) {
            // The flag is set before the publish, e.g. pk 100 with opKey "audit" gives key
            // "100auditsubmitCache" with timeout 600.
            CacheHelper.put(pk + request.getOpKey() + "submitCache", "1", 600);
            // Each message holds a single-element pks array.
            json.put("pks", new Object[]{pk});
            MqPublishUtils.publish("imc", RED_CONFIRM_QUEUE, json.toJSONString());
        }
    }
}
