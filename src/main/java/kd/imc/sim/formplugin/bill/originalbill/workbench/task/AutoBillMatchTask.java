/*
 * Turns one match-scheme record into a MinusBillMatchConfig, which is used to match negative bills
 * to blue invoices. The scheme id is copied across, matchbasis chooses quantity or amount
 * matching, and the private fields helper parses the head and item field lists from
 * comma-separated strings.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

/**
 * 负数单据自动匹配蓝票：匹配方案（bdm_match_ori_inv_setting）转匹配配置
 */
public class AutoBillMatchTask {

    /**
     * 匹配方案 -> 匹配配置：headfield/itemfield 为逗号分隔的匹配字段，matchbasis 为 "1" 时按数量匹配，否则按金额匹配
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(setting.getLong("id"));
        // Only the exact value "1" selects quantity matching; null, blank or any other value
        // leaves amount matching on.
        config.setAmountStandard(!"1".equals(setting.getString("matchbasis")));
        config.setHeadField(fields(setting.getString("headfield")));
        config.setItemField(fields(setting.getString("itemfield")));
        return config;
    }

    private static List<String> fields(String value) {
        // Null or blank input yields an empty, mutable list rather than null, so callers can
        // iterate or add without a null check.
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>(1);
        }
        // Each piece is trimmed and empty pieces are dropped, so " a, ,b" becomes [a, b].
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
