/*
 * Groups bills for merging according to their merge rule. loadMergeRules loads each distinct
 * non-zero rule that the bills reference. getMergeBillMap then builds a text key for each bill
 * from the rule id, the org, the invoice type and the rule's billmergekey fields, and collects
 * bills with equal keys into one group. Bills without a loaded rule stay on their own.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 单据合并分组：按单据的合并规则（bdm_merge_rule_strategy.billmergekey 逗号分隔的单据字段）取值分组
 */
public class BillMergeMethod {

    /** 合并时除规则字段外必须一致的字段 */
    private static final String[] REQUIRED_FIELDS = {"orgid", "invoicetype"};

    /**
     * @return 合并键 -> 同组单据（保持单据顺序）；无合并规则的单据各自一组
     */
    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills, Map<Object, ? extends Object> mergeRuleMap) {
        // The insertion-ordered map keeps groups in the order in which their first bill appears.
        LinkedHashMap<String, List<DynamicObject>> result = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            long ruleId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"));
            // A null rule map is accepted and leaves every bill ungrouped.
            Object rule = mergeRuleMap == null ? null : mergeRuleMap.get(ruleId);
            StringBuilder key = new StringBuilder();
            if (!(rule instanceof DynamicObject)) {
                // The "single#" prefix plus the bill's own key keeps bills without a rule from
                // sharing a group.
                key.append("single#").append(bill.getPkValue());
            } else {
                // Example: rule 5, org 100, type T1 and billmergekey "buyername" with value B1
                // give the key "5#100#T1#B1".
                key.append(ruleId);
                for (String field : REQUIRED_FIELDS) {
                    key.append('#').append(value(bill, field));
                }
                String fields = ((DynamicObject) rule).getString("billmergekey");
                // A null field list merges on rule id, org and type only; blank names produced by
                // stray commas are skipped.
                if (fields != null) {
                    for (String field : fields.split(",")) {
                        if (!field.trim().isEmpty()) {
                            key.append('#').append(value(bill, field.trim()));
                        }
                    }
                }
            }
            result.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(bill);
        }
        return result;
    }

    /** 单据上的合并规则（bdm_merge_rule_strategy），规则 id -> 规则 */
    public static Map<Object, DynamicObject> loadMergeRules(DynamicObject[] bills) {
        // Bills without a rule yield id 0, which is filtered out before loading.
        Set<Long> ruleIds = Arrays.stream(bills).map(b -> DynamicObjectUtil.getDynamicObjectLongValue(b.get("mergerule")))
                .filter(id -> id != 0L).collect(Collectors.toSet());
        return Arrays.stream(BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("bdm_merge_rule_strategy")))
                .collect(Collectors.toMap(DynamicObject::getPkValue, r -> r));
    }

    private static String value(DynamicObject bill, String field) {
        Object value = bill.get(field);
        // Reference fields contribute their primary key; null becomes an empty string, and text is
        // trimmed.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : String.valueOf(value).trim();
    }
}
