/*
 * Matches negative billing applications against blue invoices and collects the match bills that
 * came out successful, as the first stage of the auto-issue handler chain. execute calls match,
 * which sends one MatchRequest per organisation to NegativeBillMatchService. It then reads the
 * match bill ids back through sim_matchbill_relation and loads those bills, keeping only full or
 * partial successes. A non-empty result goes to handleMatchBills, the hook that subclasses
 * override to go on to red confirmation bills, upload and issuing. The auto-issue setting held in
 * autoIssue supplies merge mode, rules and red reason, so set it before execute.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import kd.imc.sim.formplugin.bill.matchbill.service.NegativeBillMatchService;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;

/**
 * 负数开票申请单自动处理（下推类型 2）：按自动开票设置的匹配规则匹配蓝票，生成匹配单。
 * 子类在匹配之后继续生成、上传红字确认单，生成红字待开发票并开具。
 */
public class BillAutoMatchHandler {

    /**
     * Protected so that every subclass in the chain logs through the same logger.
     */
    protected static final Log LOGGER = LogFactory.getLog(BillAutoMatchHandler.class);

    /**
     * The auto-issue setting record. It may stay null, in which case match sends no rule ids, no
     * merge flags and a null red reason.
     */
    private DynamicObject autoIssue;

    public void setAutoIssue(DynamicObject autoIssue) {
        this.autoIssue = autoIssue;
    }

    public DynamicObject getAutoIssue() {
        return autoIssue;
    }

    /** 红冲原因：自动开票设置上的红冲原因 */
    protected String getRedReason() {
        return autoIssue == null ? null : autoIssue.getString("redreason");
    }

    public void execute(List<DynamicObject> bills) {
        // A null or empty list does nothing and never reaches handleMatchBills.
        if (bills == null || bills.isEmpty()) {
            return;
        }
        List<DynamicObject> matchBills = match(bills);
        // Covers both no match found and every organisation's match throwing; only the bill
        // numbers are logged.
        if (matchBills.isEmpty()) {
            LOGGER.info("自动开票未匹配到蓝票:" + bills.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
            return;
        }
        handleMatchBills(matchBills);
    }

    /**
     * 按组织发起匹配，返回单据关联的匹配成功（含部分成功）的匹配单
     */
    protected List<DynamicObject> match(List<DynamicObject> bills) {
        // LinkedHashMap keeps organisations in the order their first bill appears. allIds keeps
        // every bill for the relation lookup later.
        Map<Long, List<Long>> orgBills = new LinkedHashMap<>();
        List<Long> allIds = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            allIds.add(id);
            orgBills.computeIfAbsent(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), k -> new ArrayList<>()).add(id);
        }
        // mergeflag chooses the merge mode: "2" merges bills only, "3" merges details only, "4"
        // does both, and any other value or null does neither. For example, "4" sets both flags
        // below to true, and "3" gives mergeBill=false and mergeBillDetail=true.
        String mergeFlag = autoIssue == null ? null : autoIssue.getString("mergeflag");
        for (Map.Entry<Long, List<Long>> entry : orgBills.entrySet()) {
            MatchRequest request = new MatchRequest();
            request.setPks(new ArrayList<>(entry.getValue()));
            request.setOrgId(entry.getKey());
            request.setMergeBill("2".equals(mergeFlag) || "4".equals(mergeFlag));
            request.setMergeBillDetail("3".equals(mergeFlag) || "4".equals(mergeFlag));
            if (autoIssue != null) {
                request.setMatchRule(DynamicObjectUtil.getDynamicObjectLongValue(autoIssue.get("matchrule")));
                request.setMatchRedConfirmRule(DynamicObjectUtil.getDynamicObjectLongValue(autoIssue.get("matchconfig")));
            }
            request.setRedreason(getRedReason());
            // The request itself never asks the match service to issue; any further steps come
            // from handleMatchBills overrides.
            request.setAutoIssue(false);
            try {
                new NegativeBillMatchService().beginMatch(request);
            } catch (Exception e) {
                LOGGER.error("自动开票匹配蓝票失败，组织:" + entry.getKey(), e);
            }
        }
        Set<Long> matchBillIds = new LinkedHashSet<>();
        // The lookup covers all bill ids, even those of organisations whose match threw, so match
        // bills linked before this run are picked up too.
        for (DynamicObject relation : ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation", "sbillid,tbillid", "sbillid", allIds)) {
            // Relations with a tbillid of 0 point at no match bill and are dropped; the set
            // removes duplicate match bills shared by several source bills.
            if (relation.getLong("tbillid") != 0L) {
                matchBillIds.add(relation.getLong("tbillid"));
            }
        }
        List<DynamicObject> matchBills = new ArrayList<>(matchBillIds.size());
        // Returns early so that batchLoad is never called with an empty id list.
        if (matchBillIds.isEmpty()) {
            return matchBills;
        }
        for (DynamicObject matchBill : ImcBusinessDataServiceHelper.batchLoad("sim_match_bill", MatchBillRedHelper.SELECT_FIELD, "id",
                new ArrayList<>(matchBillIds))) {
            // Only MATCH_SUCCESS and MATCH_PART_SUCCESS pass; a match bill in any other status is
            // loaded but left out.
            String status = matchBill.getString("matchstatus");
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(status)
                    || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(status)) {
                matchBills.add(matchBill);
            }
        }
        return matchBills;
    }

    /** 匹配完成后的处理：本类型只匹配，记录匹配结果 */
    protected void handleMatchBills(List<DynamicObject> matchBills) {
        LOGGER.info("自动开票匹配完成，匹配单:" + matchBills.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
    }
}
