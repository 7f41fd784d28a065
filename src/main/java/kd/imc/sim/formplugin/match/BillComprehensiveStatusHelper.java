/*
 * Derives the combined status of original bills from one match bill. The public save method finds
 * the source bills through sim_matchbill_relation, copies the match bill's match status onto them,
 * sets the combined status and saves. The second public method only sets the status in memory,
 * leaving the save to the caller. getComprehensiveStatus reads the match status, the match target
 * and both sub-entry collections, so the match bill must be loaded with at least the fields in
 * SELECT_FIELD.
 */
package kd.imc.sim.formplugin.match;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 根据匹配单的匹配结果、下推状态计算原始单据的综合状态
 * 综合状态：01 待开票（已匹配未下推）、03 匹配失败、21 部分开票、22 已开票
 */
public class BillComprehensiveStatusHelper {

    /** 加载匹配单时计算综合状态需要的字段 */
    public static final String SELECT_FIELD = String.join(",", "id", "billno", "matchstatus", "matchtarget", "pushdownstatus",
            "sim_original_bill_item.itemmatchstatus", "sim_original_bill_item.subentryentity.pushstatus",
            "sim_original_bill_item.confirmsubentryentity.confirmissuestatus");

    /**
     * 按匹配单重新计算其来源原始单据的匹配状态与综合状态，并保存原始单据
     */
    public void setBillComprehensiveStatusByMatchBill(DynamicObject matchBill) {
        // Relation rows whose target is this match bill give the source bill ids. A merged match
        // bill can have several sources, and duplicates are removed next.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_matchbill_relation", "sbillid",
                new QFilter("tbillid", "=", matchBill.getPkValue()).toArray());
        List<Object> billIds = relations.stream().map(r -> r.get("sbillid")).distinct().collect(Collectors.toList());
        // With no source bills, nothing is loaded or saved.
        if (billIds.isEmpty()) {
            return;
        }
        // Only the two fields that get changed are loaded, so the update writes just those.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "matchstatus,comprehensivestatus",
                new QFilter("id", "in", billIds).toArray());
        Arrays.stream(bills).forEach(bill -> bill.set("matchstatus", matchBill.get("matchstatus")));
        setBillsComprehensiveStatusByMatchBill(matchBill, bills);
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * 按匹配单设置给定原始单据的综合状态（不保存）
     */
    public void setBillsComprehensiveStatusByMatchBill(DynamicObject matchBill, DynamicObject[] bills) {
        // The status is computed once and shared by every bill, because all of them hang off the
        // same match bill.
        String status = getComprehensiveStatus(matchBill);
        for (DynamicObject bill : bills) {
            bill.set("comprehensivestatus", status);
        }
    }

    /**
     * 匹配成功/部分成功：按开具情况取 22（全部开具）、21（部分开具）或 01（待开票）；其余为 03（匹配失败/未处理）
     */
    static String getComprehensiveStatus(DynamicObject matchBill) {
        String matchStatus = matchBill.getString("matchstatus");
        if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)
                && !MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
            // Every match status other than success or partial success, such as failed or
            // unprocessed, maps to "03".
            return "03";
        }
        boolean issued = false, notIssued = false;
        // For match target "1" or "2", the confirm sub-entries decide what is issued; for any
        // other target, the push sub-entries do.
        boolean confirmTarget = "1".equals(matchBill.getString("matchtarget")) || "2".equals(matchBill.getString("matchtarget"));
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            if (confirmTarget) {
                for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                    // A confirm row with confirmissuestatus "0" counts as issued, and any other
                    // value counts as not issued.
                    if ("0".equals(sub.getString("confirmissuestatus"))) issued = true; else notIssued = true;
                }
            } else {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    // Only pushstatus "1" counts as issued, so "-1", "0" or empty all count as not
                    // issued.
                    if ("1".equals(sub.getString("pushstatus"))) issued = true; else notIssued = true;
                }
            }
        }
        if (issued) {
            // If one row is issued and one is not, the result is "21". If every row is issued but
            // the match was only partially successful, it is also "21". If every row is issued and
            // the match fully succeeded, the result is "22".
            return notIssued || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus) ? "21" : "22";
        }
        // Nothing issued, including the case where there are no sub rows at all, gives "01".
        return "01";
    }
}
