/*
 * Runs as a scheduled job that finds enabled auto-issue settings due at the current time of day,
 * works out which organisations they apply to, and issues invoices for each organisation's
 * matching invoicing request bills in parallel. execute holds a distributed lock and collects
 * setting ids and org ids by calling getMonthDayRun once per repeat mode. It then narrows the orgs
 * with filterNoAuthOrg, starts one BillAutoIssueThread per org and waits on a shared
 * CountDownLatch. Each thread re-queries the settings visible to its org, selects bills created
 * between a start date and now, and hands them to issuePush, which issues bills one by one or in
 * merged groups; non-positive bills go to a handler from negativeHandlerMap chosen by pushtype.
 * The start time of a completed run is cached so the next run can reach back before the first of
 * the month when a month boundary lies between runs.
 */
package kd.imc.sim.schedule.issue;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.statistic.IssueStatisticHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.schedule.issue.autoissue.BillAutoCreateRedConfirmHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoCreateWaitHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoIssueHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoMatchHandler;
import kd.imc.sim.schedule.issue.autoissue.BillAutoUploadRedConfirmHandler;

import org.apache.commons.collections.CollectionUtils;

/**
 * @ClassName BillAutoIssueTask
 * @Description 开票申请单自动开票
 */
public class BillAutoIssueTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(BillAutoIssueTask.class);

    /**
     * Columns read by getMonthDayRun; useorg is aliased so each row exposes the using
     * organisation's id under the key useorg.
     */
    private static final String fields = "id, ctrlstrategy, useorg.id as useorg";
    /**
     * Applied to every setting query, both in getMonthDayRun and in each thread: only settings
     * with enable "1" and status "C" are considered.
     */
    private static final QFilter baseQFilter = new QFilter("enable", "=", "1").and("status","=", "C");
    /**
     * Repeat modes scanned in this order by execute; getMonthDayRun treats any mode other than
     * month and week as matching every day.
     */
    private static final String[] repeatModeStr = new String[] {"month", "week", "day"};
    /**
     * Permission rows must have authstate "1" and belong to the issue-invoice service group;
     * filterNoAuthOrg uses this to keep only subjects that may issue.
     */
    private static final QFilter authedFilter = new QFilter("authstate", "=", "1")
            .and("servergroup", "=", PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo());

    /**
     * Base condition for every bill query in BillAutoIssueThread.run: confirmstate and validstate
     * "0", a bill status in the not-approved set, and closestatus other than "1".
     */
    private static final QFilter billCommonFilter = new QFilter("confirmstate", "=", "0")
            .and("validstate", "=", "0")
            .and("billstatus", "in", BillStatusEnum.notApproval)
            .and("closestatus", "!=", "1");

    /*  红票自动处理handler Map*/
    private static final ImmutableMap<String, BillAutoMatchHandler> negativeHandlerMap = new ImmutableMap.Builder<String, BillAutoMatchHandler>()
            .put("2", new BillAutoMatchHandler())
            .put("10", new BillAutoCreateRedConfirmHandler())
            .put("5", new BillAutoUploadRedConfirmHandler())
            .put("0", new BillAutoCreateWaitHandler())
            .put("1", new BillAutoIssueHandler())
            .build();
    
    /**
     * Cache key holding the epoch milliseconds of the last completed run, written by
     * saveLastExecuteTime and read by getLastExecuteTime.
     */
    private static final String LAST_EXECUTE_TIME_CACHE_KEY = "bill_auto_issue_last_execute_time";
    /**
     * 60 * 60 * 48 = 172800, the 48-hour lifetime noted beside it; once the key expires,
     * getLastExecuteTime returns null and the threads start from the first of the month.
     */
    private static final int CACHE_TIMEOUT = 60 * 60 * 48; // 缓存48小时

    /**
     * Any exception from the steps below is logged by the outer catch rather than rethrown, so a
     * failing run ends quietly and does not save its execute time.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("BillAutoIssueTaskStart");
        }
        // Taken before locking and querying, but saved only after every thread has finished.
        Date executeTime = new Date();
        // The lock is named after this class, so overlapping triggers of the job are excluded;
        // tryLock does not wait, so a second trigger logs and returns, and try-with-resources
        // closes the lock on every exit path.
        try (DLock lock = DLock.create(BillAutoIssueTask.class.getName())) {
            if (!lock.tryLock()) {
                LOGGER.info("未获取到锁，正在执行自动开票");
                return;
            }

            // 获取上次执行时间，用于判断是否跨月
            Date lastExecuteTime = getLastExecuteTime();

            // 获取特定时间点时间差 秒
            int localTime = LocalTime.now().toSecondOfDay();

            // 查询符合条件的自动开票设置
            Set<Object> ids = new HashSet<>(16);
            Set<Object> orgIdSet = new HashSet<>(16);
            // Starts true and is ANDed with each mode's result, so it stays true only if every
            // mode's matching settings all have ctrlstrategy "7"; a mode with no matches returns
            // true and leaves it unchanged.
            boolean allPrivate = true;
            for (String repeatMode: repeatModeStr) {
                // The call is placed before && so every mode is still queried, and its ids and
                // orgs collected, after allPrivate has turned false.
                allPrivate = getMonthDayRun(localTime, ids, orgIdSet, repeatMode) && allPrivate;
            }
            // When no setting is due in any mode the run ends here and the execute time is not
            // saved.
            if (CollectionUtils.isEmpty(ids)) {
                LOGGER.info("没有满足条件的自动开票设置");
                return;
            }

            // 存在非私户设置时，处理所有关联了主体的组织
            if (!allPrivate) {
                // The orgs collected from useorg are discarded and replaced by every bdm_org row
                // whose epinfo is non-zero.
                DynamicObjectCollection orgList = QueryServiceHelper.query("bdm_org", "id", new QFilter("epinfo", "!=", 0).toArray());
                orgIdSet = orgList.stream().map(org -> org.get("id")).collect(Collectors.toSet());
            }

            // 查询有权限的组织
            Set<Object> filterOrgSet = filterNoAuthOrg(orgIdSet);

            ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
            // One latch count per authorised org; each thread counts down in its finally block, so
            // await returns once all have ended, successfully or not. With no authorised org the
            // count is zero and await returns at once.
            final CountDownLatch countdownlatch = new CountDownLatch(filterOrgSet.size());
            // The caller's context is handed to every thread, which copies it onto its own pool
            // thread before querying.
            RequestContext context = RequestContext.get();
            for (Object orgId : filterOrgSet) {
                executorService.execute(new BillAutoIssueThread(orgId, ids, context, countdownlatch, lastExecuteTime));
            }
            try {
                // The pool is shut down only after all threads are done; an interrupted wait
                // becomes a KDBizException, which the outer catch logs, so the execute time is not
                // saved.
                countdownlatch.await();
                executorService.shutdown();
            } catch (Exception e) {
                throw new KDBizException(e.toString());
            }
            
            // 任务执行完成后，保存本次执行时间
            saveLastExecuteTime(executeTime);
        } catch (Exception e) {
            LOGGER.error("BillAutoIssueTask error ", e);
        } finally {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("开票申请单自动开票定时任务结束");
            }
        }
    }
    
    /**
     * 从缓存获取上次执行时间
     * @return 上次执行时间
     */
    private Date getLastExecuteTime() {
        // Returns null when the cached value is blank or absent, or when reading or parsing it
        // fails; the threads treat null as having no earlier run.
        try {
            String timeStr = CacheHelper.get(LAST_EXECUTE_TIME_CACHE_KEY);
            if (!StringUtils.isNotBlank(timeStr)) {
                return null;
            }
            // The cached value is epoch milliseconds, the form written by saveLastExecuteTime.
            return new Date(Long.parseLong(timeStr));
        } catch (Exception e) {
            LOGGER.error("获取上次自动开票执行时间失败", e);
            return null;
        }
    }
    
    /**
     * 保存本次执行时间到缓存
     * @param executeTime 本次执行时间
     */
    private void saveLastExecuteTime(Date executeTime) {
        try {
            // Failures are only logged and do not fail the run.
            CacheHelper.put(LAST_EXECUTE_TIME_CACHE_KEY, String.valueOf(executeTime.getTime()), CACHE_TIMEOUT);
        } catch (Exception e) {
            LOGGER.error("保存自动开票执行时间失败", e);
        }
    }

    /**
     * 查询机构是否有发票服务权限，过滤掉没权限的
     *
     * @param orgIdSet
     * @return
     */
    private Set<Object> filterNoAuthOrg(Set<Object> orgIdSet) {
        Set<Object> filterOrgIdSet = new HashSet<>(orgIdSet.size());
        // Works in chunks of at most 1000 ids: for each chunk it finds each org's subject
        // (epinfo), asks bdm_invoice_permission which of those subjects are authorised, and keeps
        // every org whose subject is. Example: orgs A and B share subject E1 and org C has E2; if
        // only E1 has an authorised permission row, A and B are kept and C is dropped.
        List<Set<Object>> orgIdSetList = skipList(orgIdSet);
        for (Set<Object> orgIds: orgIdSetList) {
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id, epinfo.id as epinfo",
                    new QFilter("id", "in", orgIds).toArray());
            if (CollectionUtils.isEmpty(orgs)) {
                continue;
            }
            // Groups the chunk's orgs by subject id, so one authorised subject maps back to all
            // orgs that share it.
            Map<Object, List<DynamicObject>> epInfo2OrgMap = orgs.stream().collect(Collectors.groupingBy(k -> k.get("epinfo")));

            // 查询有权限的主体
            DynamicObjectCollection epInfoList = QueryServiceHelper.query("bdm_invoice_permission", "epinfo.id as epinfo", new QFilter("epinfo", "in", epInfo2OrgMap.keySet()).and(authedFilter).toArray());
            // A chunk with no authorised subject contributes nothing; the loop moves on to the
            // next chunk rather than returning.
            if (CollectionUtils.isEmpty(epInfoList)) {
                continue;
            }
            Set<Object> epInfoSet = epInfoList.stream().map(epInfo -> epInfo.get("epinfo")).collect(Collectors.toSet());

            for (Object epInfo: epInfoSet) {
                List<DynamicObject> orgList = epInfo2OrgMap.get(epInfo);
                if (CollectionUtils.isNotEmpty(orgList)) {
                    filterOrgIdSet.addAll(orgList.stream().map(org -> org.get("id")).collect(Collectors.toSet()));
                }
            }
        }
        return filterOrgIdSet;
    }

    /**
     * 将大的集合分割成小的集合
     * @param skipSet
     * @param <T>
     * @return
     */
    private <T> List<Set<T>> skipList(Set<T> skipSet) {
        // Chunks keep the id-in filters bounded. Example: 2500 ids give group = (2500 + 999) /
        // 1000 = 3, with chunks of 1000, 1000 and 500; a set of 1000 or fewer ids, including an
        // empty set, is returned as a single chunk.
        int size = 1000;
        List<Set<T>> setList = new ArrayList<>(16);
        if (skipSet.size() > size) {
            int group = (skipSet.size() + size - 1) / size;
            // Each chunk re-streams the whole set from the start and skips i * size elements
            // before taking the next 1000.
            setList = Stream.iterate(0, i -> i + 1).limit(group)
                    .map(i -> skipSet.stream().skip(i * size).limit(size).collect(Collectors.toSet()))
                    .collect(Collectors.toList());
        } else {
            setList.add(skipSet);
        }
        return setList;
    }

    /**
     * 查询指定重复模式下当前时间可执行的自动开票设置，月模式在本月最后一天时包含最后一天的设置
     *
     * @param localTime
     * @param ids
     * @param orgIdSet
     * @param repeatMode
     * @return 是否为私户
     */
    private boolean getMonthDayRun(int localTime, Set<Object> ids, Set<Object> orgIdSet, String repeatMode) {
        // Adds to ids and orgIdSet the settings of one repeat mode whose issue window contains
        // localTime (seconds since midnight) and whose day list matches today. Returns whether all
        // of them have ctrlstrategy "7", or true when none match, so the caller's AND is
        // unaffected.
        LocalDate today = LocalDate.now();
        // The window is inclusive: a setting with issuetimestart 32400 and issuetimeend 36000
        // matches from 09:00:00 through 10:00:00 local time.
        QFilter qFilter = new QFilter("repeatmode", "=", repeatMode)
                .and("issuetimestart", "<=", localTime)
                .and("issuetimeend", ">=", localTime);
        QFilter dayOrWeekFilter;
        if ("month".equals(repeatMode)) {
            dayOrWeekFilter = getDayOrWeekFilter(today.getDayOfMonth());
            // Only on the last day of the month do day lists containing 999 also match, so on that
            // day a setting with day "15,999" runs alongside one whose list holds that day's
            // number.
            if (today.equals(today.with(TemporalAdjusters.lastDayOfMonth()))) {
                dayOrWeekFilter.or("day", "like", "%999%");
            }
        } else if ("week".equals(repeatMode)) {
            // getValue gives Monday = 1 through Sunday = 7, so a week setting with day "1,3,5"
            // runs on Monday, Wednesday and Friday.
            dayOrWeekFilter = getDayOrWeekFilter(today.getDayOfWeek().getValue());
        } else {
            // Any other mode, which among the scanned modes is only day, has no day restriction;
            // the constant 1 = 1 condition matches every row.
            dayOrWeekFilter = new QFilter("1", "=", 1);
        }
        // 查询符合条件的自动开票设置
        DynamicObjectCollection autoIssueList = QueryServiceHelper.query("bdm_auto_issue", fields, new QFilter[]{baseQFilter, qFilter, dayOrWeekFilter});
        if (CollectionUtils.isEmpty(autoIssueList)) {
            return true;
        }
        ids.addAll(autoIssueList.stream().map(autoIssue -> autoIssue.get("id")).collect(Collectors.toList()));
        // These owner orgs are used by execute only when every mode stayed all-"7".
        orgIdSet.addAll(autoIssueList.stream().map(autoIssue -> autoIssue.get("useorg")).collect(Collectors.toSet()));
        // 判断查询的设置是否都是私户，都是私户时只处理设置所属的组织
        return autoIssueList.stream().allMatch(autoIssue -> "7".equals(autoIssue.getString("ctrlstrategy")));
    }

    /**
     * 构建day字段包含指定日期的or条件
     *
     * @param dayOfMonth 月中日期或星期几
     * @return
     */
    private QFilter getDayOrWeekFilter(int dayOfMonth) {
        // Matches a comma-separated day list in which the number appears whole: alone, first, in
        // the middle or last. For 5 the patterns are "5", "5,%", "%,5,%" and "%,5", so "5",
        // "5,12", "1,5,9" and "3,5" match, while "15" and "1,25" do not.
        return new QFilter("day", "=", String.valueOf(dayOfMonth))
                .or("day", "like", dayOfMonth + ",%")
                .or("day", "like", "%," + dayOfMonth + ",%")
                .or("day", "like", "%," + dayOfMonth);
    }

    /**
     * Per-org worker. All threads share the same setting-id set, context and start time, and each
     * must count down the shared latch exactly once, which the finally block in run guarantees.
     */
    static class BillAutoIssueThread implements Runnable {
        private Object orgId;
        private Set<Object> autoIssueIds;
        private RequestContext context;
        private final CountDownLatch countdownlatch;
        private Date lastExecuteTime; // 上次执行时间，用于判断是否跨月

        public BillAutoIssueThread(Object orgId, Set<Object> autoIssueIds, RequestContext context,
                                   CountDownLatch countdownlatch, Date lastExecuteTime) {
            this.orgId = orgId;
            this.autoIssueIds = autoIssueIds;
            this.context = context;
            this.countdownlatch = countdownlatch;
            this.lastExecuteTime = lastExecuteTime;
        }

        @Override
        public void run() {
            try {
                // Installs a copy of the launching thread's request context on this pool thread
                // before any service call.
                RequestContext.copyAndSet(context);
                LOGGER.info(String.format("traceid[%s]", context.getTraceId()));
                // 根据组织查询符合条件的自动开票设置
                QFilter idFilter = OrgHelper.getIdFilter(autoIssueIds);
                // Narrows the due setting ids to those that the base-data rules make visible to
                // this org; the query then orders them by priority ascending and ctrlstrategy
                // descending, and the settings are applied to this org's bills in that order.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bdm_auto_issue", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
                DynamicObjectCollection autoIssueList = QueryServiceHelper.query("bdm_auto_issue",
                        "id, filter_tag, mergeflag, pushtype, name, number, billproperties, billnotrelate",
                        new QFilter[]{idFilter, baseDataFilter, baseQFilter}, "priority asc, ctrlstrategy desc");
                if (CollectionUtils.isEmpty(autoIssueList)) {
                    LOGGER.info("没有满足条件的自动开票设置");
                    return;
                }
                // 当前时间和月初时间
                Date today = new Date();
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(today);
                
                // 确定查询开始时间：如果上次执行时间在本月初之前，则使用上次执行时间作为起始点
                Date startDate = firstDateOfMonth;
                // Example: if the previous run was on the last day of last month, this run starts
                // from that moment instead of the first of this month, so bills created between
                // the two are still picked up. With no cached time, or a last run inside this
                // month, the window starts at the first of the month.
                if (lastExecuteTime != null && lastExecuteTime.before(firstDateOfMonth)) {
                    startDate = lastExecuteTime;
                }
                
                for (DynamicObject autoIssue : autoIssueList) {
                    String filterStr = autoIssue.getString("filter_tag");
                    // A new condition is built for each setting, restricted to this org and
                    // inclusive at both ends of the window, with billCommonFilter appended.
                    QFilter qFilter = new QFilter("orgid", "=", orgId)
                            .and("createdate", ">=", startDate)
                            .and("createdate", "<=", today).and(billCommonFilter);
                    // The setting's billproperties is a comma list; each trimmed, non-empty value
                    // becomes an allowed bill property, so "1, -1" gives "1" and "-1".
                    qFilter.and("billproperties", "in", Splitter.on(",").omitEmptyStrings().trimResults().split(autoIssue.getString("billproperties")));
                    // Only when the value is exactly "-1" are bills further limited to
                    // all-electronic invoice types and to the normal special types.
                    if("-1".equals(autoIssue.getString("billproperties"))){
                        qFilter.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType())
                        .and("specialtype", "in", MinusBillMatchHelper.normalSpecialTypeSet);
                    }
                    // filter_tag holds a serialised FilterCondition for sim_original_bill; it is
                    // turned into a QFilter and ANDed onto the base condition.
                    if (StringUtils.isNotBlank(filterStr)) {
                        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType("sim_original_bill"), filterCondition);
                        builder.buildFilter();
                        qFilter.and(builder.getQFilter());
                    }
                    LOGGER.info(String.format("查询需要自动开票的开票申请单数据，自动开票设置名称编码[%s]，组织[%s]，查询条件[%s]",
                            autoIssue.getString("number") + autoIssue.getString("name"), orgId, qFilter));
                    // Only a few columns are loaded here; the issuing methods reload full bills
                    // before validating.
                    DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", String.join(",", "id", "specialtype", "billno", "salertaxno", "salername"), qFilter.toArray());
                    if (CollectionUtils.isEmpty(bills)) {
                        LOGGER.info(String.format("没有满足条件的开票申请单数据，组织[%s]，查询条件[%s]", orgId, qFilter));
                        continue;
                    }
                    // An exception not caught inside issuePush ends this org's loop over settings;
                    // the finally block still counts down the latch.
                    issuePush(bills, autoIssue);
                }
            } finally {
                countdownlatch.countDown();
            }
        }

        /**
         * 自动开票
         * @param bills
         * @param autoIssue
         */
        private void issuePush(DynamicObjectCollection bills, DynamicObject autoIssue) {
            // mergeflag "2" or "4" turns on bill merging and "3" or "4" turns on detail merging,
            // so "4" does both; with "3", bills still go through processNoMergeBill one at a time,
            // but with detail merging passed on.
            boolean mergeBill = "2".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag"));
            boolean mergeBillDetail = "3".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag"));
            // pushtype "1" is passed to issueInvoice as 1 and any other value as 0; on the
            // non-positive path pushtype instead selects the handler.
            int autoInvoice = "1".equals(autoIssue.getString("pushtype")) ? 1 : 0;
            // Only a billproperties value of exactly "1" counts as positive; any other value,
            // including a list such as "1,-1", takes the issueNegativeBill path.
            boolean isPositiveBill = "1".equals(autoIssue.getString("billproperties"));
            BillCheckProcessDto process = new BillCheckProcessDto(true, true);
            if (!mergeBill) {
                processNoMergeBill(bills, autoIssue);
                return;
            }

            int validatedDelta = 0;
            int successDelta = 0;
            // Reloads the full bills so the grouping key can read fields that the light query in
            // run did not fetch.
            DynamicObject[] oriBills = OriginalBillHelper.queryOriginalbillsByIds(bills.stream().map(bill -> bill.get("id")).toArray());
            // Bills with equal keys from getGrouplKey form one group; LinkedHashMap keeps the
            // groups in the order their first bill appears.
            Map<String, List<DynamicObject>>  groupBillMap = Arrays.stream(oriBills).collect(Collectors.groupingBy(bill -> getGrouplKey(bill, mergeBill), LinkedHashMap::new, Collectors.toList()));
            Collection<List<DynamicObject>> billArrList = groupBillMap.values();
            for(List<DynamicObject> billArr : billArrList){
                try {
                    List<DynamicObject> verificationBills = new ArrayList<>(billArr.size());
                    LOGGER.info(String.format("开始校验自动开票，单据合并[true]，明细合并[%s]，下推类型[%s]，单据编号[%s]",
                            mergeBillDetail,
                            autoIssue.getString("pushtype"),
                            billArr.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
                    for (DynamicObject bill : billArr) {
                        // Each bill is validated on its own; a failing bill is logged and dropped,
                        // and the rest of its group is still issued together.
                        ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, !isPositiveBill, process);
                        if (!apiResult.getSuccess()) {
                            LOGGER.info(String.format("单据编号[%s]校验不通过的单据，校验信息[%s]", bill.getString("billno"), apiResult.getMessage()));
                            continue;
                        }
                        // validatedDelta and successDelta add up across all groups; a group that
                        // throws keeps its validated count but adds nothing to success.
                        validatedDelta++;
                        verificationBills.add(bill);
                    }
                    if (CollectionUtils.isEmpty(verificationBills)) {
                        LOGGER.info("校验通过的单据为空");
                        continue;
                    }
                    LOGGER.info(String.format("开始自动开票，单据合并[%s]，明细合并[%s]，下推类型[%s]，校验通过的单据编号[%s]",
                            mergeBill,
                            mergeBillDetail,
                            autoIssue.getString("pushtype"),
                            verificationBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))));
                    if (isPositiveBill) {
                        // Machine and terminal numbers come from the group's first bill; jqbh and
                        // terminalno are part of the group key, so every bill in the group shares
                        // them. This call passes true where processNoMergeBill passes false.
                        IssueInvoiceControlHelper.issueInvoice(verificationBills.toArray(new DynamicObject[0]), billArr.get(0).getString("jqbh"),
                                billArr.get(0).getString("terminalno"),
                                OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, true, mergeBillDetail);
                    } else {
                        issueNegativeBill(verificationBills, autoIssue);
                    }
                    successDelta += verificationBills.size();
                } catch (Exception e) {
                    LOGGER.error(String.format("自动开票失败，单据编号[%s]",
                            billArr.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","))), e);
                }
            }
            // The total reported is every bill from the query, and the seller comes from the first
            // one; bills is non-empty here because run skips empty results.
            IssueStatisticHelper.saveAutoIssueStatisticAsync(bills.get(0).getString("salertaxno"), bills.get(0).getString("salername"), "1", bills.size(), validatedDelta, successDelta);
        }

        /**
         * Loads each bill in full, validates it and issues it alone, so a failed check or an
         * exception affects only that bill.
         */
        private void processNoMergeBill(DynamicObjectCollection bills, DynamicObject autoIssue) {
            BillCheckProcessDto process = new BillCheckProcessDto(true, true);
            boolean isPositiveBill = "1".equals(autoIssue.getString("billproperties"));
            boolean mergeBillDetail = "3".equals(autoIssue.getString("mergeflag")) || "4".equals(autoIssue.getString("mergeflag"));
            int autoInvoice = "1".equals(autoIssue.getString("pushtype")) ? 1 : 0;
            int validatedDelta = 0;
            int successDelta = 0;
            for (DynamicObject bill : bills) {
                try {
                    // The properties to leave out come from OriginalBillConstant according to the
                    // bill's specialtype, so bills of different special types load different
                    // property sets.
                    DynamicObject singleBill = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true, OriginalBillConstant.getSpecialRemoveKey(bill.getString("specialtype"))),
                            new QFilter("id", "=", bill.get("id")).toArray());
                    ApiResult apiResult = BillValidaterHelper.validBillInvoice(singleBill, !isPositiveBill, process);
                    if (!apiResult.getSuccess()) {
                        LOGGER.info(String.format("单据编号[%s]校验不通过的单据，校验信息[%s]", bill.getString("billno"), apiResult.getMessage()));
                        continue;
                    }
                    validatedDelta ++;
                    if (isPositiveBill) {
                        IssueInvoiceControlHelper.issueInvoice(new DynamicObject[] {singleBill}, singleBill.getString("jqbh"),
                                singleBill.getString("terminalno"),
                                OpenApiInterfaceCodeEnum.BILL_PUSH.getCode(), autoInvoice, false, mergeBillDetail);
                    } else {
                        issueNegativeBill(Collections.singletonList(singleBill), autoIssue);
                    }
                    // Counted only when issuing returns without throwing.
                    successDelta++;
                } catch (Exception e) {
                    LOGGER.error(String.format("自动开票失败，单据编号[%s]", bill.getString("billno")), e);
                }
            }
            IssueStatisticHelper.saveAutoIssueStatisticAsync(bills.get(0).getString("salertaxno"), bills.get(0).getString("salername"), "1", bills.size(), validatedDelta, successDelta);
        }

        /**
         * Builds the key that bills must share to be issued together. Example: specialtype "00",
         * systemsource "Kingdee_Excel" and billsourcetype "A" each contribute an empty part. When
         * mergeBill is set, the mergerule id, buyer, invoice type, taxation and related fields are
         * added as further parts.
         */
        private String getGrouplKey(DynamicObject bill, boolean mergeBill) {
            List<String> list = new ArrayList<>(50);
            list.add(InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))?"1":"0");
            list.add(bill.getString("jqbh"));
            list.add(bill.getString("terminalno"));
            list.add("00".equals(bill.getString("specialtype"))?"":bill.getString("specialtype"));
            list.add("Kingdee_Excel".equals(bill.getString("systemsource"))?"":bill.getString("systemsource"));
            list.add("A".equals(bill.getString("billsourcetype"))?"":bill.getString("billsourcetype"));
            if(mergeBill){
                // mergerule is reduced to its long id, so bills that reference the same rule
                // produce the same part.
                list.add(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("mergerule"))));
                list.add(bill.getString("buyername"));
                list.add(bill.getString("buyertaxno"));
                list.add(bill.getString("invoicetype"));
                list.add(bill.getString("taxationstyle"));
                list.add(bill.getString("hsbz"));
                list.add(bill.getString("buyerproperty"));
                list.add(bill.getString("bizcontroltype"));
            }
            // The parts are joined with the separator ●◆■; a null part appears as the text "null".
            return String.join("●◆■",list);
        }

        private void issueNegativeBill(List<DynamicObject> bills, DynamicObject autoIssue) {
            if (CollectionUtils.isEmpty(bills)) {
                return;
            }
            // The handler is chosen by the setting's pushtype from the keys "2", "10", "5", "0"
            // and "1" of negativeHandlerMap; any other value is logged and these bills are not
            // handed to a handler.
            BillAutoMatchHandler handler = negativeHandlerMap.get(autoIssue.getString("pushtype"));
            if (handler == null) {
                LOGGER.info(String.format("查询需要自动开票的开票申请单数据，自动开票设置名称编码[%s]，组织[%s]，未找到对应的实现类",
                        autoIssue.getString("number") + autoIssue.getString("name"), orgId));
                return;
            }
            // The handler instances are static and shared by all org threads, and setAutoIssue
            // stores the setting on the handler. Setting and executing therefore happen together
            // under the handler's lock, so another thread cannot swap in its setting between the
            // two calls.
            synchronized (handler) {
                handler.setAutoIssue(autoIssue);
                handler.execute(bills);
            }
        }
    }
}
