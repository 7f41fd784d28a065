/*
 * Handles two toolbar items on the invoices selected in the bill list: "canceloccupy" clears the
 * occupied flag on eligible invoices, and "resetwide" passes each invoice to
 * WideInvoiceSevice.addInvoiceToWide. For cancelling, itemClick calls
 * cancelOccupyStatus(Object[]), which loads each invoice and sends non-negative invoices with
 * occupystatus "1" to checkOccupy. checkOccupy finds match-bill detail rows that point at the
 * invoice and either returns a blocking message or calls cancelOccupyStatus(DynamicObject). That
 * method writes occupystatus "0" to the invoice and, when its seller tax number uses the wide
 * table, to its wide rows. Each invoice is saved as soon as it passes, so messages are shown after
 * the others are already updated.
 */
package kd.imc.sim.formplugin.issuing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.service.WideInvoiceSevice;

import org.apache.commons.collections.CollectionUtils;

/**
 * 取消发票已占用
 */
public class InvoiceCancelOccupyStatusPlugin extends AbstractListPlugin {


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 获取list列表
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Object[] invoiceIdArr = rows.getPrimaryKeyValues();
        // An empty selection ends here before either item key is checked, so no notification
        // appears.
        if (invoiceIdArr.length == 0) {
            return;
        }
        if ("canceloccupy".equals(evt.getItemKey())) {
            // 判断占用状态
            List<String> errList = cancelOccupyStatus(invoiceIdArr);
            // All blocking messages are shown together, one per line, for 5000 ms; the list is
            // only refreshed when no message came back.
            if (CollectionUtils.isNotEmpty(errList)) {
                getView().showTipNotification(String.join(System.lineSeparator(), errList), 5000);
                return;
            }
            getView().showSuccessNotification("success");
            getView().invokeOperation("refresh");
        } else if ("resetwide".equals(evt.getItemKey())) {
            resetWideInvoice(invoiceIdArr);
            // Success is shown once after the loop, whatever number of ids found a row.
            getView().showSuccessNotification("success");
        }
    }

    /**
     * Queries one id at a time and silently skips ids with no invoice row; the listed fields are
     * the whole object handed to addInvoiceToWide.
     */
    private void resetWideInvoice(Object[] invoiceIdArr) {
        for (Object invoiceId : invoiceIdArr) {
            String fields = String.join(",", "id", "salertaxno", "issuetype", "issuestatus", "invoicestatus",
                "invoiceno", "invoicecode");
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", fields, new QFilter("id", "=", invoiceId).toArray());
            if (invoice != null) {
                WideInvoiceSevice.addInvoiceToWide(invoice);
            }
        }
    }

    /**
     * Skips missing rows, negative amounts and any occupystatus other than "1" without a message,
     * so an empty result means every eligible invoice was cleared.
     */
    private List<String> cancelOccupyStatus(Object[] invoiceIdArr) {
        List<String> errList = new ArrayList<>(invoiceIdArr.length);
        for (Object invoiceId : invoiceIdArr) {
            // 只处理非负数的已占用发票
            String fields = String.join(",", "id", "occupystatus", "invoiceamount", "salertaxno", "invoiceno");
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", fields, new QFilter("id", "=", invoiceId).toArray());
            if (invoice == null || invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                continue;
            }
            if ("1".equals(invoice.getString("occupystatus"))) {
                String errMsg = checkOccupy(invoice);
                if (StringUtils.isNotBlank(errMsg)) {
                    errList.add(errMsg);
                }
            }
        }
        return errList;
    }

    /**
     * Returns "" after clearing the flag, or a message naming the first blocking bill and leaves
     * the invoice occupied. Example: rows from bills B1 and B2 where B1 has pushstatus "-1" gives
     * a message naming B1. The bills come from a groupingBy map, so when several would block,
     * which one is named is not fixed.
     */
    private String checkOccupy(DynamicObject invoice) {
        // 查询数据源单据
        String matchFields = String.join(",", "id", "billno",
            "sim_original_bill_item.subentryentity.infocode as infocode",
            "sim_original_bill_item.subentryentity.id as detailid",
            "sim_original_bill_item.subentryentity.pushstatus as pushstatus");
        DynamicObjectCollection matchOriItems = QueryServiceHelper.query("sim_match_bill", matchFields,
            new QFilter("sim_original_bill_item.subentryentity.oriinvoiceid", "=", invoice.get("id")).toArray());
        // No match-bill row references this invoice, so nothing can hold it and the flag is
        // cleared straight away.
        if (matchOriItems.isEmpty()) {
            // 未找到数据源，直接更新
            cancelOccupyStatus(invoice);
            return "";
        }
        // 按单据检查推送状态及红冲确认单关系
        String invoiceNo = invoice.getString("invoiceno");
        Map<String, List<DynamicObject>> bill2OriItems = matchOriItems.stream().collect(
            Collectors.groupingBy(oriItem -> oriItem.getString("billno")));
        Set<Map.Entry<String, List<DynamicObject>>> entries = bill2OriItems.entrySet();
        for (Map.Entry<String, List<DynamicObject>> entry : entries) {
            String billNo = entry.getKey();
            List<DynamicObject> oriItemList = entry.getValue();
            // 只有-1的时候占用
            if (oriItemList.stream().anyMatch(oriItem -> "-1".equals(oriItem.getString("pushstatus")))) {
                return String.format(ResManager.loadKDString("发票号码:[%1$s]已被单据:[%2$s]占用",
                    "InvoiceCancelOccupyStatusPlugin_0", "imc-sim-formplugin"), invoiceNo, billNo);
            }

            List<Object> collect = oriItemList.stream().map(oriItem -> oriItem.get("detailid")).distinct().collect(Collectors.toList());
            // Takes the bill id from the first row of the group, using the rows grouped under one
            // billno as belonging to the same bill.
            QFilter qFilter = new QFilter("sbillid", "=", oriItemList.get(0)
                .get("id")).and(new QFilter("ssubdetailid", "in", collect));
            // Finds the distinct red-confirm bills (tbillid) linked to this bill's detail rows.
            DynamicObjectCollection redConfirmIds =
                ImcQueryServiceHelper.queryDistinctCollection("sim_match_inv_relation",
                    "tbillid", qFilter);
            if (CollectionUtils.isNotEmpty(redConfirmIds)) {
                // 红冲确认单不是新的状态，都阻止修改
                DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill",
                    "issuestatus", new QFilter("id", "in",
                        redConfirmIds.stream().map(id -> id.get("tbillid")).toArray()).toArray());
                // A bill with no linked red-confirm bill is skipped; otherwise any linked bill
                // whose issuestatus is not "0" blocks.
                if (redConfirms.stream().anyMatch(redConfirm -> !"0".equals(redConfirm.getString("issuestatus")))) {
                    return String.format(ResManager.loadKDString("发票号码:[%1$s]已被单据:[%2$s]占用",
                        "InvoiceCancelOccupyStatusPlugin_0", "imc-sim-formplugin"), invoiceNo, billNo);
                }
            }
        }
        // Reached only when no bill blocked.
        cancelOccupyStatus(invoice);
        return "";
    }

    private void cancelOccupyStatus(DynamicObject invoice) {
        // 直接更新为未占用
        DynamicObject updateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        updateInvoice.set("id", invoice.get("id"));
        updateInvoice.set("occupystatus", "0");
        ImcSaveServiceHelper.update(updateInvoice);

        if (WideInvoiceSevice.isWideTable(invoice.getString("salertaxno"))) {
            String wideFields = "occupystatus";
            QFilter idFilter = new QFilter("invoiceid", "=", invoice.get("id"));
            DynamicObject[] wideInvoiceArr = BusinessDataServiceHelper.load(WideInvoiceSevice.WIDE_INVOICE, wideFields,
                idFilter.toArray());
            // No wide row for this invoice means only the invoice itself was updated.
            if (wideInvoiceArr == null || wideInvoiceArr.length == 0) {
                return;
            }
            for (DynamicObject wide : wideInvoiceArr) {
                wide.set("occupystatus", "0");
            }
            ImcSaveServiceHelper.update(wideInvoiceArr);
        }
    }
}
