/*
 * Scheduled task that loads every pending match batch record (status "0", form sim_match_bill,
 * operation match) and processes them one after another. Each record is matched first against red
 * confirmation forms and, if that gives no full or partial match, against blue invoices through
 * the bill's match rule. The outcome is written to the batch record, its entries, the related
 * original bills and the match bill. Batch status codes in use: "0" pending, "1" in progress, "2"
 * done, "-1" failed. Per record the order is: bill mutex, then the tax-number lock, then mark in
 * progress, then match, then save status; the mutex is released in finally.
 */
package kd.imc.sim.schedule.bill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.ImcMutexLockHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

import org.apache.commons.collections.CollectionUtils;

public class BillMatchAsyncProcessTask extends AbstractTask {

    protected int corePoolSize = Runtime.getRuntime().availableProcessors();
    /**
     * Twice the core size, so 8 available processors give 16.
     */
    protected int maxPoolSize = corePoolSize << 1;

    private static final Log LOGGER = LogFactory.getLog(BillMatchAsyncProcessTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("BillAsyncProcessTaskExecuteStart");

        // 查询待执行的记录
        QFilter billStatusFilter = new QFilter("batchstatus",
                "=", "0")
                .and("billformid",
                        "=", "sim_match_bill")
                .and("operate", "=", "match");
        // All properties of sim_bill_batch are loaded so the entry rows and status fields can be
        // updated and saved back.
        DynamicObject[] matchCollection = BusinessDataServiceHelper.load("sim_bill_batch",
                PropertieUtil.getAllPropertiesSplitByComma("sim_bill_batch", true), billStatusFilter.toArray());

        // Exceptions raised inside the locked matching block are caught in matchBill and recorded
        // on the record, so the loop goes on to the next record.
        for (DynamicObject record : matchCollection) {
            matchBill(record);
        }
    }

