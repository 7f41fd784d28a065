/*
 * Keeps related data consistent when match bills are saved. Before the transaction it recalculates
 * each bill's push status and tax deviation. Inside the transaction it first guards red confirm
 * bills newly attached to red-confirm-target bills (matchtarget "1" or "2") with a per-tax-number
 * cache flag and a distributed lock. It then copies the match status onto the linked original
 * bills and recomputes their comprehensive status. It also updates occupy status on original
 * invoices and red confirm bills by comparing the stored state (before) with the entities being
 * saved (after). The cache flag is removed in a finally block, and onPreparePropertys ensures
 * matchtarget is loaded.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 匹配单-保存：更新原单据明细匹配结果、单据综合状态、推送状态、明细税差
 */
public class BillMatchDetailSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Any exception from either helper is caught and dropped, so the save goes on without the
        // recalculated values.
        try {
            for (DynamicObject matchBill : dataEntities) {
                //更新推送状态
                NegativeBillMatchHelper.changePushStatus(matchBill);
                //计算税差
                NegativeBillMatchHelper.setTaxDeviation(matchBill);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] matchBills = e.getDataEntities();
        List<Long> matchBillPks = new ArrayList<>(matchBills.length);
        // The red confirm ids come from the in-memory entities, so they include confirms just
        // added on the form.
        Set<Long> matchRedConfirmPks = new HashSet<>(matchBills.length);
        MatchBillRevokeOpPlugin confirmIdCollector = new MatchBillRevokeOpPlugin();
        for (DynamicObject matchBill : matchBills) {
            String matchTarget = matchBill.getString("matchtarget");
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                matchBillPks.add(matchBill.getLong("id"));
                confirmIdCollector.setInvoiceIdSetFormMatchBill(matchBill, matchRedConfirmPks);
            }
        }
        // The lock key comes from the first bill's seller tax number and covers the whole batch;
        // tax number "X" gives "XRedConfirmMatchHelperMatch".
        String salerTaxNo = matchBills[0].getString("salertaxno");
        String lockKey = salerTaxNo + "RedConfirmMatchHelperMatch";
        if (CollectionUtils.isNotEmpty(matchRedConfirmPks)) {
            // Reads the red confirm pks still stored for these bills, so the difference shows only
            // the confirms newly attached in this save.
            DynamicObjectCollection matchOriItems = ImcQueryServiceHelper.queryListByIds("sim_match_bill",
                    String.join(",", "sim_original_bill_item.confirmsubentryentity.redconfirmpk"),
                    matchBillPks);
            List<Long> dbRedConfirmPks = matchOriItems.stream().map(
                    oriItem -> oriItem.getLong("sim_original_bill_item.confirmsubentryentity.redconfirmpk"))
                    .distinct().collect(Collectors.toList());
            // For example, in-memory {1,2,3} against stored {1,2} leaves {3}, and only id 3 is
            // checked for occupation.
            Set<Long> notExistConfirmPk = matchRedConfirmPks.stream().filter(pk -> !dbRedConfirmPks.contains(pk))
                    .collect(Collectors.toSet());
            if (!notExistConfirmPk.isEmpty()) {
                // A cache flag set by another save for the same tax number means that save is
                // still running, so this one is rejected at once.
                if (StringUtils.isNotBlank(
                        CacheHelper.get(lockKey))) {
                    e.setCancelOperation(true);
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("税号“%s”有其他匹配单在保存，请稍后再试。",
                                    "BillMatchDetailSaveOpPlugin_0", "imc-sim-formplugin", new Object[0]), salerTaxNo));

                }
                // The lock is released when the try-with-resources block ends; if it cannot be
                // acquired within 500 the save is cancelled.
                try (DLock lock = DLock.create(lockKey)) {
                    if (!lock.tryLock(500)) {
                        e.setCancelOperation(true);
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("税号“%s”有其他匹配单在保存，请稍后再试。",
                                        "BillMatchDetailSaveOpPlugin_0", "imc-sim-formplugin", new Object[0]), salerTaxNo));
                    }

                    // Any newly listed red confirm bill whose occupystatus is already "1" aborts
                    // the save. The message names every such bill, e.g. "[A][B]".
                    DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                            "occupystatus,number",
                            new QFilter("id", "in", notExistConfirmPk).and("occupystatus", "=", "1").toArray());
                    // The message lists every occupied bill number in brackets, such as "[A][B]".
                    if (redConfirms.length > 0) {
                        e.setCancelOperation(true);
                        StringBuilder builder = new StringBuilder();
                        Arrays.stream(redConfirms)
                                .forEach(confirm -> builder.append('[').append(confirm.getString("number")).append(']'));
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("确认单“%s”已占用，请选择其他确认单。",
                                        "BillMatchDetailSaveOpPlugin_1", "imc-sim-formplugin", new Object[0]),
                                builder.toString()));
                    }

                    // The lock ends with this block, so the cache flag (timeout 60) keeps other
                    // saves out until the finally block removes it.
                    CacheHelper.put(lockKey, lockKey, 60);
                }
            }
        }
        try {
            //根据匹配单查询所有的原单据
            DynamicObjectCollection billRelations = ImcQueryServiceHelper
                    .queryDistinctCollection("sim_matchbill_relation",
                            String.join(",", "sbillid", "tbillid"),
                            "tbillid",
                            Arrays.stream(matchBills).map(DataEntityBase::getPkValue).distinct()
                                    .collect(Collectors.toList()));
            // Maps each match bill id (tbillid) to the set of original bill ids (sbillid) linked
            // to it.
            Map<Object, Set<Object>> relationMap = new HashMap<>(billRelations.size());
            for (DynamicObject billRelation : billRelations) {
                Set<Object> sBillIdSet =
                        relationMap.computeIfAbsent(billRelation.get("tbillid"), k -> new HashSet<>());
                sBillIdSet.add(billRelation.get("sbillid"));
            }
            // Only matchstatus and comprehensivestatus are loaded; this array is also what gets
            // written back after the loop.
            DynamicObject[] bills = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill",
                    String.join(",", "matchstatus", "comprehensivestatus"), "id",
                    billRelations.stream().map((b) -> (b.get("sbillid"))).distinct().collect(Collectors.toList()));
            //查询所有的单据做成map
            Map<Object, DynamicObject> billMap = new HashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                billMap.put(bill.getPkValue(), bill);
            }
            //验证并设置匹配状态
            BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();

            for (DynamicObject matchBill : matchBills) {
                Set<Object> relations = relationMap.get(matchBill.getPkValue());
                List<DynamicObject> groupBills = new ArrayList<>(relations.size());
                for (Object billId : relations) {
                    // Ids that did not load are skipped; each loaded bill takes the match bill's
                    // matchstatus before its comprehensive status is derived.
                    DynamicObject bill = billMap.get(billId);
                    if (bill != null) {
                        bill.set("matchstatus", matchBill.get("matchstatus"));
                        groupBills.add(bill);
                    }
                }
                //验证匹配状态并设置综合状态
                if (CollectionUtils.isNotEmpty(groupBills)) {
                    billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(
                            matchBill, groupBills.toArray(new DynamicObject[0]));
                }
            }
            //更新所有的单据的综合状态、与匹配状态
            ImcSaveServiceHelper.update(bills);
            // Reads the stored state before this save: red-confirm-target rows give red confirm
            // pks, and other rows give original invoice ids.
            String beforeOpQuery = String.join(",", "matchtarget",
                    "sim_original_bill_item.subentryentity.oriinvoiceid",
                    "sim_original_bill_item.subentryentity.pushstatus",
                    "sim_original_bill_item.confirmsubentryentity.redconfirmpk");
            //设置原发票的占用状态
            DynamicObjectCollection beforeMatchBills = ImcQueryServiceHelper.queryListByIds("sim_match_bill", beforeOpQuery,
                    Arrays.stream(matchBills).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
            Set<Long> beforeOriInvoiceIdSet = new HashSet<>(beforeMatchBills.size());
            Set<Long> beforeRedConfirmIdSet = new HashSet<>(beforeMatchBills.size());

            for (DynamicObject beforeMatchBill : beforeMatchBills) {
                String matchTarget = beforeMatchBill.getString("matchtarget");
                if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                    beforeRedConfirmIdSet
                            .add(beforeMatchBill.getLong("sim_original_bill_item.confirmsubentryentity.redconfirmpk"));
                } else {
                    // Sub-entries with pushstatus "1" are ignored, and an oriinvoiceid of 0 means
                    // there is no invoice to track.
                    if (!"1".equals(beforeMatchBill.getString("sim_original_bill_item.subentryentity.pushstatus"))) {
                        long oriInvoiceId =
                                beforeMatchBill.getLong("sim_original_bill_item.subentryentity.oriinvoiceid");
                        if (oriInvoiceId != 0L) {
                            beforeOriInvoiceIdSet.add(oriInvoiceId);
                        }
                    }
                }
            }
            // The after sets use the same rules as the before sets but read the entities being
            // saved.
            Set<Long> afterOriInvoiceIdSet = new HashSet<>(beforeMatchBills.size());
            Set<Long> afterRedConfirmIdSet = new HashSet<>(beforeMatchBills.size());
            // 复用撤销插件收集匹配单的红字确认单id
            MatchBillRevokeOpPlugin matchBillRevokeOpPlugin = new MatchBillRevokeOpPlugin();
            for (DynamicObject matchBill : matchBills) {
                String matchTarget = matchBill.getString("matchtarget");
                if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                    matchBillRevokeOpPlugin.setInvoiceIdSetFormMatchBill(matchBill, afterRedConfirmIdSet);
                } else {
                    DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject matchItem : matchItems) {
                        DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
                        for (DynamicObject subItem : subItems) {
                            if (!"1".equals(subItem.getString("pushstatus"))) {
                                long oriInvoiceId = subItem.getLong("oriinvoiceid");
                                if (oriInvoiceId != 0L) {
                                    afterOriInvoiceIdSet.add(oriInvoiceId);
                                }
                            }

                        }
                    }
                }
            }
            MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
            // 防止误覆盖，逐个比对，将不在集合的发票更新为未占用
            Set<Long> unOccupySet = beforeOriInvoiceIdSet.stream().filter(before -> !afterOriInvoiceIdSet.contains(before))
                    .collect(Collectors.toSet());
            matchHelper.updateInvoiceOccupyStatus(unOccupySet, "0", "sim_vatinvoice");
            matchHelper.updateInvoiceOccupyStatus(afterOriInvoiceIdSet, "1", "sim_vatinvoice");

            // Ids present before and after are dropped from both sets, so unchanged confirms are
            // not rewritten; before {5,6} and after {6,7} releases 5 and occupies 7.
            Set<Long> intersectionRedConfirmSet = afterRedConfirmIdSet.stream()
                    .filter(beforeRedConfirmIdSet::contains).collect(Collectors.toSet());
            afterRedConfirmIdSet.removeAll(intersectionRedConfirmSet);
            beforeRedConfirmIdSet.removeAll(intersectionRedConfirmSet);

            if (CollectionUtils.isNotEmpty(beforeRedConfirmIdSet)) {
                matchHelper.updateInvoiceOccupyStatus(beforeRedConfirmIdSet, "0",
                        "sim_red_confirm_bill");
            }
            if (CollectionUtils.isNotEmpty(afterRedConfirmIdSet)) {
                matchHelper.updateInvoiceOccupyStatus(afterRedConfirmIdSet, "1",
                        "sim_red_confirm_bill");
            }
        } finally {
            CacheHelper.remove(lockKey);
        }
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds matchtarget to the loaded fields, because beginOperationTransaction reads it on
        // every data entity.
        fieldKeys.add("matchtarget");
    }
}
