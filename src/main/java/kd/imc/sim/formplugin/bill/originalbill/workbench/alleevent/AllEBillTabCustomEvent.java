/*
 * Handles the bill step of the workbench. It reloads the selected bills from the ids cached by
 * init and stores the chosen merge rule. It previews how many groups that rule makes, and on next
 * step prepares the data for both processing tabs. Non-negative bills are merged and cached as
 * merge bills for the positive tab. Negative bills are merged, turned into match bills, and
 * matched against blue invoices with a fixed default config, then cached for the negative tab. The
 * two relation lists go to the page cache under mergeRelations and matchRelations.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.OriginalBillAllEWorkbenchPlugin;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * 数电工作台“单据”步骤：查询所选单据、选择合并规则、合并预览、下一步（正数单据合并，负数单据合并后匹配蓝票）
 */
public class AllEBillTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * The same string is the event name and the page cache key for the chosen rule id, which
     * applyMergeRule reads back.
     */
    private static final String MERGE_RULE = "bill/changeMergeRule";

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        switch (event) {
            case "bill/queryBill": {
                Map<String, Object> data = new HashMap<>(2);
                data.put("bills", Arrays.stream(loadBills(plugin)).map(AllEBillTabCustomEvent::summary).collect(Collectors.toList()));
                updateCustomControl(plugin, data, event);
                break;
            }
            case MERGE_RULE:
                // The rule id is stored as text. applyMergeRule treats "0" or a missing value as
                // no merge rule.
                putPageCache(plugin, MERGE_RULE, String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(args.get("id"))));
                // No data is sent back, and the control only gets the event name.
                updateCustomControl(plugin, null, event);
                break;
            case "bill/mergebill": {
                DynamicObject[] bills = loadBills(plugin);
                applyMergeRule(plugin, bills);
                Map<String, Object> data = new HashMap<>(2);
                // Only the number of groups that the current rules produce is returned, as a
                // preview. Nothing is merged or cached here.
                data.put("groups", BillMergeMethod.getMergeBillMap(bills, BillMergeMethod.loadMergeRules(bills)).size());
                updateCustomControl(plugin, data, event);
                break;
            }
            case "bill/nextStep":
                nextStep((OriginalBillAllEWorkbenchPlugin) plugin);
                break;
            default:
                unknown(plugin, event);
        }
    }

    /**
     * The ids cached as strings are turned into Long before the full sim_original_bill objects are
     * loaded.
     */
    static DynamicObject[] loadBills(AbstractFormPlugin plugin) {
        return BusinessDataServiceHelper.load(AllEBillWorkbenchCacheHelper.getCacheBillIdList(plugin).stream().map(Long::valueOf).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"));
    }

    static Map<String, Object> summary(DynamicObject bill) {
        Map<String, Object> row = new HashMap<>(8);
        // These are the fields shown in bill rows, with the primary key added as a string.
        for (String field : new String[]{"billno", "buyername", "invoicetype", "invoiceamount", "totaltax", "totalamount", "billproperties"}) {
            row.put(field, bill.get(field));
        }
        row.put("id", String.valueOf(bill.getPkValue()));
        return row;
    }

    /** 选了合并规则时，全部单据按该规则合并 */
    static boolean applyMergeRule(AbstractFormPlugin plugin, DynamicObject[] bills) {
        // For example, a cached "123" sets mergerule 123 on every bill and returns true, while "0"
        // or no value leaves the bills as they are and returns false.
        String ruleId = getPageCacheVal(plugin, MERGE_RULE);
        boolean merge = ruleId != null && !"0".equals(ruleId);
        if (merge) {
            for (DynamicObject bill : bills) {
                // Only the loaded objects in memory are changed, and this method does not save
                // them.
                bill.set("mergerule", Long.valueOf(ruleId));
            }
        }
        return merge;
    }

    /**
     * 下一步：正数单据合并后缓存为待拆分的合并单；负数单据合并后生成匹配单并按发票种类、购销方税号、商品名称、税率匹配蓝票
     */
    public void nextStep(OriginalBillAllEWorkbenchPlugin plugin) {
        DynamicObject[] bills = loadBills(plugin);
        boolean merge = applyMergeRule(plugin, bills);
        // A zero total goes to the positive side, the same split init uses for its counts.
        DynamicObject[] positive = Arrays.stream(bills).filter(b -> b.getBigDecimal("totalamount").signum() >= 0).toArray(DynamicObject[]::new);
        DynamicObject[] negative = Arrays.stream(bills).filter(b -> b.getBigDecimal("totalamount").signum() < 0).toArray(DynamicObject[]::new);
        BillMergeHelper mergeHelper = new BillMergeHelper();
        List<String> mergeIds = new ArrayList<>();
        if (positive.length > 0) {
            MergeResponseDTO response = mergeHelper.mergeBill(new MergeRequestDTO.Builder().bills(positive).mergeBill(merge).build());
            for (DynamicObject mergeBill : response.getBills()) {
                AllEBillWorkbenchCacheHelper.putCacheBill(plugin, "mergebill_", mergeBill);
                mergeIds.add(String.valueOf(mergeBill.getPkValue()));
            }
            // The merge relations are kept as JSON for later steps.
            putPageCache(plugin, "mergeRelations", JSON.toJSONString(response.getRelations()));
        }
        // The list is written even when it is empty, so a repeated next step does not leave merge
        // bill ids from an earlier run.
        AllEBillWorkbenchCacheHelper.putList(plugin, AllEBillWorkbenchCacheHelper.MERGE_BILL_PKS, mergeIds);
        List<String> matchIds = new ArrayList<>();
        if (negative.length > 0) {
            MergeResponseDTO response = mergeHelper.mergeBill(new MergeRequestDTO.Builder().bills(negative).mergeBill(merge).build());
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            MinusBillMatchConfig config = defaultConfig();
            List<String> extFields = matchHelper.getIsvExtFieldList();
            for (DynamicObject mergeBill : response.getBills()) {
                // Each merged negative bill becomes a new match bill in a new match batch.
                DynamicObject matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill, BillMatchDetailPlugin.createMatchBatch());
                MinusBillDTO minusBill = matchHelper.createMinusBillByMatchBill(config, matchBill);
                minusBill.setConfig(config);
                // The set of matched invoice ids starts empty for every bill.
                minusBill.setMatchInvoiceIds(new HashSet<>());
                matchHelper.match(minusBill);
                matchBill.set("matchtarget", "0");
                // The match result is written back into the match bill, with matchtarget set to
                // "0" just before.
                matchHelper.updateMatchBill(extFields, minusBill, matchBill, new HashSet<>());
                AllEBillWorkbenchCacheHelper.putCacheBill(plugin, "matchbill_", matchBill);
                matchIds.add(String.valueOf(matchBill.getPkValue()));
            }
            // AllEBillProcessNegativeTabCustomEvent.relations reads this JSON to build relations
            // and to check the source bills.
            putPageCache(plugin, "matchRelations", JSON.toJSONString(response.getRelations()));
        }
        AllEBillWorkbenchCacheHelper.putList(plugin, AllEBillWorkbenchCacheHelper.MATCH_BILL_PKS, matchIds);
        // When there are no merge bills the workbench moves to the negative tab, otherwise to the
        // positive tab.
        putPageCache(plugin, "currentTab", mergeIds.isEmpty() ? "negative" : "positive");
        Map<String, Object> data = new HashMap<>(4);
        data.put("positiveCount", mergeIds.size());
        data.put("negativeCount", matchIds.size());
        data.put("tab", getPageCacheVal(plugin, "currentTab"));
        updateCustomControl(plugin, data, "bill/nextStep");
    }

    /**
     * The config has id 0, uses amounts as the standard, and matches on invoice type, buyer and
     * seller tax numbers, goods name and tax rate.
     */
    private static MinusBillMatchConfig defaultConfig() {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setId(0L);
        config.setAmountStandard(Boolean.TRUE);
        config.setHeadField(Arrays.asList("invoicetype", "buyertaxno", "salertaxno"));
        config.setItemField(Arrays.asList("goodsname", "taxrate"));
        return config;
    }
}
