/*
 * Scheduled task that makes sure each enterprise with automatic checking enabled has a check bill
 * for the current month, and then sends the bills of the target period and statuses to
 * compareTaxDBInvoice. Under a distributed lock, it first scans organisations to build the
 * per-enterprise maps, then uses them to create the missing bills, and last loads and compares the
 * bills. Creation must run before the comparison so that new bills, which start in status "1", are
 * included in the same run under the default status filter.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.report.service.AllEleInvoiceCheckService;

public class AllEleInvoiceCheckTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AllEleInvoiceCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("AllEleInvoiceCheckTaskStart");
        String lockKey = "AllEleInvoiceCheckTaskLock";
        // If the lock is not obtained within the tryLock(10L) wait, the run is logged and skipped.
        // try-with-resources closes the lock on every path, and exceptions are only logged, so a
        // failed run is not reported to the scheduler.
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(10L)) {
                // 获取所有关联了企业信息的组织
                DynamicObject[] orgs =
                        BusinessDataServiceHelper.load("bdm_org", "epinfo,enterprisemainorg",
                                new QFilter("epinfo", "!=", 0).toArray());

                // These maps and the set are filled in place by queryExecuteCheckInvoiceInfo: they
                // group organisations by enterprise key, record each enterprise's main
                // organisation, and collect the enterprises to check.
                Map<Long, List<DynamicObject>> epPkOrgList = new HashMap<>();
                Map<Long, DynamicObject> epMainOrgMap = new HashMap<>();
                HashSet<Long> checkEpInfoPks = new HashSet<>();
                queryExecuteCheckInvoiceInfo(orgs, epPkOrgList, epMainOrgMap, checkEpInfoPks);
                createCheckInvoiceData(checkEpInfoPks, epPkOrgList, epMainOrgMap);
                executeCheckInvoice();
            } else {
                LOGGER.info("任务执行中，不能稍后再试");
            }
        } catch (Exception e) {
            LOGGER.error("AllEleInvoiceCheckTaskStart", e);
        }
    }

    /**
     * 核验发票
     */
    private void executeCheckInvoice() {
        // The period defaults to the current month in yyyyMM form; a non-blank yearMonth config
        // value replaces it, so past periods can be re-checked.
        String yearMonth = DateUtils.format(new Date(), "yyyyMM");
        String yearMonthConfigStr = ImcConfigUtil.getValue("executeCheckInvoice", "yearMonth");
        if (StringUtils.isNotBlank(yearMonthConfigStr)) {
            yearMonth = yearMonthConfigStr;
        }
        // The default statuses are "1" and "4". A checkStatus config value such as "1,2" replaces
        // them with ["1","2"]; items are not trimmed, so "1, 2" yields " 2".
        String[] statusArray = new String[]{"1", "4"};
        String checkStatusConfigStr = ImcConfigUtil.getValue("executeCheckInvoice", "checkStatus");
        if (StringUtils.isNotBlank(checkStatusConfigStr)) {
            statusArray = checkStatusConfigStr.split(",");
        }
        QFilter filter = new QFilter("timeperiod", "=", yearMonth)
                .and("status", "in", statusArray);
        DynamicObject[] checkInvoices =
                BusinessDataServiceHelper.load("sim_ele_check_bill",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_ele_check_bill", true),
                        filter.toArray());
        AllEleInvoiceCheckService.compareTaxDBInvoice(checkInvoices);
    }

    /**
     * 创建检查发票数据
     */
    private void createCheckInvoiceData(HashSet<Long> checkEpInfoPks,
            Map<Long, List<DynamicObject>> epPkOrgList, Map<Long, DynamicObject> epMainOrgMap) {

        List<DynamicObject> checkInvoiceList = new ArrayList<>();

        // Creation always uses the current month and ignores the yearMonth config, so the
        // comparison step may look at a different period from the one just created.
        String yearMonth = DateUtils.format(new Date(), "yyyyMM");
        QFilter filter = new QFilter("timeperiod", "=", yearMonth);
        DynamicObject[] checkInvoices =
                BusinessDataServiceHelper.load("sim_ele_check_bill", "taxno", filter.toArray());
        // Tax numbers that already have a bill in this period, in any status, are skipped, so
        // reruns in the same month create no duplicates.
        Set<String> taxNoSet = Arrays.stream(checkInvoices).map(o -> o.getString("taxno")).collect(Collectors.toSet());

        for (Long checkEpInfoPk : checkEpInfoPks) {
            // An enterprise with no organisation flagged as main is skipped, even when automatic
            // checking is enabled.
            DynamicObject org = epMainOrgMap.get(checkEpInfoPk);
            if (null == org) {
                continue;
            }
            DynamicObject epInfo = org.getDynamicObject("epinfo");
            if (null == epInfo) {
                continue;
            }
            String taxNo = epInfo.getString("number");
            if (StringUtils.isBlank(taxNo)) {
                continue;
            }

            if (taxNoSet.contains(taxNo)) {
                continue;
            }

            // 创建核验对象
            DynamicObject checkObj =
                    BusinessDataServiceHelper.newDynamicObject("sim_ele_check_bill");
            checkObj.set("org", org.get("id"));
            checkObj.set("timeperiod", yearMonth);
            // New bills start in status "1", which the default filter in executeCheckInvoice
            // includes.
            checkObj.set("status", "1");
            checkObj.set("taxno", org.getDynamicObject("epinfo").get("number"));
            checkInvoiceList.add(checkObj);
        }

        // All new bills are saved in a single call, and the save is skipped when nothing is new.
        if (!checkInvoiceList.isEmpty()) {
            ImcSaveServiceHelper.save(checkInvoiceList);
        }
    }

    /**
     * 查询所有的核验的信息
     */
    private static void queryExecuteCheckInvoiceInfo(DynamicObject[] orgs,
            Map<Long, List<DynamicObject>> epPkOrgList, Map<Long, DynamicObject> epMainOrgMap,
            HashSet<Long> checkEpInfoPks) {
        for (DynamicObject org : orgs) {
            // A key of 0 means the organisation has no enterprise, so it is ignored.
            long epInfoPk = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
            if (0 == epInfoPk) {
                continue;
            }

            List<DynamicObject> list = epPkOrgList.get(epInfoPk);
            if (null == list) {
                list = new ArrayList<>();
                epPkOrgList.put(epInfoPk, list);
            }
            list.add(org);
            // If several organisations of one enterprise are flagged as main, the last one in load
            // order wins.
            if ("1".equals(org.getString("enterprisemainorg"))) {
                epMainOrgMap.put(epInfoPk, org);
            }

            // The parameter is read per organisation, so one enabled organisation is enough to
            // mark its enterprise, even if the main organisation is not enabled.
            boolean isAutoCreate = SystemParameterHelper
                    .getSimParameterBoolean(org.getLong("id"), "autocheckinvoice");
            if (isAutoCreate) {
                checkEpInfoPks.add(epInfoPk);
            }
        }
    }
}
