/*
 * Gives back to original bills what downstream records occupied. rollback and
 * deleteRelateAndRollbackOriginalbill both call releaseBills. releaseBills reads the
 * sim_bill_inv_relation rows for the given target ids and table, adds each row's amount, tax and
 * num back to the linked bill item, and recomputes confirmamount and confirmstate. It then updates
 * the bills and deletes those relation rows. deleteRelationAndMatchBill works on
 * sim_match_inv_relation instead: it strips confirmation sub-rows from match bills and recomputes
 * their match status.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 回退：把下游（待开发票、红字确认单）占用的单据可开余额还给开票申请单，并删除关联关系
 */
public class BillRollbackHelper {

    private static final String RELATION = "sim_bill_inv_relation";
    private static final String BILL = "sim_original_bill";
    private static final String ITEM = "sim_original_bill_item";

    /**
     * 待开发票回退：删除未开具的待开记录，释放单据占用，提示回退结果
     */
    public void rollback(AbstractFormPlugin plugin, Object[] invoiceIds, String table) {
        if (invoiceIds == null || invoiceIds.length == 0) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(table, "id,issuestatus", new QFilter("id", "in", invoiceIds).toArray());
        // Records already issued (status ok) are kept, and only the rest are released, deleted and
        // counted in the notification.
        Object[] rollbackIds = Arrays.stream(invoices)
                .filter(inv -> !IssueStatusEnum.ok.getCode().equals(inv.getString("issuestatus")))
                .map(DynamicObject::getPkValue).toArray();
        releaseBills(rollbackIds, table);
        // When every record was already issued the delete is skipped, but the notification still
        // shows, with a count of 0.
        if (rollbackIds.length > 0) {
            DeleteServiceHelper.delete(table, rollbackIds);
        }
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功回退%s条数据。", "BillRollbackHelper_0", "imc-sim-common"),
                rollbackIds.length));
    }

    /** 下游单据（如红字确认单）回退：释放单据占用并删除关联关系 */
    public void deleteRelateAndRollbackOriginalbill(DynamicObject[] targets, String table) {
        // Unlike rollback, there is no issue-status filter here, so every target passed in
        // releases its bill occupation.
        releaseBills(Arrays.stream(targets).map(DynamicObject::getPkValue).toArray(), table);
    }

    /**
     * 红字确认单回退后，删除匹配单与它的关联，去掉匹配单上对应的确认单行并重算匹配状态
     */
    public void deleteRelationAndMatchBill(DynamicObject[] redConfirms) {
        Object[] ids = Arrays.stream(redConfirms).map(DynamicObject::getPkValue).toArray();
        if (ids.length == 0) {
            return;
        }
        // Each relation ties a match bill (sbillid) and one of its confirmation sub-rows
        // (ssubdetailid) to a red confirmation (tbillid).
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_match_inv_relation", "sbillid,ssubdetailid,tbillid",
                new QFilter("tbillid", "in", ids).toArray());
        if (relations.length == 0) {
            return;
        }
        // Sub-row ids are kept as strings to match the String.valueOf of each sub-row's primary
        // key below.
        Set<String> subIds = Arrays.stream(relations).map(r -> r.getString("ssubdetailid")).collect(Collectors.toSet());
        Set<Object> matchIds = Arrays.stream(relations).map(r -> r.get("sbillid")).collect(Collectors.toSet());
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(matchIds.toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));
        for (DynamicObject matchBill : matchBills) {
            boolean anyMatched = false;
            // An item that loses its last sub-row becomes MATCH_FAIL, and any item that still has
            // a sub-row makes the bill count as partly matched.
            for (DynamicObject item : matchBill.getDynamicObjectCollection(ITEM)) {
                DynamicObjectCollection subs = item.getDynamicObjectCollection("confirmsubentryentity");
                subs.removeIf(sub -> subIds.contains(String.valueOf(sub.getPkValue())));
                if (subs.isEmpty()) {
                    item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                } else {
                    anyMatched = true;
                }
            }
            // The bill never returns to full success here: one surviving sub-row anywhere gives
            // MATCH_PART_SUCCESS, and none gives MATCH_FAIL. For example, items with 2 and 0
            // remaining sub-rows give part success.
            matchBill.set("matchstatus", anyMatched ? MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode()
                    : MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            NegativeBillMatchHelper.changePushStatus(matchBill);
        }
        // Match bills are saved before their relation rows are deleted.
        ImcSaveServiceHelper.save(matchBills);
        DeleteServiceHelper.delete("sim_match_inv_relation", Arrays.stream(relations).map(DynamicObject::getPkValue).toArray());
    }

    /**
     * 按关联关系把下游占用的金额、税额、数量加回单据明细的剩余可开值，重算申请状态与综合状态，删除关联关系
     */
    private void releaseBills(Object[] targetIds, String table) {
        // An empty id array returns before any query.
        if (targetIds.length == 0) {
            return;
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "sbillid,sdetailid,tbillid,ttable,amount,tax,num",
                new QFilter("tbillid", "in", targetIds).and("ttable", "=", table).and(BillHelper.notCancelFilter()).toArray());
        if (relations.length == 0) {
            return;
        }
        // Grouped by sbillid as a string so that the lookup with String.valueOf of the bill's
        // primary key below finds the group.
        Map<Object, List<DynamicObject>> billRelations = Arrays.stream(relations)
                .collect(Collectors.groupingBy(r -> r.getString("sbillid")));
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "billstatus,hsbz,confirmamount,confirmstate,comprehensivestatus,"
                + "sim_original_bill_item.remainvalidamount,sim_original_bill_item.remainvalidtax,sim_original_bill_item.remainvalidnum",
                new QFilter("id", "in", Arrays.stream(relations).map(r -> r.get("sbillid")).distinct().toArray()).toArray());
        for (DynamicObject bill : bills) {
            // hsbz "1" makes the occupied value amount plus tax, otherwise amount alone; amount
            // -100 with tax -13 gives -113 in the first case and -100 in the second.
            boolean hsbz = "1".equals(bill.getString("hsbz"));
            Map<String, DynamicObject> items = new HashMap<>();
            bill.getDynamicObjectCollection(ITEM).forEach(item -> items.put(String.valueOf(item.getPkValue()), item));
            BigDecimal confirm = bill.getBigDecimal("confirmamount");
            for (DynamicObject relation : billRelations.getOrDefault(String.valueOf(bill.getPkValue()), Collections.emptyList())) {
                BigDecimal tax = relation.getBigDecimal("tax");
                BigDecimal occupy = hsbz ? relation.getBigDecimal("amount").add(tax) : relation.getBigDecimal("amount");
                // confirmamount drops by each occupied value; 500 confirmed with a 200 relation
                // leaves 300.
                confirm = confirm.subtract(occupy);
                DynamicObject item = items.get(relation.getString("sdetailid"));
                // A relation whose detail row is no longer on the bill still lowers confirmamount
                // but restores no item.
                if (item != null) {
                    item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(occupy));
                    item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(tax));
                    item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").add(relation.getBigDecimal("num")));
                }
            }
            bill.set("confirmamount", confirm);
            // Zero left means nothing is occupied, so confirmstate goes back to "0" and the
            // comprehensive status is derived again from billstatus; any remainder, positive or
            // negative, keeps "1".
            if (confirm.signum() == 0) {
                bill.set("confirmstate", "0");
                bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
            } else {
                bill.set("confirmstate", "1");
            }
        }
        // If the update throws, the relation delete below is not reached.
        ImcSaveServiceHelper.update(bills);
        DeleteServiceHelper.delete(RELATION, Arrays.stream(relations).map(DynamicObject::getPkValue).toArray());
    }
}
