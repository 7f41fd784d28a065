/*
 * Runs a scheduled task that works through bill batches and hands each pending bill, or each
 * merged group of bills, to subclass hooks. execute queries batches matching the subclass's
 * getBillStatusFilter and takes a distributed lock per batch number. It reloads each batch and
 * reads its entry rows, then calls processBills, which either visits entries one by one or groups
 * the original bills by the organisation's merge rules. Subclasses report each outcome through the
 * updateSuccess/updateFail helpers, which write entry results by SQL and bill status in new
 * transactions. The helpers also change the in-memory entry rows, and execute reads those rows
 * afterwards to work out the batch's final status.
 */
package kd.imc.sim.schedule.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 异步处理单据基类
 */
public abstract class AbstractBillAsyncProcessTask extends AbstractTask {

    private static final Log LOGGER  = LogFactory.getLog(AbstractBillAsyncProcessTask.class);
    /**
     * Shared filter for subclasses that selects sim_original_bill records whose batchstatus is
     * "0", the same value updateWaitBills treats as still waiting at entry level.
     */
    protected static final QFilter COMMON_FILTER = new QFilter("batchstatus", "=", "0").and("billformid", "=", "sim_original_bill");
    /**
     * Base list of original-bill fields loaded for merge grouping; getMergeBillKeyField returns
     * this list itself when there are no merge rules, or a copy with the rule fields added.
     */
    protected static final List<String> QUERY_COMMON_FIELD;

