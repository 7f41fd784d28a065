/*
 * Handles the issuing-result step. It shows each invoice's issuing result and resubmits failed
 * invoices to the issuing queue. Invoices are loaded in full by ID, parsed from the request
 * arguments. showDetail turns them into rows plus a finished flag, which is what the control
 * receives for both events.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 开票结果事件：查看开具结果（issue/showDetail）、失败发票重新提交开票（issue/reIssue）
 */
public class BillIssueResultTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        switch (event) {
            case "issue/showDetail":
                // Invoice IDs arrive as text and are parsed by the string overload of
                // getInvObjsByInvId.
                updateCustomControl(plugin, showDetail(getInvObjsByInvId(args.getString("invoiceIds"))), event);
                break;
            case "issue/reIssue":
                DynamicObject[] invoices = getInvObjsByInvId(args.getString("reopenid"));
                // Status is reset to none before submitting, so the queue treats them as not yet
                // issued.
                Arrays.stream(invoices).forEach(inv -> inv.set("issuestatus", IssueStatusEnum.none.getCode()));
                IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
                // The invoices are loaded again after submitting, so the reply shows the stored
                // state and not the in-memory copies changed above.
                updateCustomControl(plugin, showDetail(getInvObjsByInvId(args.getString("reopenid"))), event);
                break;
            default:
                unknown(plugin, event);
        }
    }

    /** 发票开具结果：每张发票的单据编号、发票号码、开票状态、失败原因，以及是否全部开具完成（finished） */
    public static Map<String, Object> showDetail(DynamicObject[] invoices) {
        List<Map<String, Object>> rows = new ArrayList<>();
        boolean finished = true;
        // An empty array gives no rows and finished stays true.
        for (DynamicObject invoice : invoices) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("id", invoice.getPkValue());
            row.put("billno", invoice.getString("billno"));
            row.put("invoicecode", invoice.getString("invoicecode"));
            row.put("invoiceno", invoice.getString("invoiceno"));
            row.put("totalamount", invoice.getBigDecimal("totalamount"));
            row.put("issuestatus", invoice.getString("issuestatus"));
            row.put("result", invoice.getString("result"));
            String status = invoice.getString("issuestatus");
            // finished stays true only while every invoice is ok or failed; one invoice in any
            // other status makes it false for the whole batch.
            finished &= IssueStatusEnum.ok.getCode().equals(status) || IssueStatusEnum.failed.getCode().equals(status);
            rows.add(row);
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("invoices", rows);
        data.put("finished", finished);
        return data;
    }

    /**
     * 按逗号分隔的发票 id 加载发票（全部字段）
     */
    public static DynamicObject[] getInvObjsByInvId(String invoiceIds) {
        if (StringUtils.isBlank(invoiceIds)) {
            return new DynamicObject[0];
        }
        // Accepts a JSON-like array or plain comma list: "[\"11\", \"12\"]" has its brackets
        // removed, is split on commas, trimmed and unquoted into [11, 12]; empty pieces are
        // dropped, and any other text throws NumberFormatException.
        return getInvObjsByInvId(Arrays.stream(invoiceIds.replace("[", "").replace("]", "").split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).map(s -> Long.valueOf(s.replace("\"", ""))).collect(Collectors.toList()));
    }

    /** 按发票 id 加载发票（全部字段） */
    public static DynamicObject[] getInvObjsByInvId(List<Long> ids) {
        // Loads every property of sim_vatinvoice, so showDetail and the MQ submit can read any
        // field.
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "in", ids).toArray());
    }
}
