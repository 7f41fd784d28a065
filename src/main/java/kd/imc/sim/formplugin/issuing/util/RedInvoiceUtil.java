/*
 * Builds pending red invoices from blue ones. blueInvoiceConvertToRed copies the blue header,
 * negates the header totals, records the blue invoice's code, number, time and type as the
 * original invoice, and clears the issue fields. It then rebuilds the item rows through
 * convertItemsBlueToRed. That method negates quantity, amount, tax and related fields but leaves
 * unit price as it is. It also serves sim_original_bill rows, where the remaining-valid fields are
 * negated too. Because negation works in both directions, the same item method turns red rows back
 * into blue.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;

/**
 * 蓝票转红票：表头金额取反并记录原蓝票信息，明细数量、金额、税额取反（单价不变）
 */
public class RedInvoiceUtil {

    /** 红冲时取反的明细字段 */
    private static final String[] ITEM_NEGATE = {"num", "amount", "tax", "taxamount", "discountamount", "deduction"};
    /** 红冲时取反的表头字段 */
    private static final String[] HEAD_NEGATE = {"invoiceamount", "totaltax", "totalamount", "deduction"};

    private RedInvoiceUtil() {
    }

    /**
     * 由蓝票生成红字待开发票
     *
     * @param newId 是否生成新主键（待保存）
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blue, boolean newId) {
        // A fresh sim_vatinvoice object is the target, so the red invoice is always a VAT invoice
        // even if the blue object came from elsewhere.
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blue, red, false, false, true);
        // When newId is false, the header id stays as the copy step left it; item ids are
        // regenerated either way.
        if (newId) {
            red.set("id", DBServiceHelper.genGlobalLongId());
        }
        // Missing header totals become zero instead of staying null; for example, invoiceamount
        // 100.00 becomes -100.00.
        for (String field : HEAD_NEGATE) {
            red.set(field, negate(blue.getBigDecimal(field)));
        }
        red.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        red.set("originalinvoicecode", blue.getString("invoicecode"));
        red.set("originalinvoiceno", blue.getString("invoiceno"));
        red.set("originalissuetime", blue.get("issuetime"));
        red.set("originalinvoicetype", blue.getString("invoicetype"));
        // The code, number and issue time are cleared because the red invoice has not been issued
        // yet; the blue values survive only in the original* fields set above.
        red.set("invoicecode", "");
        red.set("invoiceno", "");
        red.set("issuetime", null);
        red.set("orderno", UUID.next());
        // The bill number is "200_", then a fresh batch number, then a fixed "_0001" suffix.
        red.set("billno", "200_" + UUID.getBatchNumber() + "_0001");
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        red.set("invoicestatus", "0");
        red.set("remainredamount", BigDecimal.ZERO);
        red.set("printflag", "");
        red.set("downloadflag", "");
        DynamicObjectCollection redItems = red.getDynamicObjectCollection("items");
        // The rows copied from the blue invoice are dropped first, so only the negated copies
        // remain.
        redItems.clear();
        redItems.addAll(convertItemsBlueToRed(red, blue.getDynamicObjectCollection("items"), "sim_vatinvoice"));
        for (DynamicObject item : redItems) {
            // Every row gets a new id, so red rows never share a primary key with the blue rows
            // they were copied from.
            item.set("id", DBServiceHelper.genGlobalLongId());
            // Row type "2" is rewritten to "0"; every other row type is kept.
            item.set("rowtype", "2".equals(item.getString("rowtype")) ? "0" : item.getString("rowtype"));
        }
        return red;
    }

    /**
     * 明细方向取反（蓝转红或红转蓝）：复制每一行，数量、金额、税额取反
     *
     * @param entity 明细所属实体（sim_vatinvoice 或 sim_original_bill）
     */
    public static DynamicObjectCollection convertItemsBlueToRed(DynamicObject head, DynamicObjectCollection items, String entity) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject item : items) {
            // The new row uses the collection's own type when it has one, and otherwise the row's
            // entity name.
            DynamicObject copy = items.getDynamicObjectType() != null ? new DynamicObject(items.getDynamicObjectType())
                    : new DynamicObject(item.getDataEntityType().getName());
            DynamicObjectUtil.copyDynamicObject(item, copy, false, true, true);
            for (String field : ITEM_NEGATE) {
                // A null source field is skipped and keeps whatever the copy gave it; unlike the
                // header, it does not become zero.
                if (item.get(field) != null) {
                    copy.set(field, negate(item.getBigDecimal(field)));
                }
            }
            if ("sim_original_bill".equals(entity)) {
                // For original bills, the remaining-valid fields are always set, and a null
                // becomes zero.
                for (String field : new String[]{"remainvalidamount", "remainvalidtax", "remainvalidnum"}) {
                    copy.set(field, negate(item.getBigDecimal(field)));
                }
            }
            result.add(copy);
        }
        return result;
    }

    private static BigDecimal negate(BigDecimal value) {
        // Null counts as zero; otherwise only the sign flips, for example 12.50 becomes -12.50
        // with the scale kept.
        return value == null ? BigDecimal.ZERO : value.negate();
    }
}
