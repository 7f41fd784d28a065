/*
 * Derives an invoice item's zero-tax mark from its rate, preferential flag and policy text.
 * handlerZeroTaxMark reads the three item fields and always overwrites zerotaxmark with the
 * result.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 零税率标识：税率为 0 时按优惠政策取 0 出口退税、1 免税、2 不征税、3 普通零税率；非零税率为空
 */
public class ZeroTaxMarkUtil {

    private ZeroTaxMarkUtil() {
    }

    public static String getZeroTaxMark(Object taxRate, String taxPreMark, String zzstsgl) {
        BigDecimal rate;
        try {
            // Only plain numbers parse: percent text such as "0%" or non-numeric text becomes null
            // and yields "". Through signum, 0.00 counts as zero.
            rate = taxRate == null || taxRate.toString().trim().isEmpty() ? null : new BigDecimal(taxRate.toString().trim());
        } catch (NumberFormatException e) {
            rate = null;
        }
        if (rate == null || rate.signum() != 0) {
            return "";
        }
        if ("1".equals(taxPreMark)) {
            if ("出口退税".equals(zzstsgl)) {
                return "0";
            }
            if ("免税".equals(zzstsgl)) {
                return "1";
            }
            if ("不征税".equals(zzstsgl)) {
                return "2";
            }
        }
        // A zero rate whose flag is not "1", or whose policy is none of the three texts, gets "3".
        return "3";
    }

    /** 按明细的税率、优惠政策设置 zerotaxmark */
    public static void handlerZeroTaxMark(DynamicObject item) {
        item.set("zerotaxmark", getZeroTaxMark(item.get("taxrate"), item.getString("taxpremark"), item.getString("zzstsgl")));
    }
}
