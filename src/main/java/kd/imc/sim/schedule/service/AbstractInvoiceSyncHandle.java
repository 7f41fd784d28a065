/*
 * Decides whether a scheduled auto task may run today and, if so, creates history-invoice import
 * tasks for the enterprises behind the task's organisations. checkData first matches today's day
 * of month against the task's querytime list or the configured task day, then takes a per-type,
 * per-org cache entry so the same task type cannot start twice for one org. saveImportTaskData
 * then resolves the orgs from the task's control strategy, loads their enterprise records, builds
 * one import task per enterprise through generateTask and saves them all in one batch.
 */
package kd.imc.sim.schedule.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.DateUtils;
import kd.imc.sim.formplugin.issuing.dataimport.HistoryInvoiceDataImportService;

public class AbstractInvoiceSyncHandle implements BusinessAutoHandle {

    private static final Log LOGGER = LogFactory.getLog(AbstractInvoiceSyncHandle.class);

    private static final String CACHE_KEY = "AbstractInvoiceSyncHandle:%s:%s";

    private static final String CONFIG_TYPE = "sim_his_inv_data_imp";

    private static final String CONFIG_KEY = "task_date";

    private static final int EXEC_DAY = 5;

    /**
     * Returns false here, so this class on its own accepts no task and handleTask does nothing.
     */
    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return false;
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {}


    protected boolean checkData(DynamicObject autoTaskObj) {
        String taskDateStr = ImcConfigUtil.getValue(CONFIG_TYPE,CONFIG_KEY);
        //历史数据拉取总控
        boolean isUseQueryTime = "4".equals(autoTaskObj.getString("type")) || "7".equals(autoTaskObj.getString("type"));
        if(isUseQueryTime && null!= autoTaskObj.getString("querytime")){
            String queryTime = autoTaskObj.getString("querytime");
            // querytime is a comma list of days of month or "all"; for example "1,15" runs on the
            // 1st and 15th. Empty entries are skipped, and any other entry must be an integer or
            // parseInt throws.
            String[] taskDates = queryTime.split(",");
            boolean runTimeFlag = false;
            for (int i = 0; i < taskDates.length; i++) {
                if(!StringUtils.isEmpty(taskDates[i])){
                    if("all".equals(taskDates[i])){
                        //每天都跑
                        runTimeFlag = true;
                        break;
                    }
                    if(checkTaskDate(Integer.parseInt(taskDates[i]))){
                        runTimeFlag = true;
                        break;
                    }
                }
            }
            //如果界面配置了querytime,但是配置的日期却不在预期的日子执行，再通过系统参数判断一次
            if(StringUtils.isNotEmpty(taskDateStr) && !runTimeFlag){
                runTimeFlag = checkTaskDate(Integer.parseInt(taskDateStr));
            }
            if(!runTimeFlag){
                LOGGER.info(String.format("taskNumber:%s,AbstractInvoiceSyncHandle 未到执行任务的日期，跳过",  autoTaskObj.getString("number")));
                return Boolean.FALSE;
            }
        }else{
            // Without querytime the day comes from the task_date setting, or the 5th of the month
            // if that setting is empty.
            int taskDate = EXEC_DAY;
            if(StringUtils.isNotEmpty(taskDateStr)){
                taskDate= Integer.parseInt(taskDateStr);
            }
            if(!checkTaskDate(taskDate)){
                LOGGER.info(String.format("taskNumber:%s,AbstractInvoiceSyncHandle 未到执行任务的日期，跳过",  autoTaskObj.getString("number")));
                return Boolean.FALSE;
            }
        }
        // 非查询历史数据 需要校验数据是否能重复
        if("7".equals(autoTaskObj.getString("type"))){
            return true;
        }
        String orgId = autoTaskObj.getDynamicObject("org").getString("id");
        String taskType = autoTaskObj.getString("type");
        return checkRepeatTask(orgId,taskType);
    }

    private boolean checkTaskDate(int day) {
        LocalDate now = LocalDate.now();
        return (now.getDayOfMonth() == day);
    }

