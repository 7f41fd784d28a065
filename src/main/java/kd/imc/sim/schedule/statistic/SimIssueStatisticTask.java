/*
 * Reports earlier days' invoicing statistics to an external service through AwsFpyService and
 * deletes the rows once they have been reported. execute takes a distributed lock and sleeps a
 * random delay, then doStatistic collects the authorised tax numbers and checks two statistic
 * tables for rows created before today. For each tax number with such rows, it looks up
 * credentials and calls the matching report methods. Auto-issue statistics go out as one request
 * per row, while failure statistics are grouped by day into one request each. Rows are deleted
 * only after a response whose errcode is "0000", so unreported rows are picked up again on a later
 * run.
 */
package kd.imc.sim.schedule.statistic;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * AWS 开票统计上报定时任务
 * <p>
 * 遍历所有已授权的税号，
 * 如果税号在 sim_bill_auto_statistic 有记录（自动开票成功单据汇总），
 * 或者在 sim_issue_fall_statistic（开票失败统计）有记录，
 * 就从这两个表中查出统计信息，封装并调用 AWS 接口上报。
 */
public class SimIssueStatisticTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SimIssueStatisticTask.class);

    /** 最大随机休眠时长（分钟） */
    private static final int MAX_SLEEP_MINUTES = 15;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // 加锁防止重复执行，随机休眠 0~15 分钟，错峰执行避免峰值压力
        try (DLock lock = DLock.create(SimIssueStatisticTask.class.getSimpleName())) {
            // If another node already holds the lock, this run is skipped. The lock stays held
            // through the sleep and the whole report, and is released by try-with-resources.
            if(!lock.tryLock()){
                LOGGER.info("SimIssueStatisticTask already running, skip.");
                return;
            }
            // nextInt(900) yields 0 to 899 seconds, just under the 15-minute maximum.
            int sleepSeconds = new SecureRandom().nextInt(MAX_SLEEP_MINUTES * 60);
            LOGGER.info(String.format("SimIssueStatisticTask 随机休眠 %d 秒后执行", sleepSeconds));
            try {
                // The long literal makes the millisecond conversion use long arithmetic.
                Thread.sleep(sleepSeconds * 1000L);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the report still runs rather than being
                // abandoned.
                Thread.currentThread().interrupt();
                LOGGER.info("SimIssueStatisticTask 休眠被中断，继续执行");
            }
            doStatistic();
        }
    }

    private void doStatistic() {
        // This cutoff is used by every query below, so only rows created strictly before today's
        // start are reported and deleted, and today's still-growing counts are left untouched.
        Date todayStart = DateUtils.getDayStart(new Date());

        // 1. 查出所有已授权的发票权限，取税号
        QFilter authFilter = new QFilter("authstate", QCP.equals, "1")
                .and("servergroup", QCP.equals, "0");
        // Only permission rows with authstate "1" and servergroup "0" are read, and only their tax
        // number is fetched.
        DynamicObjectCollection permissionList = QueryServiceHelper.query(
                "bdm_invoice_permission",
                "epinfo.number as taxno",
                authFilter.toArray()
        );
        if (permissionList == null || permissionList.isEmpty()) {
            LOGGER.info("未查询到已授权企业，跳过统计");
            return;
        }

        // 收集已授权的税号（去重）
        Set<String> authorizedTaxNos = new HashSet<>(permissionList.size());
        for (DynamicObject permission : permissionList) {
            String taxNo = permission.getString("taxno");
            if (StringUtils.isNotBlank(taxNo)) {
                authorizedTaxNos.add(taxNo);
            }
        }

        if (authorizedTaxNos.isEmpty()) {
            LOGGER.info("已授权企业均无税号，跳过统计");
            return;
        }

        // 2. 初始化 AWS 服务
        AwsFpyService awsService;
        try {
            // One service instance is shared by every tax number; if it cannot be created, nothing
            // is reported this run.
            awsService = AwsFpyService.newInstance();
        } catch (Exception e) {
            LOGGER.error("初始化AwsFpyService失败", e);
            return;
        }

        // 3. 遍历已授权税号，判断是否存在统计记录
        for (String taxNo : authorizedTaxNos) {
            // Both checks use the same before-today filter as the report methods, so a true result
            // means those methods will find rows.
            boolean hasAutoStatistic = hasStatisticRecord("sim_bill_auto_statistic", "taxno", taxNo, todayStart);
            boolean hasFailStatistic = hasStatisticRecord("sim_issue_fall_statistic", "taxno", taxNo, todayStart);

            // 两个表都没有该税号的统计数据，跳过
            if (!hasAutoStatistic && !hasFailStatistic) {
                continue;
            }

            // 4. 获取 AWS 凭证
            AwsConfigDTO cardConfig;
            try {
                // Credentials are fetched only for tax numbers that have something to report. A
                // lookup failure or a blank clientId skips just that tax number.
                cardConfig = AwsFpyService.getAwsConfigByTaxNo(taxNo);
            } catch (Exception e) {
                LOGGER.error(String.format("税号[%s]获取AWS凭证失败", taxNo), e);
                continue;
            }

            if (cardConfig == null || StringUtils.isBlank(cardConfig.getClientId())) {
                LOGGER.info(String.format("税号[%s]未获取到有效AWS凭证，跳过", taxNo));
                continue;
            }

            // 5. 如果有自动开票统计数据，执行上报
            if (hasAutoStatistic) {
                // Each report has its own try block, so a failure in one does not stop the other
                // report or later tax numbers.
                try {
                    processAutoIssueStatistic(awsService, taxNo, cardConfig.getClientId(), todayStart);
                } catch (Exception e) {
                    LOGGER.error(String.format("税号[%s]自动开票统计上报失败", taxNo), e);
                }
            }

            // 6. 如果有开票失败统计数据，执行上报
            if (hasFailStatistic) {
                try {
                    processIssueFailStatistic(awsService, taxNo, cardConfig.getClientId(), todayStart);
                } catch (Exception e) {
                    LOGGER.error(String.format("税号[%s]开票失败统计上报失败", taxNo), e);
                }
            }
        }
    }

    /**
     * 判断指定税号在指定表中是否有小于今天的统计记录
     */
    private boolean hasStatisticRecord(String formId, String taxNoFieldKey, String taxNo, Date todayStart) {
        QFilter filter = new QFilter(taxNoFieldKey, QCP.equals, taxNo)
                .and("createdate", "<", todayStart);
        // Existence is tested by asking for a single id and checking the result for non-null.
        return QueryServiceHelper.queryOne(formId, "id", filter.toArray()) != null;
    }

    /**
     * 处理自动开票统计上报
     * <p>
     * 从 sim_bill_auto_statistic 查出该税号所有自动开票统计记录，
     * 逐条封装并上报到 AWS。每条上报成功后删除该记录。
     */
    private void processAutoIssueStatistic(AwsFpyService awsService, String taxNo, String clientId, Date todayStart) {
        QFilter filter = new QFilter("taxno", QCP.equals, taxNo)
                .and("createdate", "<", todayStart);
        DynamicObjectCollection dataList = QueryServiceHelper.query(
                "sim_bill_auto_statistic",
                "id,taxname,statistictype,createdate,totalsize,validatedsize,successsize",
                filter.toArray()
        );

        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // Each row becomes its own request, and rows are deleted one at a time as they succeed, so
        // a partial failure leaves only the unsent rows.
        for (DynamicObject record : dataList) {
            long id = record.getLong("id");
            String taxName = record.getString("taxname");
            String statisticType = record.getString("statistictype");
            String createDate = formatDate(record.getDate("createdate"));
            long totalSize = record.getLong("totalsize");
            long validatedSize = record.getLong("validatedsize");
            long successSize = record.getLong("successsize");

            // 构建请求体
            Map<String, Object> params = new LinkedHashMap<>();
            // A LinkedHashMap keeps these keys in insertion order.
            params.put("sellerTaxpayerId", taxNo);
            params.put("sellerName", taxName);
            params.put("statisticType", statisticType);
            params.put("statisticDate", createDate);
            params.put("totalSize", totalSize);
            params.put("validatedSize", validatedSize);
            params.put("successSize", successSize);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("税号[%s]上报自动开票统计，日期[%s]，总数[%d]，校验通过[%d]，成功[%d]",
                        taxNo, createDate, totalSize, validatedSize, successSize));
            }
            Map<String, String> headers = new HashMap<>(1);
            headers.put("encType", "2");
            // 调用 AWS 接口上报
            JSONObject result = awsService.postAppJsonAndHeader(
                    "sim_issue_apply_statistic",
                    null, headers, params, clientId
            );

            // On success the row is deleted by id. On failure it is kept and resent on the next
            // run, and the response, or "null", is logged.
            if (isSuccess(result)) {
                LOGGER.info(String.format("[自动开票统计] 税号[%s] 上报成功，删除统计记录 id[%d]", taxNo, id));
                // 上报成功后删除该统计记录
                DeleteServiceHelper.delete("sim_bill_auto_statistic",
                        new QFilter("id", QCP.equals, id).toArray());
            } else {
                LOGGER.info(String.format("[自动开票统计] 税号[%s] 上报失败，返回：%s",
                        taxNo, result != null ? result.toJSONString() : "null"));
            }
        }
    }

    /**
     * 处理开票失败统计上报
     * <p>
     * 从 sim_issue_fall_statistic 按日期分组，
     * 将一个日期下的多条失败原因聚合为一个 failReasons 数组，
     * 上报到 AWS。上报成功后删除该日期下的所有统计记录。
     */
    private void processIssueFailStatistic(AwsFpyService awsService, String taxNo, String clientId, Date todayStart) {
        QFilter filter = new QFilter("taxno", QCP.equals, taxNo)
                .and("createdate", "<", todayStart);
        DynamicObjectCollection dataList = QueryServiceHelper.query(
                "sim_issue_fall_statistic",
                "id,taxname,createdate,reasoncode,reasondescription,failcount,issuechannel",
                filter.toArray()
        );

        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // 按日期分组（同一天可能有多条失败原因）
        Map<String, List<DynamicObject>> dateGroupMap = new LinkedHashMap<>(dataList.size());
        for (DynamicObject record : dataList) {
            String dateStr = formatDate(record.getDate("createdate"));
            dateGroupMap.computeIfAbsent(dateStr, k -> new ArrayList<>()).add(record);
        }

        for (Map.Entry<String, List<DynamicObject>> entry : dateGroupMap.entrySet()) {
            String statisticDate = entry.getKey();
            List<DynamicObject> records = entry.getValue();

            // 取第一条记录的销方名称作为整体名称
            String sellerName = records.get(0).getString("taxname");

            // 将这一天的多条失败原因封装为 failReasons 数组
            List<Map<String, Object>> failReasons = new ArrayList<>(records.size());
            List<Long> recordIds = new ArrayList<>(records.size());

            for (DynamicObject record : records) {
                // Ids are collected in the same pass that builds the payload, so the delete
                // removes exactly the rows that were sent.
                recordIds.add(record.getLong("id"));
                Map<String, Object> reason = new LinkedHashMap<>();
                reason.put("channelCode", record.getString("issuechannel"));
                reason.put("reasonCode", record.getString("reasoncode"));
                reason.put("reasonDescription", record.getString("reasondescription"));
                reason.put("failCount", record.getLong("failcount"));
                failReasons.add(reason);
            }

            // 构建请求体
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("sellerTaxpayerId", taxNo);
            params.put("sellerName", sellerName);
            params.put("statisticDate", statisticDate);
            params.put("failReasons", failReasons);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("税号[%s]上报开票失败统计，日期[%s]，失败原因数[%d]",
                        taxNo, statisticDate, failReasons.size()));
            }
            Map<String, String> headers = new HashMap<>(1);
            headers.put("encType", "2");
            // 调用 AWS 接口上报
            JSONObject result = awsService.postAppJsonAndHeader(
                    "sim_issue_fail_statistic",
                    null,headers, params, clientId
            );

            if (isSuccess(result)) {
                LOGGER.info(String.format("[开票失败统计] 税号[%s] 日期[%s] 上报成功，删除 %d 条统计记录",
                        taxNo, statisticDate, recordIds.size()));
                // 上报成功后删除该日期下的统计记录
                DeleteServiceHelper.delete(
                        EntityMetadataCache.getDataEntityType("sim_issue_fall_statistic"),recordIds.toArray());
            } else {
                // On failure the whole day's rows are kept, so the next run resends the complete
                // group.
                LOGGER.info(String.format("[开票失败统计] 税号[%s] 日期[%s] 上报失败，返回：%s",
                        taxNo, statisticDate, result != null ? result.toJSONString() : "null"));
            }
        }
    }

    private boolean isSuccess(JSONObject result) {
        // A null response counts as failure; success requires the errcode field to be exactly
        // "0000".
        return result != null && "0000".equals(result.getString("errcode"));
    }

    /**
     * Date 转 yyyy-MM-dd 格式字符串
     */
    private String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // Calendar uses the default time zone, and MONTH is zero-based, hence the +1; for example
        // month index 0 prints as 01.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        return String.format("%04d-%02d-%02d",
                cal.get(java.util.Calendar.YEAR),
                cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH));
    }
}
