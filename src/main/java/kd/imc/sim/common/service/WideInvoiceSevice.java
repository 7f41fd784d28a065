/*
 * Mirrors selected status fields of an invoice into a row of sim_vatinvoice_wide keyed by
 * invoiceid, but only for seller tax numbers switched on in configuration. addInvoiceToWide first
 * asks isWideTable, then loads the existing wide rows or creates one, copies the fields across and
 * saves.
 */
package kd.imc.sim.common.service;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票宽表：开启宽表的销方税号（配置 sim_wide_invoice.taxnos，逗号分隔，all 表示全部），
 * 其发票的状态同步一份到宽表，按 invoiceid 关联
 */
public class WideInvoiceSevice {

    public static final String WIDE_INVOICE = "sim_vatinvoice_wide";

    /**
     * Serves as both the load field list and the copy list, so a field added here must exist on
     * both entities.
     */
    private static final String[] SYNC_FIELDS = {"salertaxno", "issuetype", "issuestatus", "invoicestatus", "invoiceno",
            "invoicecode", "occupystatus"};

    private WideInvoiceSevice() {
    }

    /** 该销方税号是否启用宽表 */
    public static boolean isWideTable(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        java.util.Set<String> taxNos = ImcConfigUtil.getConfigStringArray("sim_wide_invoice", "taxnos");
        // The token "all" enables every tax number; otherwise only an exact match does.
        return taxNos.contains("all") || taxNos.contains(taxNo);
    }

    /** 把发票当前的状态写入宽表：已有的行更新，没有则新增；未启用宽表的税号不处理 */
    public static void addInvoiceToWide(DynamicObject invoice) {
        if (invoice == null || !isWideTable(invoice.getString("salertaxno"))) {
            return;
        }
        Object invoiceId = invoice.get("id");
        DynamicObject[] wides = BusinessDataServiceHelper.load(WIDE_INVOICE, "invoiceid," + String.join(",", SYNC_FIELDS),
                new QFilter("invoiceid", "=", invoiceId).toArray());
        // With no existing row, a new one is created and linked to the invoice; if several rows
        // share the invoiceid, all of them are updated.
        if (wides.length == 0) {
            wides = new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject(WIDE_INVOICE)};
            wides[0].set("invoiceid", invoiceId);
        }
        for (DynamicObject wide : wides) {
            for (String field : SYNC_FIELDS) {
                // Null values are skipped, so a field that becomes null on the invoice keeps its
                // old value in the wide row.
                if (invoice.get(field) != null) {
                    wide.set(field, invoice.get(field));
                }
            }
        }
        // One save call covers both the new row and updated rows.
        ImcSaveServiceHelper.save(wides);
    }
}
