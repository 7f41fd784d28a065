/*
 * Builds an unsaved sim_vatinvoice from a received invoice. copy walks every property of the
 * source, renames it and writes it to the new object, recursing into entry collections with the
 * item alias map. createInvoiceByRim then fixes the id, issue type, taxed type and red-able
 * balance.
 */
package kd.imc.sim.formplugin.bill.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 收票（进项票池 rim_inv_*）发票转成销项发票结构（sim_vatinvoice，不保存），用于购方申请红字确认单
 */
public class RimInvoiceHelper {

    /** 字段名不是“去掉下划线”对应关系的字段：收票字段 -> 发票字段 */
    private static final Map<String, String> HEAD_ALIAS = new HashMap<>();
    private static final Map<String, String> ITEM_ALIAS = new HashMap<>();

    static {
        HEAD_ALIAS.put("total_tax_amount", "totalamount");
        HEAD_ALIAS.put("tax_amount", "totaltax");
        HEAD_ALIAS.put("saler_account", "salerbank");
        HEAD_ALIAS.put("buyer_account", "buyerbank");
        HEAD_ALIAS.put("saler_address_phone", "saleraddr");
        HEAD_ALIAS.put("buyer_address_phone", "buyeraddr");
        ITEM_ALIAS.put("detail_amount", "amount");
        ITEM_ALIAS.put("tax_amount", "tax");
        ITEM_ALIAS.put("spec_model", "specification");
        ITEM_ALIAS.put("goods_code", "goodscode");
    }

    public static DynamicObject createInvoiceByRim(DynamicObject rimInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        copy(rimInvoice, invoice, HEAD_ALIAS);
        // The id is set after copying, so the result always carries the received invoice's primary
        // key.
        invoice.set("id", rimInvoice.getPkValue());
        invoice.set("issuetype", "0");
        // A taxed type copied from the source is kept; only a missing one defaults to 0.
        if (invoice.get("taxedtype") == null) {
            invoice.set("taxedtype", "0");
        }
        // The whole total starts out as still available for red reversal.
        invoice.set("remainredamount", invoice.getBigDecimal("totalamount"));
        return invoice;
    }

    private static void copy(DynamicObject from, DynamicObject to, Map<String, String> alias) {
        for (IDataEntityProperty property : from.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = from.get(name);
            // The alias is tried first; otherwise underscores are dropped, so invoice_code becomes
            // invoicecode while total_tax_amount becomes totalamount by alias.
            String target = alias.getOrDefault(name, name.replace("_", ""));
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(target);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject item = rows.addNew();
                    // Rows at every nesting depth use ITEM_ALIAS, whatever map their parent used.
                    copy(row, item, ITEM_ALIAS);
                    if (item.get("taxamount") == null && item.get("amount") != null) {
                        // A missing taxamount is filled from amount plus tax, e.g. 100 + 13 = 113.
                        item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
                    }
                }
            } else {
                to.set(target, value);
            }
        }
    }
}
