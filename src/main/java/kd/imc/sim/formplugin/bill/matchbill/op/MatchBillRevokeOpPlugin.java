/*
 * Cancels the matches recorded on match bills inside the operation transaction.
 * beginOperationTransaction reloads each bill in full and sorts it as unpushed or partly pushed.
 * For targets "1" and "2" it reads the status from the red confirm sub-rows; for other targets it
 * uses the stored push status. Each group goes to its own revoke routine, and both routines fill
 * two shared ID sets: original invoice IDs and red confirm bill IDs. Those sets are then used to
 * release invoice occupation and to roll back the red confirm bills.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRollbackOp;

/**
 * 取消匹配 操作插件
 */
public class MatchBillRevokeOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds push status and id to the loaded fields. The transaction still reloads every bill
        // in full by primary key, because it needs the entries and sub-entries as well.
        e.getFieldKeys().add("pushdownstatus");
        e.getFieldKeys().add("id");
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] matchBills = e.getDataEntities();
        // Reloads by primary key with the whole sim_match_bill type, so matchtarget, the item
        // entries and both kinds of sub-entry are present for the checks below.
        DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(Arrays.stream(matchBills).map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        List<DynamicObject> unPushBills = new ArrayList<>(matchBillArr.length);
        List<DynamicObject> partPushBills = new ArrayList<>(matchBillArr.length);

        for (DynamicObject matchBill : matchBillArr) {
            String pushStatus;
            String matchTarget = matchBill.getString("matchtarget");
            // Targets "1" and "2" take their status from getIssueStatus; other targets use
            // pushdownstatus. A status of "2", or any value other than "0" or "1", puts the bill
            // in neither list, so that bill is left untouched.
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                pushStatus = getIssueStatus(matchBill);
            } else {
                pushStatus = matchBill.getString("pushdownstatus");
            }
            if ("1".equals(pushStatus)) {
                partPushBills.add(matchBill);
            } else if ("0".equals(pushStatus)) {
                //进项未下推的可能存在行下推状态
                DynamicObjectCollection billItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                // A bill marked "0" still counts as partly pushed if any sub-row under any item
                // has pushstatus "1"; only bills with no such row are fully revoked.
                boolean hasPushItem = billItems.stream()
                        .flatMap(item -> item.getDynamicObjectCollection("subentryentity").stream())
                        .anyMatch(oriItem -> "1".equals(oriItem.getString("pushstatus")));
                if (hasPushItem) {
                    partPushBills.add(matchBill);
                } else {
                    unPushBills.add(matchBill);
                }
            }

        }
        // Both revoke routines add to these shared sets, so an ID reached from several bills is
        // handled once below.
        Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillArr.length);
        Set<Long> confirmIdSet = new HashSet<>(matchBillArr.length);
        if(unPushBills.size() > 0) {
            upPushBillRevoke(unPushBills, oriInvoiceIdSet, confirmIdSet);
        }
        if(partPushBills.size() > 0) {
            partPushBillRevoke(partPushBills, oriInvoiceIdSet, confirmIdSet);
        }
        //修改进项发票占用状态
        if (oriInvoiceIdSet.size() > 0) {
            MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
            minusBillMatchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "0", "sim_vatinvoice");
        }
        //修改红字确认单
        if (confirmIdSet.size() > 0) {
            // Loads the red confirm bills whose IDs were collected, with the fields the rollback
            // helper and the error message use.
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", String.join(",", "number",
                            "applicant", "source", "occupystatus", "issuestatus",
                            "orderno", "returnstatus"), OrgHelper.getIdFilter(confirmIdSet).toArray());
            for (DynamicObject redConfirm : redConfirms){
                String issueStatus = redConfirm.getString("issuestatus");
                // The first red confirm bill with issue status "0" or "1" throws, which stops the
                // operation. The message joins the bill number with a text chosen by the status:
                // "0" gives "invoice already issued", "1" gives "being issued".
                if ( "0".equals(issueStatus) || "1".equals(issueStatus)){
                    String opersate = "0".equals(issueStatus)?
                            ResManager.loadKDString("已经开具发票","MatchBillRevokeOpPlugin_0", "imc-sim-formplugin",
                                    new Object[0]):ResManager.loadKDString("正在开票中","MatchBillRevokeOpPlugin_1",
                                    "imc-sim-formplugin", new Object[0]);
                    String message = redConfirm.getString("number") +opersate;
                    throw new KDBizException(String.format(ResManager.loadKDString("已存在匹配的红字确认单%s，不能取消。","MatchBillRevokeOpPlugin_2",
                            "imc-sim-formplugin", new Object[0]),message));
                }
            }
            // Reached only when no loaded red confirm bill has either blocking status. The helper
            // receives the loaded bills together with the full list of collected IDs.
            RedConfirmBillRollbackOp redConfirmBillRollbackOp = new RedConfirmBillRollbackOp();
            redConfirmBillRollbackOp.updateRedConfirmAndDeleteRelation(Arrays.stream(redConfirms).collect(Collectors.toList()), new ArrayList<>(confirmIdSet));
        }
    }

    /**
     * If no relation row points at these match bills, the method returns at once. In that case no
     * original bill is reset, no ID is collected and the match bills are not deleted.
     */
    private void upPushBillRevoke(List<DynamicObject> unPushBills, Set<Long> oriInvoiceIdSet, Set<Long> confirmIdSet) {
        Object[] matchBillIdArr = unPushBills.stream().map(DataEntityBase::getPkValue).toArray();
        DynamicObjectCollection billRelations = ImcQueryServiceHelper.queryListByIds("sim_matchbill_relation",
                String.join(",", "id", "sbillid"),
                "tbillid", Arrays.stream(matchBillIdArr).collect(Collectors.toList()));
        if (billRelations.isEmpty()) {
            return;
        }

        // Loads each distinct original bill named by the relations' sbillid, with the header and
        // item amount fields that the reset overwrites.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "matchstatus", "confirmstate", "confirmamount", "hsbz",
                        "comprehensivestatus", "operatebatch", "batchstatus",
                        "sim_original_bill_item.remainvalidamount",
                        "sim_original_bill_item.remainvalidtax", "sim_original_bill_item.remainvalidnum",
                        "sim_original_bill_item.amount", "sim_original_bill_item.taxamount",
                        "sim_original_bill_item.tax", "sim_original_bill_item.num"),
                new QFilter("id", "in",
                        billRelations.stream().map(relation -> relation.getLong("sbillid")).distinct().toArray()).toArray());
        for (DynamicObject bill : bills) {
            // Returns each original bill to its unmatched state. This sets an unprocessed match
            // status, a zero confirm amount, empty batch fields, comprehensive status "01" and
            // confirmstate "0".
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            bill.set("confirmamount", BigDecimal.ZERO);
            bill.set("operatebatch", "");
            bill.set("batchstatus", "");
            bill.set("comprehensivestatus",  "01");
            bill.set("confirmstate", "0");
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                // Restores the remaining valid amount from taxamount when hsbz is "1", otherwise
                // from amount. Remaining tax and quantity come back from tax and num.
                item.set("remainvalidamount", item.get("1".equals(bill.getString("hsbz")) ?
                        "taxamount" : "amount"));
                item.set("remainvalidtax", item.get("tax"));
                item.set("remainvalidnum", item.get("num"));
            }
        }
        ImcSaveServiceHelper.update(bills);
        // IDs are collected from the in-memory match bills before those bills are deleted below.
        // Targets "1" and "2" give red confirm IDs; all other targets give original invoice IDs.
        for (DynamicObject matchBill : unPushBills) {
            NegativeBillMatchHelper.changePushStatus(matchBill);
            if ("1".equals(matchBill.getString("matchtarget")) || "2".equals(matchBill.getString("matchtarget"))){
                setInvoiceIdSetFormMatchBill(matchBill, confirmIdSet);
            } else {
                setInvoiceIdSetFormMatchBill(matchBill, oriInvoiceIdSet);
            }
        }
        // Deletes the match bills and then their relation rows, using the relation ids read at the
        // start.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_match_bill"), matchBillIdArr);
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_matchbill_relation"),
                billRelations.stream().map(relation -> relation.get("id")).toArray());

        // 清理孤立的原始单据-红字确认单关联
        Set<Long> originalBillIds = billRelations.stream()
                .map(relation -> relation.getLong("sbillid"))
                .filter(id -> id != null && id != 0L)
                .collect(Collectors.toSet());
        // Zero and null sbillid values are filtered out first, so only real original bill IDs are
        // used to look for stale red confirm links.
        cleanOrphanBillRedConfirmRelation(originalBillIds);
    }

    /**
     * 清理原始单据-红字确认单关联表中，关联的红字确认单已不存在的孤立记录。
     * <p>
     * 通过关联表的 {@code tbillid} 字段匹配红字确认单主表实际存在的单据，
     * 若关联记录指向的红字确认单已不存在，则删除该关联记录。
     */
    protected void cleanOrphanBillRedConfirmRelation(Set<Long> originalBillIds) {
        // A null or empty set ends the method before any query runs.
        if (originalBillIds == null || originalBillIds.isEmpty()) {
            return;
        }
        // 查询关联表中当前单据的所有红字确认单关联记录
        DynamicObject[] redConfirmRelations = BusinessDataServiceHelper.load(
                "sim_bill_inv_relation",
                String.join(",", "id", "tbillid"),
                new QFilter("sbillid", "in", originalBillIds)
                        .and("ttable", "=", "sim_red_confirm_bill")
                        .toArray());
        // The query keeps only rows whose ttable is sim_red_confirm_bill, so links to other target
        // tables are never deleted here.
        if (redConfirmRelations.length == 0) {
            return;
        }

        // 获取所有关联记录中的红字确认单ID
        Set<Long> tBillIdSet = Arrays.stream(redConfirmRelations)
                .map(r -> r.getLong("tbillid"))
                .filter(id -> id != null && id != 0L)
                .collect(Collectors.toSet());

        // 查询主表中实际存在的红字确认单
        Set<Long> existRedConfirmIds = tBillIdSet.isEmpty()
                ? Collections.emptySet()
                : QueryServiceHelper.query("sim_red_confirm_bill",
                "id", new QFilter("id", "in", tBillIdSet).toArray())
                .stream()
                .map(o -> o.getLong("id"))
                .collect(Collectors.toSet());

        // 找出指向已删除红字确认单的关联记录
        List<Object> orphanRelationIds = Arrays.stream(redConfirmRelations)
                .filter(r -> !existRedConfirmIds.contains(r.getLong("tbillid")))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());

        // A relation whose tbillid is zero or null can never appear in the existing-ID set. Such
        // rows therefore count as orphans and are deleted too.
        if (orphanRelationIds.isEmpty()) {
            return;
        }

        DeleteServiceHelper.delete("sim_bill_inv_relation",
                new QFilter("id", "in", orphanRelationIds.toArray()).toArray());
    }

    /**
     * Each bill is changed in memory and saved in one batch. After saving, its original bills are
     * marked partly matched and their comprehensive status is recalculated per match bill.
     */
    private void partPushBillRevoke(List<DynamicObject> partPushBills, Set<Long> oriInvoiceIdSet, Set<Long> confirmIdSet) {
        for (DynamicObject matchBill : partPushBills) {
            DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            String target = matchBill.getString("matchtarget");
            // invoiceAmount and totalTax add up across all items of one bill. partInvoiceIdSet and
            // partRedConfirmIdSet collect the invoice and red confirm IDs for that bill only.
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            Set<Long> partInvoiceIdSet = new HashSet<>(matchItems.size());
            Set<Long> partRedConfirmIdSet = new HashSet<>(matchItems.size());
            for (DynamicObject matchItem : matchItems) {
                if ("1".equals(target) || "2".equals(target)){
                    DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("confirmsubentryentity");
                    Iterator<DynamicObject> iterator = subItems.iterator();
                    BigDecimal totalSubAmount = BigDecimal.ZERO;
                    while (iterator.hasNext()){
                        DynamicObject subItem = iterator.next();
                        // A sub-row with confirmissuestatus "0" is kept and its amount and tax are
                        // counted. Any other sub-row is removed, and its non-zero red confirm ID
                        // is queued for rollback.
                        if ("0".equals(subItem.getString("confirmissuestatus"))){
                            invoiceAmount = invoiceAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                            totalSubAmount = totalSubAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                            totalTax = totalTax.add(subItem.getBigDecimal("confirmoriitemtax"));
                            partRedConfirmIdSet.add(subItem.getLong("redconfirmpk"));
                            continue;
                        }
                        long redConfirmPk = subItem.getLong("redconfirmpk");
                        if(0L!=redConfirmPk) {
                            confirmIdSet.add(redConfirmPk);
                        }
                        iterator.remove();
                    }
                    // This is written again after every item, so after the last item it holds the
                    // totals of all kept sub-rows across the whole bill.
                    matchBill.set("matchamount", invoiceAmount);
                    matchBill.set("matchtax", totalTax);
                    //清空子单之后修改匹配状态
                    if (subItems.size() == 0) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                    } else if (totalSubAmount.compareTo(matchItem.getBigDecimal("amount")) == 0){
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    }else {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                    }
                } else {
                    DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                    int oriSize = subItems.size();
                    Iterator<DynamicObject> iterator = subItems.iterator();
                    while (iterator.hasNext()){
                        DynamicObject subItem = iterator.next();
                        String pushStatus = subItem.getString("pushstatus");
                        // Only sub-rows with pushstatus "-1" are removed. Their invoice IDs are
                        // recorded, and their amount and tax are added to the bill's matchamount
                        // and matchtax.
                        if (!"-1".equals(pushStatus)){
                            continue;
                        }
                        oriInvoiceIdSet.add(subItem.getLong("oriinvoiceid"));
                        partInvoiceIdSet.add(subItem.getLong("oriinvoiceid"));
                        iterator.remove();
                        matchBill.set("matchamount",
                                matchBill.getBigDecimal("matchamount").add(subItem.getBigDecimal("oriitemamount")));
                        matchBill.set("matchtax",
                                matchBill.getBigDecimal("matchtax").add(subItem.getBigDecimal("oriitemtax")));
                    }
                    //清空子单之后修改匹配状态
                    if (subItems.size() == 0) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                    } else if (subItems.size() < oriSize) {
                        matchItem.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                    }
                }

            }
            // The header always becomes partly matched. The invoice count drops by the number of
            // distinct invoices removed from this bill: 5 with 2 removed gives 3.
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            matchBill.set("matchinvoicenum", matchBill.getInt("matchinvoicenum") - partInvoiceIdSet.size());
            //匹配红字确认单时，匹配数量取保留的红字确认单数
            if ("1".equals(target)||"2".equals(target)){
                // For red confirm targets the count is replaced by the number of distinct red
                // confirm bills that were kept.
                matchBill.set("matchinvoicenum",partRedConfirmIdSet.size());
            }
            // The total is recalculated as matchamount plus matchtax after all sub-rows are
            // processed.
            matchBill.set("matchtotalamount", matchBill.getBigDecimal("matchamount").add(matchBill.getBigDecimal("matchtax")));
            NegativeBillMatchHelper.changePushStatus(matchBill);
        }
        ImcSaveServiceHelper.save(partPushBills);
        //查询关联的原始单据
        DynamicObjectCollection billRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                String.join(",", "sbillid", "tbillid"),
                "tbillid",
                partPushBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        if (billRelations.isEmpty()) {
            return;
        }
        // Maps each original bill to a match bill. If one original bill links to several match
        // bills, the merge function keeps the first one, so that bill is grouped under only one
        // match bill.
        Map<Long, Long> relationMap = billRelations.stream().collect(Collectors.toMap(
                k -> k.getLong("sbillid")
                , v -> v.getLong("tbillid")
                , (v1, v2) -> v1));

        //修改原始单据匹配状态
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "matchstatus", "comprehensivestatus"),
                new QFilter("id", "in", relationMap.keySet()).toArray());
        // Groups the loaded original bills by their match bill, so the status helper sees each
        // match bill's own originals.
        Map<Long, List<DynamicObject>> matchBill2BillsMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            matchBill2BillsMap.computeIfAbsent(relationMap.get(bill.getLong("id")), k -> new ArrayList<>()).add(bill);
        }
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : partPushBills) {

            // A match bill with no loaded original bill gets an empty array.
            billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill,
                    matchBill2BillsMap.getOrDefault(matchBill.getLong("id"), new ArrayList<>(1)).toArray(new DynamicObject[0]));
        }
        // Saves only the match status and comprehensive status changes, since the bills were
        // loaded with just those two fields.
        ImcSaveServiceHelper.update(bills);
    }

    /**
     * Reads only the red confirm sub-rows. It returns "2" when at least one sub-row exists and
     * every one has status "0", and "1" when "0" rows and other rows are mixed. It returns "0"
     * when no row is "0", which includes a bill with no sub-rows: for example, statuses {0,0} give
     * "2", {0,1} give "1" and {1} gives "0".
     */
    private String getIssueStatus(DynamicObject matchBill){
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        boolean isContainsIssued = false;
        boolean isContainsNotIssued = false;
        for (DynamicObject item : items){
            DynamicObjectCollection subItems = item.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject subItem : subItems){
                String issueStatus = subItem.getString("confirmissuestatus");
                if ("0".equals(issueStatus)){
                    isContainsIssued = true;
                } else {
                    isContainsNotIssued = true;
                }
            }
        }
        if (isContainsIssued && !isContainsNotIssued){
            return "2";
        } else if (isContainsIssued){
            return "1";
        }
        return "0";
    }


    /**
     * Adds to the caller's set rather than replacing it. Targets "1" and "2" add the red confirm
     * ID of every confirm sub-row, skipping an item whose collection is null; other targets add
     * the original invoice ID of every sub-row.
     */
    public void setInvoiceIdSetFormMatchBill(DynamicObject matchBill, Set<Long> invoiceIdSet) {
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        String target = matchBill.getString("matchtarget");
        boolean isMatchTarget = "1".equals(target) || "2".equals(target);
        for (DynamicObject matchItem : matchItems) {
            if (isMatchTarget){
                DynamicObjectCollection subConfirmItems=matchItem.getDynamicObjectCollection("confirmsubentryentity");
                if(null!=subConfirmItems) {
                    for (DynamicObject subConfirmItem : subConfirmItems) {
                        Long redConfirmPk = subConfirmItem.getLong("redconfirmpk");
                        invoiceIdSet.add(redConfirmPk);
                    }
                }
                continue;
            }
            DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subItem : subItems) {
                invoiceIdSet.add(subItem.getLong("oriinvoiceid"));
            }
        }
    }

}
