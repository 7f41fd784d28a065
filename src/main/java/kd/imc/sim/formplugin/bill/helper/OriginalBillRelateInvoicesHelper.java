/*
 * Lists the invoices, red info tables and red confirmation bills linked to original bills, and
 * opens one of them. showRelateInvoicesEntry reads sim_bill_inv_relation once and groups target
 * ids by target table. It then queries each table and fills one entry row per record through
 * addRow. The open helpers share open() to show a record in its own bill form.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.bill.ConfrimBillInvoiceDTO;

/**
 * 原始单据关联的发票、红字信息表、红字确认单：列表展示与打开
 */
public class OriginalBillRelateInvoicesHelper {

    private static final String ENTRY = "entryentity";
    private static final String INVOICE_FIELDS = "id,invoicecode,invoiceno,invoicetype,issuetime,totalamount,invoicestatus,buyername";

    /**
     * 按单据-发票关系（sim_bill_inv_relation）列出单据关联的发票（类型 0）、红字信息表（1）、红字确认单（2）
     */
    public static void showRelateInvoicesEntry(Object[] billIds, IDataModel model) {
        // Existing rows are cleared first, so repeated calls replace the list rather than append
        // to it.
        model.deleteEntryData(ENTRY);
        // Relations marked isdelete Y are left out; each relation gives the target table, target
        // id and source bill number.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "sbillno,tbillid,ttable",
                new QFilter("sbillid", "in", billIds).and("isdelete", "!=", "Y").toArray());
        Map<String, List<Object>> byTable = new HashMap<>(4);
        Map<Object, String> billNos = new HashMap<>(relations.size());
        for (DynamicObject relation : relations) {
            byTable.computeIfAbsent(relation.getString("ttable"), k -> new ArrayList<>()).add(relation.get("tbillid"));
            // The map is keyed by target id, so a target linked to several source bills shows the
            // number from the last relation read.
            billNos.put(relation.get("tbillid"), relation.getString("sbillno"));
        }
        // A table with no relations yields an empty list, and no query is run for it.
        List<Object> invoiceIds = byTable.getOrDefault("sim_vatinvoice", new ArrayList<>(1));
        if (!invoiceIds.isEmpty()) {
            for (DynamicObject invoice : QueryServiceHelper.query("sim_vatinvoice", INVOICE_FIELDS, new QFilter("id", "in", invoiceIds).toArray())) {
                int row = addRow(model, ConfrimBillInvoiceDTO.TYPE_INVOICE, invoice.get("id"), billNos.get(invoice.get("id")));
                // substring(3) drops the leading "id,", so every remaining field, invoicecode
                // through buyername, is copied into the column of the same name.
                for (String field : INVOICE_FIELDS.substring(3).split(",")) {
                    model.setValue(field, invoice.get(field), row);
                }
            }
        }
        List<Object> redInfoIds = byTable.getOrDefault("sim_red_info", new ArrayList<>(1));
        if (!redInfoIds.isEmpty()) {
            for (DynamicObject redInfo : QueryServiceHelper.query("sim_red_info", "id,infocode,invoicecode,invoiceno",
                    new QFilter("id", "in", redInfoIds).toArray())) {
                int row = addRow(model, ConfrimBillInvoiceDTO.TYPE_REDINFO, redInfo.get("id"), billNos.get(redInfo.get("id")));
                model.setValue("infocode", redInfo.getString("infocode"), row);
                model.setValue("invoicecode", redInfo.getString("invoicecode"), row);
                model.setValue("invoiceno", redInfo.getString("invoiceno"), row);
            }
        }
        List<Object> confirmIds = byTable.getOrDefault("sim_red_confirm_bill", new ArrayList<>(1));
        if (!confirmIds.isEmpty()) {
            for (DynamicObject confirm : QueryServiceHelper.query("sim_red_confirm_bill", "id,number,issueinvoiceno",
                    new QFilter("id", "in", confirmIds).toArray())) {
                int row = addRow(model, ConfrimBillInvoiceDTO.TYPE_REDCONFIRMBILL, confirm.get("id"), billNos.get(confirm.get("id")));
                // Confirmation bills reuse the infocode column for their number and the invoiceno
                // column for the issued invoice number.
                model.setValue("infocode", confirm.getString("number"), row);
                model.setValue("invoiceno", confirm.getString("issueinvoiceno"), row);
            }
        }
    }

    /**
     * Creates one row and sets its type, source id and source bill number; the returned index is
     * where callers write the remaining columns.
     */
    private static int addRow(IDataModel model, String type, Object sourceId, String billNo) {
        int row = model.createNewEntryRow(ENTRY);
        model.setValue("type", type, row);
        model.setValue("sourceid", sourceId, row);
        model.setValue("billno", billNo, row);
        return row;
    }

    /** 按发票代码、号码打开发票 */
    public static void invoiceShow(Object invoiceCode, Object invoiceNo, AbstractFormPlugin plugin) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // Without an invoice code, the lookup matches on invoice number alone.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", filter.toArray());
        // An unknown invoice shows a tip naming the number instead of opening a page.
        if (invoice == null) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("发票“%s”不存在。", "OriginalBillRelateInvoicesHelper_0",
                    "imc-sim-formplugin"), invoiceNo));
            return;
        }
        open(plugin, "sim_vatinvoice", invoice.get("id"), ResManager.loadKDString("发票查看", "OriginalBillRelateInvoicesHelper_1", "imc-sim-formplugin"));
    }

    /**
     * Red info tables and confirmation bills open directly by id, without a lookup.
     */
    public static void showRedInfo(Object redInfoId, AbstractFormPlugin plugin) {
        open(plugin, "sim_red_info", redInfoId, ResManager.loadKDString("红字信息表", "OriginalBillRelateInvoicesHelper_2", "imc-sim-formplugin"));
    }

    public static void showRedConfirm(Object redConfirmId, AbstractFormPlugin plugin) {
        open(plugin, "sim_red_confirm_bill", redConfirmId, ResManager.loadKDString("红字确认单", "OriginalBillRelateInvoicesHelper_3", "imc-sim-formplugin"));
    }

    private static void open(AbstractFormPlugin plugin, String formId, Object pk, String caption) {
        // The page id joins the parent page id, form id and primary key, so each record gets its
        // own id under a given parent page.
        ViewUtil.openBillFormPage(plugin, plugin.getView().getPageId() + formId + pk, new HashMap<>(1), formId, formId, caption, pk);
    }
}
