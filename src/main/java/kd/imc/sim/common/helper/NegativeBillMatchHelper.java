/*
 * Derives push status and tax deviation for a match bill whose sim_original_bill_item rows each
 * hold matched blue invoice lines in subentryentity. changePushStatus counts pushed lines per row
 * and over the whole bill, and writes each level through the shared status rule. setTaxDeviation
 * compares the summed absolute line taxes with each row's absolute tax and totals the differences
 * on the header. Both methods change the passed object only and do not save it.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 负数单据匹配单（sim_match_bill）：推送状态、税差
 */
public class NegativeBillMatchHelper {

    /** 推送状态：未推送 */
    public static final String PUSH_NONE = "-1";
    /** 推送状态：已推送 */
    public static final String PUSH_DONE = "1";
    /** 推送状态：部分推送 */
    public static final String PUSH_PART = "2";

    private static final String ITEM = "sim_original_bill_item";

    private NegativeBillMatchHelper() {
    }

    /**
     * 由匹配到的蓝票行（subentryentity.pushstatus）汇总明细与表头的推送状态：
     * 全部已推送为 1，全部未推送为 -1，其余为部分推送 2
     */
    public static void changePushStatus(DynamicObject matchBill) {
        int pushed = 0;
        int total = 0;
        for (DynamicObject item : matchBill.getDynamicObjectCollection(ITEM)) {
            DynamicObjectCollection subs = item.getDynamicObjectCollection("subentryentity");
            // Counts lines whose pushstatus equals PUSH_DONE; any other value, including null,
            // counts as not pushed.
            int itemPushed = (int) subs.stream().filter(sub -> PUSH_DONE.equals(sub.getString("pushstatus"))).count();
            item.set("pushstatus", status(itemPushed, subs.size()));
            pushed += itemPushed;
            total += subs.size();
        }
        // The header status uses totals over all rows, so one fully pushed row plus one unpushed
        // row gives 2.
        matchBill.set("pushstatus", status(pushed, total));
    }

    private static String status(int pushed, int total) {
        // This check comes first, so a row with no lines (0 of 0) reads as unpushed rather than
        // pushed.
        if (pushed == 0) {
            return PUSH_NONE;
        }
        return pushed == total ? PUSH_DONE : PUSH_PART;
    }

    /**
     * 税差：单据明细税额与匹配到的蓝票行税额之差（按绝对值），明细写 taxdeviation，表头合计写 maintaxdeviation
     */
    public static void setTaxDeviation(DynamicObject matchBill) {
        BigDecimal mainDeviation = BigDecimal.ZERO;
        for (DynamicObject item : matchBill.getDynamicObjectCollection(ITEM)) {
            DynamicObjectCollection subs = item.getDynamicObjectCollection("subentryentity");
            if (subs.isEmpty()) {
                item.set("taxdeviation", BigDecimal.ZERO);
                continue;
            }
            BigDecimal subTax = BigDecimal.ZERO;
            for (DynamicObject sub : subs) {
                subTax = subTax.add(sub.getBigDecimal("oriitemtax").abs());
            }
            // Example: row tax -13 with lines -10 and -2.5 gives 13 - 12.5 = 0.5. A negative
            // result means the lines carry more tax than the row.
            BigDecimal deviation = item.getBigDecimal("tax").abs().subtract(subTax);
            item.set("taxdeviation", deviation);
            mainDeviation = mainDeviation.add(deviation);
        }
        matchBill.set("maintaxdeviation", mainDeviation);
    }
}
