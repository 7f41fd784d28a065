/*
 * Adds a display rate to every map in a preview structure that carries a non-blank taxrate.
 * dealProcessInvoiceAndItem handles one map, then passes each value to deal, which recurses into
 * nested maps and collection elements. getShow builds the displayed text.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 预览数据中的税率显示：零税率按优惠政策显示“免税”“不征税”“出口退税”，其余显示百分比
 */
public class ZeroTaxRateShowHelper {

    private ZeroTaxRateShowHelper() {
    }

    /** 遍历拆分结果中的发票及明细（任意层级的 Map/集合），为带 taxrate 的数据加上 taxrateshow */
    @SuppressWarnings("unchecked")
    public static void dealProcessInvoiceAndItem(Map<String, Object> processMap) {
        if (processMap == null) {
            return;
        }
        Object rate = processMap.get("taxrate");
        if (rate != null && !rate.toString().trim().isEmpty()) {
            processMap.put("taxrateshow", getShow(rate.toString().trim(), processMap.get("taxpremark"), processMap.get("zzstsgl")));
        }
        // The values are copied to an array first, so the walk runs over a fixed set.
        for (Object value : processMap.values().toArray()) {
            deal(value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deal(Object value) {
        if (value instanceof Map) {
            dealProcessInvoiceAndItem((Map<String, Object>) value);
        } else if (value instanceof Collection) {
            for (Object o : (Collection<Object>) value) {
                deal(o);
            }
        }
    }

    static String getShow(String rate, Object taxPreMark, Object zzstsgl) {
        BigDecimal value;
        try {
            value = TaxCalcUtil.parseRate(rate);
        } catch (NumberFormatException e) {
            return rate;
        }
        String policy = zzstsgl == null ? "" : zzstsgl.toString();
        // taxPreMark passes through String.valueOf, so both "1" and the number 1 match, while null
        // does not.
        if (value.signum() == 0 && "1".equals(String.valueOf(taxPreMark))
                && ("免税".equals(policy) || "不征税".equals(policy) || "出口退税".equals(policy))) {
            return policy;
        }
        // Examples: "0.13" gives "13%", "0.015" gives "1.5%", and a zero rate without a matching
        // policy gives "0%". Unparseable text is returned unchanged.
        return value.movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }
}
