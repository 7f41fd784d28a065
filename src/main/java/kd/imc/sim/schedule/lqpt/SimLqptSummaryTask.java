/*
 * Totals each month's successfully issued invoices per enterprise on the channels in
 * LQPT_CHANNEL_DIRECT into sim_lqpt_summary records, and confirms the previous month's unconfirmed
 * records automatically. execute holds a distributed lock and loads the enterprises. It then calls
 * getSummaryConfirmDateConig, which fills orgMap (tax number to organization) and confirmOrgIds.
 * Next it runs summaryInvoiceByDate once or twice, and finally the summary_confirm operation.
 * Enterprises with no entry in orgMap are skipped when totals are built.
 */
package kd.imc.sim.schedule.lqpt;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.summary.SummaryAmount;
import kd.imc.sim.common.service.SimLqptSummaryService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 乐企通道企业的开票数据按月汇总定时任务，并对上个月未确认的汇总数据自动确认
 */
public class SimLqptSummaryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(SimLqptSummaryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The lock is named after the class, so only one run at a time can go ahead across nodes;
        // a run that fails tryLock is skipped, not queued, and try-with-resources releases the
        // lock.
        try (DLock lock = DLock.create(SimLqptSummaryTask.class.getSimpleName())) {
            if (!lock.tryLock()) {
                return;
            }
            // Only number and enterpriserole are loaded, the two fields the later steps read.
            DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                    String.join(",", "number", "enterpriserole"), new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT).toArray());
            if (epInfos.length == 0) {
                if (logger.isInfoEnabled()) {
                    logger.info("未查询到开票通道为乐企的企业，无需汇总计算");
                }
                return;
            }
            if (logger.isInfoEnabled()) {
                logger.info("开始执行乐企汇总定时任务");
            }
            // The server's current day of month drives both the back-fill window and the
            // confirmation window.
            int dayOfMonth = LocalDate.now().getDayOfMonth();
            List<Long> confirmOrgIds = new ArrayList<>(1);
            //组织对象
            HashMap<String, DynamicObject> orgMap = new HashMap<>(epInfos.length);
            // This must run before any summarization, because summaryInvoiceByDate reads orgMap
            // and skips tax numbers that are missing from it.
            getSummaryConfirmDateConig(epInfos, confirmOrgIds, orgMap, dayOfMonth);
            Date today;
            // A configured summary_day replaces the run date and turns off the previous-month
            // back-fill.
            String summaryDay = ImcConfigUtil.getValue("bdm_lqpt", "summary_day");
            if (StringUtils.isNotBlank(summaryDay)) {
                today = DateUtils.handleDate(summaryDay);
            } else {
                today = new Date();
                // On day 1, the run at the end of this block already covers the whole previous
                // month: for 1 March, the day before is in February, so the range is 1 Feb to
                // before 1 Mar.
                if (dayOfMonth != 1) {
                    // 1号不补跑上个月的数据，2号到12号之间补跑上个月的汇总
                    if (dayOfMonth < 13) {
                        // On days 2 to 12, passing the first of the current month re-totals the
                        // whole previous month. For 5 March, the date passed is 1 March, the day
                        // before falls in February, and the range is 1 Feb to before 1 Mar. The
                        // next call then covers 1 Mar to before 5 Mar.
                        summaryInvoiceByDate(epInfos, DateUtils.getFirstDateOfMonth(today), orgMap);
                    }
                }
            }
            summaryInvoiceByDate(epInfos, today, orgMap);
            // 每个月13号之前，对已到确认日期的组织的上个月未确认汇总数据进行自动确认
            if (dayOfMonth < 13) {
                Date preMonth = DateUtils.addMonth(new Date(), -1);
                Date preMonthFirstDay = DateUtils.getFirstDateOfMonth(preMonth);
                Date preMonthLastDay = DateUtils.getLastDateOfMonth(preMonth);
                // Summary records store the first day of their month in summarymonth, so last
                // month's records fall inside this range. Only organizations collected in
                // confirmOrgIds are confirmed.
                QFilter qFilter = new QFilter("summarymonth", ">=", preMonthFirstDay).and("summarymonth", "<", preMonthLastDay).and("summarystatus", "!=", "1").and("org", "in", confirmOrgIds);
                DynamicObject[] summaryArr = BusinessDataServiceHelper.load("sim_lqpt_summary", PropertieUtil.getAllPropertiesSplitByComma("sim_lqpt_summary"), qFilter.toArray());
                OperationServiceHelper.executeOperate("summary_confirm", "sim_lqpt_summary", summaryArr, null);
            }
        }
    }


    /**
     * @description 汇总指定日期所在月（日期前一天所属月份）的乐企开票数据并保存
     */
    private void summaryInvoiceByDate(DynamicObject[] epInfos,
                                      Date today,
                                      HashMap<String, DynamicObject> orgMap) {
        logger.info(String.format("开始查询%s的汇总数据", DateUtils.format(today, "yyyy-MM")));
        // The month is taken from the day before the given date, so a date on the 1st totals the
        // previous month.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.addDay(today, -1));
        // One filter serves every enterprise: successfully issued invoices from issue source 13,
        // from the first of the month up to the start of the given date, which is excluded.
        QFilter summaryQfilter = new QFilter("issuetime", ">=", firstDayOfMonth).and("issuetime", "<", DateUtils.trunc(today)).and("issuesource", "=", "13").and("issuestatus", "=", IssueStatusEnum.ok.getCode());
        SimLqptSummaryService summaryService = new SimLqptSummaryService();
        // Keyed by the enterprise's primary key, so each enterprise yields at most one new record
        // per call.
        Map<Object, DynamicObject> summaryMap = new HashMap<>(epInfos.length);
        for (DynamicObject epInfo : epInfos) {
            String taxNo = epInfo.getString("number");
            DynamicObject org = orgMap.get(taxNo);
            if (null == org) {
                logger.info(String.format("税号%s未查询到组织信息", epInfo.getString("number")));
                continue;
            }
            // 已存在并且确认的汇总数据不再重新统计
            QFilter qFilter = new QFilter("epinfo", "=", epInfo.getPkValue())
                    .and("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("summarystatus", "=", "1");
            // Confirmed totals (status 1) are never recomputed or overwritten; only unconfirmed
            // months are rebuilt.
            if (QueryServiceHelper.exists("sim_lqpt_summary", qFilter.toArray())) {
                logger.info(String.format("税号%s存在已确认的汇总数据", epInfo.getString("number")));
                continue;
            }
            // The amounts come from the summary service using the shared invoice filter; the
            // fields set below add the enterprise, month, organization and role.
            SummaryAmount summaryAmount = summaryService.summaryOneTaxNo(epInfo, summaryQfilter);
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
            DynamicObjectUtil.bean2DynamicObject(summaryAmount, summary);
            summary.set("epinfo", epInfo.getPkValue());
            summary.set("summarymonth", firstDayOfMonth);
            summary.set("org", org.getPkValue());
            summary.set("enterpriserole", epInfo.getString("enterpriserole"));
            // New records start unconfirmed (0); the confirmation step later moves them to 1.
            summary.set("summarystatus", "0");
            summaryMap.put(epInfo.getPkValue(), summary);
        }
        if (logger.isInfoEnabled()) {
            logger.info("乐企汇总定时任务执行结束，统计企业数量:" + summaryMap.size());
        }
        if (!summaryMap.isEmpty()) {
            QFilter qFilter = new QFilter("summarymonth", ">=", firstDayOfMonth).and("summarymonth", "<", DateUtils.trunc(today)).and("epinfo", "in", summaryMap.keySet()).and("summarystatus", "!=", "1");
            // Existing unconfirmed records for the same month and enterprises are deleted before
            // saving. Because of this, rerunning the task replaces records instead of adding
            // duplicates.
            DeleteServiceHelper.delete("sim_lqpt_summary", qFilter.toArray());
            ImcSaveServiceHelper.save(summaryMap.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * @description 查询各税号对应的组织，并收集已到汇总确认日期的组织id
     */
    private void getSummaryConfirmDateConig(DynamicObject[] epInfos,
                                            List<Long> confirmOrgIds,
                                            HashMap<String, DynamicObject> orgMap,
                                            int dayOfMonth) {
        for (DynamicObject epInfo : epInfos) {
            String taxNo = epInfo.getString("number");
            DynamicObject org;
            try {
                // A tax number whose organization cannot be resolved is left out of orgMap. It is
                // therefore skipped both for confirmation and for summarization.
                org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
                orgMap.put(taxNo, org);
            } catch (Exception e) {
                logger.info(String.format("税号%s未查询到组织信息，错误信息[%s]", epInfo.getString("number"), e.getMessage()));
                continue;
            }
            String summaryConfirmDate = SystemParameterHelper.getBdmParameter(DynamicObjectUtil.getDynamicObjectLongValue(org), "summaryconfirmdate");
            // A missing confirmation day, or one stored as the text "null", defaults to 1, so the
            // organization qualifies on any day.
            if (StringUtils.isEmpty(summaryConfirmDate) || "null".equals(summaryConfirmDate)) {
                summaryConfirmDate = "1";
            }
            // With a confirmation day of 10, a run on the 8th does not confirm but one on the 10th
            // does. Because execute confirms only before the 13th, confirmation happens on days 10
            // to 12.
            if (dayOfMonth >= Integer.parseInt(summaryConfirmDate)) {
                confirmOrgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(org));
                logger.info(String.format("本次汇总企业税号为%s", epInfo.getString("number")));
            } else {
                logger.info(String.format("税号%s未到指定自动汇总日期", epInfo.getString("number")));
            }
        }
    }

}