    /**
     * The cache key joins task type and org id, so different types or orgs never block each other.
     * The first caller stores a marker with a timeout argument of 3600, and any caller that finds
     * it non-blank gets false until the entry is gone.
     */
    private boolean checkRepeatTask(String orgId,String taskType) {
        String cacheKey = String.format(CACHE_KEY, taskType, orgId);
        if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
            LOGGER.info("AbstractInvoiceSyncHandle is Running,this task is stopped:{}", cacheKey);
            return Boolean.FALSE;
        }
        CacheHelper.put(cacheKey, "id", 3600);
        return Boolean.TRUE;
    }

    /**
     * Returns without saving when no org resolves to an enterprise. Errors raised while building
     * one task are logged, and that enterprise is left out.
     */
    protected void saveImportTaskData(DynamicObject autoTaskObj,String dataType) {
        Set<Long> useOrgs = getUseOrgIds(autoTaskObj);
        String orgFields = "epinfo";
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org",
                orgFields,
                new QFilter("id", "in", useOrgs).toArray());
        // Orgs without an epinfo reference still add an entry here; those entries find no
        // enterprise record later and are skipped.
        List<Long> epPks = Arrays.stream(orgs).map(o -> DynamicObjectUtil.getDynamicObjectLongValue(o.getDynamicObject("epinfo"))).collect(Collectors.toList());
        if(epPks.isEmpty()){
            LOGGER.info(String.format("taskNumber:%s,AbstractInvoiceSyncHandle 通过组织:%s获取企业为空，跳过",  autoTaskObj.getString("number"),autoTaskObj.getDynamicObject("org").getPkValue()));
            return;
        }
        String epFields = "issuechannel,number,name";
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                epFields,
                new QFilter("id","in",epPks).
                        toArray());
        // The map is keyed by enterprise id so each org can find its enterprise in the loop below.
        Map<Long, DynamicObject> epInfoMap = Arrays.stream(epInfos).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        ArrayList<DynamicObject> saveObjs = new ArrayList<>();
        HashSet<Long> epPkSet = new HashSet<>();
        for (DynamicObject org : orgs) {
            long epInfoPk = DynamicObjectUtil.getDynamicObjectLongValue(org.getDynamicObject("epinfo"));
            DynamicObject epObj = epInfoMap.get(epInfoPk);
            //如果当前任务的税号已经有任务了，不需要再创建
            if(epPkSet.contains(epInfoPk)){
                continue;
            }
            epPkSet.add(epInfoPk);
            if(null!=epObj){
                try {
                    DynamicObject task = generateTask(autoTaskObj,dataType, org, epObj);
                    saveObjs.add(task);
                }catch (Exception e){
                    LOGGER.error(String.format("taskNumber:%s,saveImportTaskDataError:%s", autoTaskObj.getString("number"),e.getMessage()), e);
                }
            }
        }
        if(saveObjs.size()>0){
            ImcSaveServiceHelper.save(saveObjs);
        }
    }

    /**
     * Every branch keeps only orgs in InvoiceUtils.getAllAuthedOrgs: "5" returns that whole set,
     * "7" keeps only the task's own org, "6" uses the children of the task's org, and any other
     * strategy takes the orgs from t_bdm_auto_task_u plus the task's own org.
     */
    private Set<Long> getUseOrgIds(DynamicObject autoTaskObj) {
        String strategy = autoTaskObj.getString("ctrlstrategy");
        Set<Long> orgs = new HashSet<>();
        Set<Long> allAuthedOrgs = InvoiceUtils.getAllAuthedOrgs();
        if("5".equals(strategy)) {
            return allAuthedOrgs;
        }
        if("7".equals(strategy)){
            LOGGER.info(String.format("taskNumber:%s,fromPrivateOrg",  autoTaskObj.getString("number")));
            orgs.add(DynamicObjectUtil.getDynamicObjectLongValue(autoTaskObj.getDynamicObject("org")));
            orgs = orgs.stream().filter(allAuthedOrgs::contains).collect(Collectors.toSet());
            return orgs;
        }
        if("6".equals(strategy)){
            List<Long> childrenOrgIds = OrgHelper.getChildrenOrgIds(DynamicObjectUtil.getDynamicObjectLongValue(autoTaskObj.getDynamicObject("org")));
            orgs.addAll(childrenOrgIds);
            orgs = orgs.stream().filter(allAuthedOrgs::contains).collect(Collectors.toSet());
            return orgs;
        }
        HashSet<Long> queryUseOrgIds = InvoiceUtils.queryUseOrgIds("t_bdm_auto_task_u", autoTaskObj.getPkValue());
        queryUseOrgIds.add(DynamicObjectUtil.getDynamicObjectLongValue(autoTaskObj.getDynamicObject("org")));
        orgs = queryUseOrgIds.stream().filter(allAuthedOrgs::contains).collect(Collectors.toSet());
        return orgs;
    }



    private DynamicObject generateTask(DynamicObject autoTaskObj,String dataType,DynamicObject orgInfo,DynamicObject epInfo) {
        String invoiceType = autoTaskObj.getString("invoicetype");
        // Other task types import only the single period that DateUtils.getminusMonths(1) gives.
        List<String> dateRangeList = Collections.singletonList(DateUtils.getminusMonths(1));
        if("4".equals(autoTaskObj.getString("type")) || "7".equals(autoTaskObj.getString("type"))){
            dateRangeList = new ArrayList<String>(1);
            String timeperiod = autoTaskObj.getString("timeperiod");
            if("0".equals(timeperiod)){
                dateRangeList.add(DateUtils.getminusMonths(1));
            }else {
                // timeperiod "2", "3" and "4" cover 2, 3 and 6 periods counted back from offset 0;
                // for example "2" gives getminusMonths(0) and getminusMonths(1). Any other value
                // except "0" gives only getminusMonths(0).
                int minusMonth = 1;
                if("2".equals(timeperiod)){
                    minusMonth = 2;
                }
                if("3".equals(timeperiod)){
                    minusMonth = 3;
                }
                if("4".equals(timeperiod)){
                    minusMonth = 6;
                }
                for (int i = 0; i < minusMonth; i++) {
                    dateRangeList.add(DateUtils.getminusMonths(i));
                }
            }
        }
        String issueChannel = epInfo.getString("issuechannel");
        // Enterprises with issuechannel "0" download through channel "2" and all others through
        // "1", but type "7" always uses "2".
        boolean rpaChannel = "0".equals(issueChannel);
        String downloadChannel = rpaChannel?"2":"1";
        if("7".equals(autoTaskObj.getString("type"))){
            downloadChannel = "2";
        }
        DynamicObject historyImportTaskData = HistoryInvoiceDataImportService.getHistoryImportTaskData(epInfo, dataType,
                invoiceType,downloadChannel, null, dateRangeList);
        // The created task record is tied to the org being processed, not to the enterprise alone.
        historyImportTaskData.set("org",orgInfo);
        return historyImportTaskData;
    }

}
