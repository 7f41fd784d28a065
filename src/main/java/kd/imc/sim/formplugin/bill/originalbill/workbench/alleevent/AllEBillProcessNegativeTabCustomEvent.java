/*
 * Runs the negative processing step on the match bills that AllEBillTabCustomEvent.nextStep cached
 * under the matchbill_ prefix. One event lists those bills, and another resets one bill's
 * matching. nextStep either goes through the process plugin's confirmations or runs directly. It
 * keeps fully matched bills, plus partly matched ones when asked, and checks that their source
 * bills are unchanged. It then saves them with their source relations, marks the matched blue
 * invoices as occupied, and builds red invoices. The red invoice ids go to redInvoiceIdPks for the
 * negative preview. The source relations are read from the page cache entry matchRelations.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.formplugin.bill.originalbill.workbench.OriginalBillAllEWorkbenchProcessPlugin;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * 数电工作台负数处理：查询匹配单（process/negative/queryNegativeBill）、取消匹配（process/negative/cancelMatch）、
 * 下一步（保存匹配单并按匹配到的蓝票生成红字待开发票）
 */
public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        switch (event) {
            case "process/negative/queryNegativeBill": {
                Map<String, Object> data = new HashMap<>(2);
                // Each cached match bill becomes a summary row with its id as a string.
                data.put("bills", matchBills(plugin).stream().map(AllEBillProcessNegativeTabCustomEvent::summary).collect(Collectors.toList()));
                updateCustomControl(plugin, data, event);
                break;
            }
            case "process/negative/cancelMatch": {
                // The id comes from args; a missing id reads as 0 through getLongValue, and a bill
                // not found in the cache raises an error naming the raw id.
                DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(plugin, args.getLongValue("id"));
                if (matchBill == null) {
                    throw new KDBizException("匹配单不存在：" + args.getString("id"));
                }
                // Cancelling clears the matched detail rows under every item and sets every item
                // and the header back to UN_PROCESS. The matched amount, tax, total and invoice
                // count are all set to zero.
                matchBill.getDynamicObjectCollection("sim_original_bill_item").forEach(item -> {
                    item.getDynamicObjectCollection("subentryentity").clear();
                    item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
                });
                matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
                matchBill.set("matchamount", java.math.BigDecimal.ZERO);
                matchBill.set("matchtax", java.math.BigDecimal.ZERO);
                matchBill.set("matchtotalamount", java.math.BigDecimal.ZERO);
                matchBill.set("matchinvoicenum", 0);
                // The reset bill is stored back under the matchbill_ prefix, which is where
                // matchBills and nextStep read it from.
                AllEBillWorkbenchCacheHelper.putCacheBill(plugin, "matchbill_", matchBill);
                updateCustomControl(plugin, summary(matchBill), event);
                break;
            }
            case "process/negative/nextStep":
                // On the process plugin the step first passes the tax-difference and partial-match
                // questions. Any other plugin runs nextStep at once, with partial matches
                // included.
                if (plugin instanceof OriginalBillAllEWorkbenchProcessPlugin) {
                    ((OriginalBillAllEWorkbenchProcessPlugin) plugin).negative1NextStep();
                } else {
                    nextStep(plugin, true);
                }
                break;
            default:
                unknown(plugin, event);
        }
    }

    /**
     * Follows the cached id order. Ids whose bill is no longer in the cache are skipped, so the
     * result may be shorter than the id list.
     */
    public static List<DynamicObject> matchBills(AbstractFormPlugin plugin) {
        List<DynamicObject> list = new ArrayList<>();
        for (String id : AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(plugin)) {
            DynamicObject bill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(plugin, Long.parseLong(id));
            if (bill != null) {
                list.add(bill);
            }
        }
        return list;
    }

    /** 与匹配的蓝票存在税额尾差的匹配单编号，逗号分隔 */
    public static String taxDiffBillNos(AbstractFormPlugin plugin) {
        // The result is an empty string when no bill has a deviation. For example, bills B1
        // (0.01), B2 (0) and B3 (-0.02) give "B1,B3".
        return matchBills(plugin).stream().filter(b -> b.getBigDecimal("maintaxdeviation").signum() != 0).map(b -> b.getString("billno"))
                .collect(Collectors.joining(","));
    }

    /**
     * Only the fields the control shows are copied, with the primary key added as a string.
     */
    private static Map<String, Object> summary(DynamicObject matchBill) {
        Map<String, Object> row = new HashMap<>(8);
        for (String field : new String[]{"billno", "applytotalamount", "matchtotalamount", "matchstatus", "matchinvoicenum", "maintaxdeviation"}) {
            row.put(field, matchBill.get(field));
        }
        row.put("id", String.valueOf(matchBill.getPkValue()));
        return row;
    }

    /**
     * 下一步：保存匹配成功的匹配单（includePart 为 true 时含部分匹配），并生成红字待开发票，进入负数预览
     */
    public void nextStep(AbstractFormPlugin plugin, boolean includePart) {
        List<DynamicObject> chosen = new ArrayList<>();
        for (DynamicObject matchBill : matchBills(plugin)) {
            String status = matchBill.getString("matchstatus");
            // Because && binds tighter than ||, MATCH_SUCCESS bills are always taken, and
            // MATCH_PART_SUCCESS bills are taken only when includePart is true. Unprocessed bills
            // are never taken.
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(status)
                    || includePart && MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(status)) {
                chosen.add(matchBill);
            }
        }
        if (chosen.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有匹配到蓝票的负数单据。", "AllEBillProcessNegativeTabCustomEvent_0", "imc-sim-formplugin"));
        }
        // The source bills are checked before anything is saved, so a bill changed by another user
        // stops the step without a partial save.
        checkBillIsOtherCanceld(plugin, chosen.stream().map(b -> b.getLong("id")).collect(Collectors.toSet()));
        // Here exit is false, so the match bill id list stays cached after the save.
        saveMatchInvioce(plugin, chosen, false);
        List<DynamicObject> reds = new ArrayList<>();
        // batchMatchBillRed fills reds with the red invoices it builds from the chosen match
        // bills.
        new MatchBillRedHelper().batchMatchBillRed(chosen.toArray(new DynamicObject[0]), reds, "", null, false);
        // These ids are what AllEBillPreviewNegativeTabCustomEvent submits and what the negative
        // result panel polls.
        AllEBillWorkbenchCacheHelper.putList(plugin, "redInvoiceIdPks", reds.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        putPageCache(plugin, "currentTab", "negative");
        Map<String, Object> data = new HashMap<>(2);
        data.put("redInvoiceIds", reds.stream().map(r -> String.valueOf(r.getPkValue())).collect(Collectors.toList()));
        updateCustomControl(plugin, data, "process/negative/nextStep");
    }

    /**
     * 保存匹配单、单据与匹配单的关系，占用匹配到的蓝票并更新来源单据的匹配状态与综合状态；exit 为 true（退出工作台时保存）时清除缓存
     */
    public void saveMatchInvioce(AbstractFormPlugin plugin, List<DynamicObject> matchBills, boolean exit) {
        // Only relations whose target id is one of the saved match bills are turned into
        // sim_matchbill_relation records.
        Set<Long> matchIds = matchBills.stream().map(b -> b.getLong("id")).collect(Collectors.toSet());
        List<DynamicObject> relations = new ArrayList<>();
        for (BillRelationDTO dto : relations(plugin)) {
            if (matchIds.contains(dto.gettBillId())) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
                relation.set("sbillid", dto.getsBillId());
                relation.set("sbillno", dto.getsBillNo());
                relation.set("tbillid", dto.gettBillId());
                relation.set("tbillno", dto.gettBillNo());
                relations.add(relation);
            }
        }
        // Blue invoice ids are collected from every matched detail row. The Set keeps an invoice
        // matched by several items from being counted twice.
        Set<Long> invoiceIds = new HashSet<>();
        matchBills.forEach(b -> b.getDynamicObjectCollection("sim_original_bill_item")
                .forEach(item -> item.getDynamicObjectCollection("subentryentity").forEach(sub -> invoiceIds.add(sub.getLong("oriinvoiceid")))));
        // The match bills and relations are saved before the invoices are marked occupied and the
        // source bill status is updated.
        ImcSaveServiceHelper.save(matchBills);
        ImcSaveServiceHelper.save(relations);
        new MinusBillMatchHelper().updateInvoiceOccupyStatus(invoiceIds, "1", "sim_vatinvoice");
        BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
        matchBills.forEach(statusHelper::setBillComprehensiveStatusByMatchBill);
        // When exit is true, dropping MATCH_BILL_PKS empties the cached list, so later lookups
        // find no match bills.
        if (exit) {
            plugin.getPageCache().remove(AllEBillWorkbenchCacheHelper.MATCH_BILL_PKS);
        }
    }

    /**
     * matchRelations holds the relations as JSON. When the entry is absent, the result is an empty
     * list, so no relations are saved and the other-user check is skipped.
     */
    private static List<BillRelationDTO> relations(AbstractFormPlugin plugin) {
        String json = getPageCacheVal(plugin, "matchRelations");
        return json == null ? new ArrayList<>(1) : JSON.parseArray(json, BillRelationDTO.class);
    }

    /**
     * 工作台打开后来源单据被其他人删除、搁置或已申请开票时不能再保存
     */
    public void checkBillIsOtherCanceld(AbstractFormPlugin plugin, Set<Long> matchBillIds) {
        // The source bill ids are those linked to the given match bills through the cached
        // relations.
        Set<Long> billIds = relations(plugin).stream().filter(r -> matchBillIds.contains(r.gettBillId())).map(BillRelationDTO::getsBillId)
                .collect(Collectors.toSet());
        if (billIds.isEmpty()) {
            return;
        }
        // Only billno, confirmstate and validstate are loaded, and that is enough for the check
        // below.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "billno,confirmstate,validstate",
                new QFilter("id", "in", billIds).toArray());
        List<String> changed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // A bill counts as changed when confirmstate is anything but "0" or when validstate is
            // "1".
            if (!"0".equals(bill.getString("confirmstate")) || "1".equals(bill.getString("validstate"))) {
                changed.add(bill.getString("billno"));
            }
        }
        // Fewer loaded bills than ids means some were deleted, and those do not appear in the
        // message. For example, 3 ids with 2 loaded and both unchanged throw with an empty bill
        // list.
        if (bills.length < billIds.size() || !changed.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据已被其他用户处理（删除、搁置或已申请）：%s，请重新打开工作台。",
                    "AllEBillProcessNegativeTabCustomEvent_1", "imc-sim-formplugin"), String.join(",", changed)));
        }
    }
}
