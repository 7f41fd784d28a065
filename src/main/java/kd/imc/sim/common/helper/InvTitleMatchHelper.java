/*
 * Fills blank buyer contact fields on imported rows from the buyer title saved under the same name
 * in an organisation. Titles come from InvoiceTitleCacheHelper, and FIELD_MAP pairs each row key
 * with the title field that supplies it.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.helper.cache.InvoiceTitleCacheHelper;

/**
 * 导入的单据按购方名称匹配购方抬头，补齐为空的购方税号、地址电话、银行账号、手机、邮箱
 */
public class InvTitleMatchHelper {

    /**
     * Pairs of row key and title field; the last two are the only ones filled for individual
     * buyers.
     */
    private static final String[][] FIELD_MAP = {{"buyertaxno", "taxno"}, {"buyeraddr", "addr"}, {"buyerbank", "openingbank"},
            {"buyerphone", "mobilephone"}, {"buyeremail", "email"}};

    private InvTitleMatchHelper() {
    }

    /** 个人购方（buyerproperty 为 1）只补手机与邮箱 */
    public static void matchInvTitle(List<Map<String, Object>> invoiceList, Long orgId) {
        if (invoiceList == null || orgId == null) {
            return;
        }
        Map<String, DynamicObject> titles = new HashMap<>(invoiceList.size());
        for (Map<String, Object> invoice : invoiceList) {
            Object buyerName = invoice.get("buyername");
            if (buyerName == null || StringUtils.isBlank(buyerName.toString())) {
                continue;
            }
            // computeIfAbsent does not store a null result, so a name with no matching title is
            // looked up again for every row that carries it.
            DynamicObject title = titles.computeIfAbsent(buyerName.toString(),
                    name -> InvoiceTitleCacheHelper.getInvoiceTitleByBuyerName(orgId, name));
            if (title == null) {
                continue;
            }
            // String.valueOf turns a missing buyerproperty into the text null, so such rows count
            // as non-individual.
            boolean person = "1".equals(String.valueOf(invoice.get("buyerproperty")));
            for (String[] field : FIELD_MAP) {
                Object old = invoice.get(field[0]);
                boolean personField = "buyerphone".equals(field[0]) || "buyeremail".equals(field[0]);
                // A field is written only when it is blank on the row, allowed for this buyer type
                // and non-blank on the title.
                if ((old == null || StringUtils.isBlank(old.toString())) && (!person || personField)
                        && StringUtils.isNotBlank(title.getString(field[1]))) {
                    invoice.put(field[0], title.getString(field[1]));
                }
            }
        }
    }
}