    static {
        QUERY_COMMON_FIELD = new ArrayList<>(Arrays.asList(
                "id",
                "buyertaxno",
                "buyername",
                "buyerproperty",
                "invoicetype",
                "taxationstyle",
                "deduction",
                "hsbz",
                "iselepaper",
                "invoiceamount",
                "redreason",
                "applicant",
                "infocode",
                "blueinvoicecode",
                "blueinvoiceno",
                "originalissuetime",
                "bizcontroltype",
                "specialtype",
                "mergerule",
                "systemsource",
                "billsourcetype",
                "agencytaxrefundflag",
                "itemcount"
        ));
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The same status filter is used again when the batch is reloaded under the lock, so a
        // batch whose status changed in between is skipped.
        QFilter billStatusFilter = getBillStatusFilter();
        DynamicObjectCollection batchCollection = QueryServiceHelper.query("sim_bill_batch", String.join(",",
                "batchno",
                "id",
                "jsonconfig"), billStatusFilter.toArray(), "createdate");
        RequestContext context = RequestContext.get();
        for (DynamicObject batchObj : batchCollection) {
            // The lock key combines the class name with the batch number, so all subclasses share
            // one lock per batch; tryLock does not wait, and a batch locked elsewhere is skipped
            // this run.
            try (DLock lock = DLock.create(AbstractBillAsyncProcessTask.class.getName() + batchObj.getString("batchno"))) {
                if (lock.tryLock()) {
                    DynamicObject batch = BusinessDataServiceHelper.loadSingle("sim_bill_batch",
                            String.join(",",
                                    "batchstatus",
                                    "operate",
                                    "jsonconfig",
                                    "orgid",
                                    "traceid",
                                    "tasktime",
                                    "batchresult",
                                    "creater"),
                            new QFilter("id", "=", batchObj.get("id")).and(billStatusFilter).toArray());
                    // The reload also applies the status filter, so null means the batch no longer
                    // matches, because another run has already moved it on.
                    if (batch == null) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("批次已被其他任务处理完成,批次号:" + batchObj.getString("batchno"));
                        }
                        continue;
                    }
                    long startTime = System.currentTimeMillis();

                    // The current request's trace id is stored on the batch so its log lines can
                    // be matched to this run.
                    batch.set("traceid", context.getTraceId());
                    // Each row is one entry of the batch; the alias "id" is the entry id, which
                    // batchUpdateBillProcessResult later uses as fentryid, while billid links to
                    // the original bill.
                    DynamicObjectCollection processCollection = QueryServiceHelper.query("sim_bill_batch",
                            String.join(",",
                                    "entryentity.id as id",
                                    "entryentity.billid as billid",
                                    "entryentity.billno as billno",
                                    "entryentity.processstatus as processstatus"),
                            new QFilter("id", "=", batchObj.get("id")).toArray());
                    // A batch with no entries is closed at status "2" at once, and processBills is
                    // never called.
                    if (CollectionUtils.isEmpty(processCollection)) {
                        batch.set("batchstatus", "2");
                        batch.set("tasktime", System.currentTimeMillis() - startTime);
                        ImcSaveServiceHelper.save(batch);
                        continue;
                    }
                    // Saving status "1" before processing records that the batch is in progress
                    // while the bills are being handled.
                    batch.set("batchstatus", "1");
                    ImcSaveServiceHelper.save(batch);
                    try {
                        processBills(processCollection, batch);

                        //区分处理结果
                        boolean hasSuccess = processCollection.stream().anyMatch(processBill -> "1".equals(processBill.get("processstatus")));
                        boolean hasFail = processCollection.stream().anyMatch(processBill -> "-1".equals(processBill.get("processstatus")));
                        // Example: entries with statuses "1","-1","0" give "3"; "1","0" give "2";
                        // all "0" or all "-1" give "-1", since no success was recorded.
                        if (hasSuccess && hasFail) {
                            batch.set("batchstatus", "3");
                        } else if (hasSuccess){
                            batch.set("batchstatus", "2");
                        } else {
                            batch.set("batchstatus", "-1");
                        }
                    } catch (Exception ex) {
                        LOGGER.error("批次处理异常,批次号:" + batchObj.getString("batchno"), ex);
                        batch.set("batchstatus", "-1");
                        // A null exception message becomes an empty string, and longer messages
                        // are cut to their first 200 characters to match the length used for entry
                        // results.
                        String message = ex.getMessage() == null ? "" : ex.getMessage();
                        batch.set("batchresult", message.length() > 200 ? message.substring(0, 200) : message);
                        // 将仍为待处理的单据更新为失败
                        updateWaitBills(processCollection, message);
                    } finally {
                        // Runs on both paths, so the batch status, result and elapsed time are
                        // always saved, including after a failure.
                        batch.set("tasktime", System.currentTimeMillis() - startTime);
                        ImcSaveServiceHelper.save(batch);
                    }
                }
            }
        }
    }

    /**
     * Marks every entry still at processstatus "0" as failed, with the exception message, along
     * with its original bill. Entries that were already finished are left alone.
     */
    private void updateWaitBills(DynamicObjectCollection processCollection, String message) {
        Map<Object, DynamicObject> processMap = processCollection.stream()
                .filter(process -> "0".equals(process.get("processstatus")))
                .collect(Collectors.toMap(k -> k.get("billid"), v -> v, (v1, v2) -> v1));
        if (processMap.isEmpty()) {
            return;
        }
        List<DynamicObject> billList = new ArrayList<>(processMap.size());
        Set<Object> billIdSets = processMap.keySet();
        for (Object billId : billIdSets) {
            // Stub objects carry only the id; that is all updateFailBills needs to match the map
            // and to set the bill status.
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
            bill.set("id", billId);
            billList.add(bill);
        }
        updateFailBills(processMap, billList.toArray(new DynamicObject[0]), message);
    }

    /**
     * 处理批次
     *
     * @param processCollection 批次处理单据
     * @param batch             批次信息
     */
    protected void processBills(DynamicObjectCollection processCollection, DynamicObject batch) {
        // The batch's jsonconfig JSON is parsed into the request settings, and its merge flag
        // chooses between per-entry and grouped processing.
        MatchRequest config = JSONObject.parseObject(batch.getString("jsonconfig"), MatchRequest.class);
        if (!config.getMergeBill()) {
            // One check-settings object, built with both flags true, is shared by every
            // single-bill call in this batch.
            BillCheckProcessDto checkProcess = new BillCheckProcessDto(true, true);
            for (DynamicObject processObj : processCollection) {
                processBill(processObj, checkProcess, config, batch);
            }
        }
        else {
            // Duplicate bill ids are removed so each original bill is loaded once.
            List<Object> billIdList = processCollection.stream().map(processObj -> processObj.get("billid"))
                    .distinct().collect(Collectors.toList());
            // Lets processGroupBills map a grouped bill's id back to its entry row; if a bill
            // appears twice, the first entry is kept.
            Map<Object, DynamicObject> processMap = processCollection.stream()
                    .collect(Collectors.toMap(k -> k.get("billid"), v -> v, (v1, v2) -> v1));

            DynamicObjectCollection mergeRules = QueryServiceHelper.query("bdm_merge_rule_strategy",
                    String.join(",", "id", "billmergekey"),
                    ImcBaseDataHelper.getMergeRuleFilter(DynamicObjectUtil.getDynamicObjectLongValue(batch.get("orgid"))).toArray());
            // The fields loaded must cover both the common list and every merge-key field, so
            // BillMergeMethod can compare bills on them.
            List<String> billKeyFields = getMergeBillKeyField(mergeRules);
            DynamicObjectCollection billCollection = ImcQueryServiceHelper.queryListByIds("sim_original_bill",
                    String.join(",", billKeyFields), billIdList);
            Map<Object, DynamicObject> mergeRuleMap = mergeRules.stream()
                    .collect(Collectors.toMap(k -> k.get("id"), v -> v, (v1, v2) -> v1));
            // Groups are handled in the LinkedHashMap's iteration order, one processGroupBills
            // call per merge key.
            LinkedHashMap<String, List<DynamicObject>> mergeBillMap = BillMergeMethod.getMergeBillMap(billCollection.toArray(new DynamicObject[0]),
                    mergeRuleMap);
            Set<Map.Entry<String, List<DynamicObject>>> entries = mergeBillMap.entrySet();
            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                List<DynamicObject> bills = entry.getValue();
                processGroupBills(bills, processMap, config, batch);
            }
        }
    }

    protected abstract QFilter getBillStatusFilter();

    /**
     * 获取合并单据关键字段
     *
     * @param mergeRules 合并规则
     * @return 字段
     */
    protected List<String> getMergeBillKeyField(DynamicObjectCollection mergeRules) {
        // With no rules there are no extra keys, and the shared static list is returned as it is.
        if (CollectionUtils.isEmpty(mergeRules)) {
            return QUERY_COMMON_FIELD;
        }
        Set<String> billKeyFields = new HashSet<>(10);
        for (DynamicObject mergeRule : mergeRules) {
            String billMergeKey = mergeRule.getString("billmergekey");
            if (StringUtils.isNotBlank(billMergeKey)) {
                // Example: billmergekey "buyername,remark" adds both names; the set removes
                // repeats across rules, but not against the common list.
                String[] billMergeFields = billMergeKey.split(",");
                billKeyFields.addAll(Arrays.asList(billMergeFields));
            }
        }
        List<String> fields = new ArrayList<>(QUERY_COMMON_FIELD);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (String billKeyField : billKeyFields) {
            // Names that are not properties of sim_original_bill are dropped, so a bad rule key
            // cannot break the field list of the query.
            if (!properties.containsKey(billKeyField)) {
                continue;
            }
            IDataEntityProperty property = properties.get(billKeyField);
            fields.add(property.getName());
        }
        return fields;
    }

    /**
     * 处理单个单据
     *
     * @param processObj          待处理数据
     * @param billCheckProcessDto 校验配置
     * @param config              批次配置
     * @param batch               批次
     */
    protected abstract void processBill(DynamicObject processObj, BillCheckProcessDto billCheckProcessDto, MatchRequest config, DynamicObject batch);


    /**
     * 处理单据组
     *
     * @param bills      单据组
     * @param processMap 处理单据
     * @param config     批次配置
     * @param batch      批次
     */
    protected abstract void processGroupBills(List<DynamicObject> bills, Map<Object, DynamicObject> processMap, MatchRequest config, DynamicObject batch);

    /**
     * 更新失败单据
     *
     * @param processObj 处理单据
     * @param bill       原始信息
     * @param message    错误信息
     */
    protected void updateFailBill(DynamicObject processObj, DynamicObject bill, String message) {
        // A null entry row skips the result update, but the bill's status is still set to "-1".
        if (processObj != null) {
            batchUpdateBillProcessResult(Collections.singletonList(processObj),
                    message, false);
        }
        updateBatchStatus2Bills("-1", new DynamicObject[]{bill});
    }

    /**
     * 批量更新失败单据
     *
     * @param processMap 处理单据
     * @param billArr    原始信息
     * @param message    错误信息
     */
    protected void updateFailBills(Map<Object, DynamicObject> processMap, DynamicObject[] billArr, String message) {
        // Bills without a matching entry in processMap get their status updated, yet no entry row
        // is written for them.
        List<DynamicObject> processList = new ArrayList<>(billArr.length);
        for (DynamicObject bill : billArr) {
            DynamicObject processObj= processMap.get(bill.get("id"));
            if (processObj != null) {
                processList.add(processObj);
            }
        }
        batchUpdateBillProcessResult(processList, message, false);
        updateBatchStatus2Bills("-1", billArr);
    }

    /**
     * 更新成功单据
     *
     * @param processObj 处理单据
     * @param bill       原始信息
     */
    protected void updateSuccessBill(DynamicObject processObj, DynamicObject bill) {
        // As with failures, a null entry skips the entry update while the bill is still set to
        // "2".
        if (processObj != null) {
            batchUpdateBillProcessResult(Collections.singletonList(processObj), null, true);
        }
        updateBatchStatus2Bills("2", new DynamicObject[]{bill});
    }

    /**
     * 批量更新成功单据
     *
     * @param processMap 处理单据
     * @param billArr    原始信息
     */
    protected void updateSuccessBills(Map<Object, DynamicObject> processMap,DynamicObject[] billArr) {
        List<DynamicObject> processList = new ArrayList<>(billArr.length);
        for (DynamicObject bill : billArr) {
            DynamicObject processObj= processMap.get(bill.get("id"));
            if (processObj != null) {
                processList.add(processObj);
            }
        }
        batchUpdateBillProcessResult(processList, null, true);
        updateBatchStatus2Bills("2", billArr);
    }

    /**
     * 更新原始单据批次状态
     *
     * @param batchStatus 批次状态
     * @param billArr     原始单据
     */
    protected void updateBatchStatus2Bills(String batchStatus, DynamicObject[] billArr) {
        // Runs in its own new transaction, separate from any transaction the caller has open.
        try (TXHandle tx = TX.requiresNew()) {
            List<DynamicObject> updateBills = new ArrayList<>(billArr.length);
            for (DynamicObject bill : billArr) {
                // Fresh objects holding only id and batchstatus are built, so the update touches
                // just those fields rather than the whole loaded bill.
                DynamicObject updateBill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                updateBill.set("id", bill.get("id"));
                updateBill.set("batchstatus", batchStatus);
                updateBills.add(updateBill);
            }
            ImcSaveServiceHelper.update(updateBills);
        }
    }

    /**
     * 批量更新单据处理结果
     *
     * @param processList 处理单据
     * @param message     错误信息
     * @param success     是否成功
     */
    protected void batchUpdateBillProcessResult(List<DynamicObject> processList,
                                                String message, boolean success) {
        // Returns early on a null or empty list, so callers may pass an empty list without opening
        // a transaction.
        if (CollectionUtils.isEmpty(processList)) {
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            // Plain SQL on the "taxc" route, in a new transaction, updates result and status by
            // entry id without loading the batch entity.
            String updateSql = "update t_sim_bill_batch_process set fresult = ?, fprocessstatus = ? where fentryid = ?";
            if (message == null) {
                message = "";
            }
            // Example: a 250-character message is stored as its first 200 characters; null is
            // stored as an empty string.
            message = message.length() > 200 ? message.substring(0, 200) : message;
            String processstatus = success ? "1" : "-1";
            for (DynamicObject processObj : processList) {
                // Writing the status onto the in-memory rows is what execute later reads to choose
                // the batch status, so this must happen whether or not the SQL finds any rows.
                processObj.set("processstatus", processstatus);
            }
            List<Object[]> paramsList = new ArrayList<>(processList.size());
            for (DynamicObject dynamicObject : processList) {
                Object[] array = {message, processstatus,dynamicObject.get("id")};
                paramsList.add(array);
            }
            DB.executeBatch(DBRoute.of("taxc"), updateSql, paramsList);
        }
    }

    /**
     * Builds the message a subclass stores on a failed entry. Only the two over-limit error codes
     * are wrapped in the localized template; other MsgExceptions return their own message, and any
     * other exception returns getMessage, which may be null.
     */
    protected String getErrorMsg(Exception e) {
        String errorMsg;
        if (e instanceof MsgException) {
            MsgException msgException = (MsgException) e;
            if ("singleMoreThanTaxControl".equals(msgException.getErrorCode())
                    || "mergeMoreThanTaxControl".equals(msgException.getErrorCode())) {
                errorMsg = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后匹配。", "AbstractBillAsyncProcessTask_0", "imc-sim-formplugin"), msgException.getErrorMsg());
            } else {
                errorMsg = msgException.getErrorMsg();
            }
        } else {
            errorMsg = e.getMessage();
        }
        return errorMsg;
    }

}
