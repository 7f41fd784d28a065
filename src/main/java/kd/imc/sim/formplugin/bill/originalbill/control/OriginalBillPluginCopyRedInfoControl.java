/*
 * Builds a red bill's detail rows from selected blue invoices. copyVatInvoiceDetail clears the
 * entry, appends one row per source item with the descriptive fields copied and the four amount
 * fields negated, then refreshes the grid and header totals. disableControl takes the invoice type
 * from the blue invoice and locks the blue-invoice fields, and isFromRedInfo tells callers whether
 * the rows came from a red info form.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.OriginalBillHelper;

/**
 * 红字单据从蓝票/红字信息表带出：复制蓝票明细为负数明细、锁定蓝票相关字段
 */
public class OriginalBillPluginCopyRedInfoControl {

    private static final String ITEM = "sim_original_bill_item";
    private static final String[] COPY_FIELDS = {"rowtype", "goodsname", "goodscode", "specification", "unit", "taxrate", "unitprice",
            "taxunitprice", "policylogo", "policycontants", "zzstsgl"};
    private static final String[] NEGATE_FIELDS = {"num", "amount", "tax", "taxamount"};

    /** 明细来自红字信息表（选择红字信息表带出或已填写信息表编号） */
    public static boolean isFromRedInfo(AbstractFormPlugin plugin) {
        // True when the page cache holds a non-blank callBackRedInfo or the infocode field is
        // filled.
        return StringUtils.isNotBlank(plugin.getPageCache().get("callBackRedInfo"))
                || StringUtils.isNotBlank(plugin.getModel().getValue("infocode"));
    }

    /** 清空原有明细 */
    public static void deleteRow(AbstractFormPlugin plugin) {
        plugin.getModel().deleteEntryData(ITEM);
    }

    /** 选定蓝票后，发票种类取蓝票的并锁定，原蓝票信息不可再改 */
    public static void disableControl(AbstractFormPlugin plugin, DynamicObject vatInvoice) {
        if (vatInvoice != null && StringUtils.isNotBlank(vatInvoice.getString("invoicetype"))) {
            plugin.getModel().setValue("invoicetype", vatInvoice.getString("invoicetype"));
        }
        plugin.getView().setEnable(Boolean.FALSE, "invoicetype", "blueinvoicecode", "blueinvoiceno", "originalissuetime", "blueinvoicetype");
    }

    /** 复制蓝票明细为负数明细（数量、金额、税额、价税合计取负），并重算表头 */
    public static void copyVatInvoiceDetail(AbstractFormPlugin plugin, DynamicObject[] vatInvoices) {
        IDataModel model = plugin.getModel();
        // Existing rows are deleted before reactions are switched off.
        model.deleteEntryData(ITEM);
        OriginalBillHelper.noReact(plugin.getView());
        try {
            DynamicObjectCollection items = model.getEntryEntity(ITEM);
            for (DynamicObject invoice : vatInvoices) {
                // hsbz is set to "0" for each invoice, the same value every time.
                model.setValue("hsbz", "0");
                for (DynamicObject src : invoice.getDynamicObjectCollection("items")) {
                    DynamicObject item = items.addNew();
                    for (String field : COPY_FIELDS) {
                        item.set(field, src.get(field));
                    }
                    for (String field : NEGATE_FIELDS) {
                        // Quantities and amounts change sign, e.g. num 2 and amount 100 become -2
                        // and -100.
                        item.set(field, src.getBigDecimal(field).negate());
                    }
                    // seq is the collection size after the add, so rows are numbered 1, 2, 3 and
                    // keep counting across invoices; originalinvoiceitemid links each row to its
                    // source item.
                    item.set("seq", items.size());
                    item.set("originalinvoiceitemid", src.getPkValue());
                }
            }
        } finally {
            OriginalBillHelper.react(plugin.getView());
        }
        // Rows added straight to the collection need this refresh to appear on the form.
        plugin.getView().updateView(ITEM);
        OriginalBillPluginControl.countHeadAmount(model);
    }
}