    /**
     * Runs the whole match for one batch record. startTime feeds the elapsed time stored by
     * saveBillMatchStatus on every exit path.
     */
    private void matchBill(DynamicObject processRecord) {
        Date startTime = new Date();
        // 待匹配单据
        DynamicObject matchBill = null;
        //单据不存在时，直接返回
        if (!QueryServiceHelper.exists("sim_match_bill", new QFilter("id", "=", processRecord.getLong("matchbillid")).toArray())) {
            // matchBill is still null here, so the record is marked "-1" and the related original
            // bills get only their batchstatus, not a matchstatus.
            saveBillMatchStatus(processRecord, startTime, matchBill, ResManager.loadKDString("未查寻到匹配单", "BillMatchAsyncProcessTask_1", "imc-sim-formplugin"));
            return;
        }
        matchBill = BusinessDataServiceHelper.loadSingle(processRecord.getLong("matchbillid"),
                "sim_match_bill");
        try {
            // The mutex is keyed by form id, bill id and "match", and the finally block releases
            // it on every path, including the early returns.
            ImcMutexLockHelper.requireMutexDefaultGroup(processRecord.getString("billformid"), String.valueOf(processRecord.getLong("matchbillid")), "match");

            // 相同销方税号和购方税号匹配任务加锁
            String lockKey = "BillMatchAsyncProcessTaskDetail" + matchBill.getString("salertaxno") + matchBill.getString("buyertaxno");
            // The key joins the seller and buyer tax numbers. For example, seller "A" and buyer
            // "B" give a key ending in "AB", so bills for the same pair never match at the same
            // time.
            try (
                    DLock lock = DLock.create(lockKey);
            ) {
                if (!lock.tryLock(1000 * 10)) {
                    LOGGER.info("有相同购销方的匹配数据正在执行匹配任务");
                    // The record keeps status "0" because nothing was saved, so a later run picks
                    // it up again.
                    return;
                }

                // 将匹配任务计数器状态设置为匹配中(1)  批次处理状态设置为（进行中）
                updateBillMatchDealing(processRecord, matchBill);
                // 匹配红字确认单走红字确认单匹配逻辑
                if (null != matchBill.get("matchconfig") && ("1".equals(matchBill.getString("matchtarget")) || StringUtils.isBlank(matchBill.getString("matchtarget")))) {
                    List<DynamicObject> matchBillList = new ArrayList<>(4);
                    matchBillList.add(matchBill);
                    new RedConfirmMatchHelper().matchRedConfirm(matchBillList);
                    // 部分匹配或匹配成功则不匹配其余的蓝票
                    if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))
                            || MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchBill.getString("matchstatus"))) {
                        // 匹配红字确认单后重新计算综合状态
                        new BillComprehensiveStatusHelper().setBillComprehensiveStatusByMatchBill(matchBill);
                        // saveBillMatchStatus already saves matchBill through
                        // updateBillBatchStatus; the save below persists it again after the status
                        // change.
                        saveBillMatchStatus(processRecord, startTime, matchBill, null);
                        ImcSaveServiceHelper.save(matchBill);
                        LOGGER.info(String.format("单据编号[%s]，匹配到红字确认单", matchBill.getString("billno")));
                        return;
                    }
                }

                // 匹配是否有匹配规则，有匹配规则走负数清单匹配逻辑
                if (null == matchBill.get("matchrule")) {
                    // Without a rule there is nothing to match blue invoices against, so the
                    // record is marked failed with this message.
                    saveBillMatchStatus(processRecord, startTime, matchBill,
                            ResManager.loadKDString("匹配规则为空", "BillMatchAsyncProcessTask_0", "imc-sim-formplugin"));
                    return;
                }
                // The rule field holds a reference whose id selects the original invoice setting.
                DynamicObject matchOriInvSetting = BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(matchBill.get("matchrule")), "bdm_match_ori_inv_setting");
                // 原始发票配置为空，直接返回
                if (null == matchOriInvSetting) {
                    saveBillMatchStatus(processRecord, startTime, matchBill,
                            ResManager.loadKDString("原始发票配置为空", "BillMatchAsyncProcessTask_2", "imc-sim-formplugin"));
                    return;
                }

                MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
                //收集被匹配的发票的id, 用于更新发票占用状态
                Set<Long> oriInvoiceIdSet = new HashSet<>(4);
                MinusBillMatchConfig matchConfig = NegativeBillMatchTask.buildMatchConfigByDynamicObject(matchOriInvSetting);
                MinusBillDTO minusBill = minusBillMatchHelper.createMinusBillByMatchBill(matchConfig, matchBill);
                minusBill.setConfig(matchConfig);
                minusBill.setMatchInvoiceIds(oriInvoiceIdSet);
                // Quantity-based matching is rejected unless the config value allow_num_match is
                // "1". The exception is caught below and its message is stored as the batch
                // result.
                if (!"1".equals(ImcConfigUtil.getValue("sim_match_bill", "allow_num_match")) && !matchConfig.getAmountStandard()) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持按数量基准进行匹配。", "NegativeBillMatchTask_9", "imc-sim-formplugin"));
                }
                if (!matchConfig.getHeadField().contains("invoicetype")) {
                    throw new KDBizException(ResManager.loadKDString("开票申请单数据，只支持按照发票种类匹配的匹配规则，请更换匹配规则。", "NegativeBillMatchTask_10", "imc-sim-formplugin"));
                }
                LOGGER.info(String.format("单据编号[%s]，匹配蓝票", matchBill.getString("billno")));
                minusBillMatchHelper.match(minusBill);
                // matchtarget "0" and matchtype "1" are set before updateMatchBill copies the
                // match results onto the bill.
                matchBill.set("matchtarget", "0");
                matchBill.set("matchtype", "1");
                minusBillMatchHelper.updateMatchBill(new MinusBillMatchHelper().getIsvExtFieldList(), minusBill, matchBill, oriInvoiceIdSet);

                if (CollectionUtils.isNotEmpty(oriInvoiceIdSet)) {
                    // Only invoices actually matched are flagged with occupy status "1" in
                    // sim_vatinvoice.
                    minusBillMatchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "1", "sim_vatinvoice");
                }

                //匹配完成后计算综合状态
                new BillComprehensiveStatusHelper().setBillComprehensiveStatusByMatchBill(matchBill);
                // 正常保存匹配
                saveBillMatchStatus(processRecord, startTime, matchBill, null);
            }
        } catch (Exception e) {
            //防止异常后导致状态一直为：匹配中
            LOGGER.error("匹配单据过程中发生异常，单据ID：" + processRecord.getLong("matchbillid"));
            // If the exception has no message, toString is used instead, so the record never ends
            // up "-1" with an empty result. matchBill may be null here if loading failed.
            saveBillMatchStatus(processRecord, startTime, matchBill,
                    StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : e.toString());
        } finally {
            ImcMutexLockHelper.releaseMutex(processRecord.getString("billformid"), String.valueOf(processRecord.getLong("matchbillid")), "match");
        }
    }

    private void updateBillMatchDealing(DynamicObject processRecord, DynamicObject matchBill) {
        // Any throwable marks the new transaction for rollback before it is rethrown, so a
        // half-written status is not committed.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                processRecord.set("batchstatus", "1");
                processRecord.set("modifydate", new Date());
                ImcSaveServiceHelper.update(processRecord);
                updateBillBatchStatus(processRecord, matchBill);
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * Status rule: a non-empty errorMsg gives "-1"; otherwise a loaded matchBill gives "2" and a
     * null one gives "-1". tasktime is in milliseconds; for example, a start at 1000 and an end at
     * 3500 store 2500.
     */
    private void saveBillMatchStatus(DynamicObject processRecord, Date startTime, DynamicObject matchBill, String errorMsg) {
        Date endDate = new Date();
        processRecord.set("tasktime", (endDate.getTime() - startTime.getTime()));
        // The message is cut with GBKUtils.cutGBKString to a length of 100 before it is stored.
        processRecord.set("batchresult", GBKUtils.cutGBKString(errorMsg, 100));
        processRecord.set("modifydate", endDate);
        if (StringUtils.isNotEmpty(errorMsg)) {
            processRecord.set("batchstatus", "-1");
        } else {
            if (null != matchBill) {
                processRecord.set("batchstatus", "2");
            } else {
                processRecord.set("batchstatus", "-1");
            }
        }

        // 更新任务详情
        DynamicObjectCollection items = processRecord.getDynamicObjectCollection("entryentity");
        // Entry rows use "1" for success and "-1" for failure, mirroring batch status "2" or any
        // other status.
        String status = "2".equals(processRecord.getString("batchstatus")) ? "1" : "-1";
        for (DynamicObject item : items) {
            item.set("processstatus", status);
            item.set("result", processRecord.getString("batchresult"));
        }
        ImcSaveServiceHelper.update(processRecord);

        //更新遍历到的原始单方批次状态
        updateBillBatchStatus(processRecord, matchBill);
    }

    /**
     * Propagates the batch record's status to the original bills linked to the match bill, and to
     * the match bill itself. It runs both when a record is marked in progress and when it is
     * finished.
     */
    private static void updateBillBatchStatus(DynamicObject processRecord, DynamicObject matchBill) {
        DynamicObjectCollection relation = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                "sbillid",
                "tbillid",
                Collections.singletonList(processRecord.getLong("matchbillid")));

        // Collecting into a set drops duplicate source bill ids that appear in several relation
        // rows.
        Set<Object> billPks = relation.stream().map(o -> o.get("sbillid")).collect(Collectors.toSet());
        if (!billPks.isEmpty()) {
            String fields = String.join(",", "batchstatus", "matchstatus");
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                    fields,
                    new QFilter("id", "in", billPks).toArray());
            for (DynamicObject bill : bills) {
                // matchstatus is copied only when the match bill was loaded; otherwise the
                // original bills get only batchstatus.
                if (null != matchBill) {
                    // 匹配结果
                    bill.set("matchstatus", matchBill.getString("matchstatus"));
                }
                bill.set("batchstatus", processRecord.getString("batchstatus"));
            }
            if (bills.length > 0) {
                ImcSaveServiceHelper.save(bills);
            }
        }
        if (null != matchBill) {
            // The match bill's batchstatus mirrors the batch record and is saved whenever the bill
            // is present.
            matchBill.set("batchstatus", processRecord.getString("batchstatus"));
            ImcSaveServiceHelper.save(matchBill);
        }
    }
}
