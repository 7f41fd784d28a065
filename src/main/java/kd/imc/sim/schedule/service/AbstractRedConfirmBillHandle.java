/*
 * Helpers for red-confirmation tasks that find which organisations a scheduled auto task applies
 * to, filter them against the authorised org set and turn a time-period code into a start date.
 * The authorised org set is held in a static field shared by all instances: preloadAllEleOrgs
 * fills it, clearAllEleOrgsCache empties it, and loadAllEleOrgs fills it on first use. getUsedOrgs
 * returns a list, and getUsedOrgSet or getLongs turn that into a set while keeping null as null; a
 * null set then leads filterAllEleOrgs into its per-org lookup path. logRedConfirmDetail writes
 * red-confirmation numbers to the log in batches.
 */
package kd.imc.sim.schedule.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;

public class AbstractRedConfirmBillHandle implements BusinessAutoHandle {

    private static final Log LOGGER = LogFactory.getLog(AbstractRedConfirmBillHandle.class);
    private static final String[] issueChannelArray = new String[]{"0", "2", "1"};

    /**
     * Returns false here, so this class on its own accepts no task and handleTask does nothing.
     */
    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return false;
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
    }

    /**
     * Stays filled until clearAllEleOrgsCache sets it to null, so changes in authorised orgs
     * appear only after that or after preloadAllEleOrgs runs again.
     */
    private static Set<Long> cachedAllEleOrgs = null;

    /**
     * 预加载全电授权组织缓存，之后可通过 {@link #clearAllEleOrgsCache()} 清除。
     */
    public static void preloadAllEleOrgs() {
        cachedAllEleOrgs = InvoiceUtils.getAllAuthedOrgs();
    }

    /**
     * 清除全电授权组织缓存。
     */
    public static void clearAllEleOrgsCache() {
        cachedAllEleOrgs = null;
    }

    private static Set<Long> loadAllEleOrgs() {
        if (cachedAllEleOrgs == null) {
            cachedAllEleOrgs = InvoiceUtils.getAllAuthedOrgs();
        }
        return cachedAllEleOrgs;
    }

    /**
     * When orgPks is null, each authorised org is checked with a separate exists query to see
     * whether this task is visible under that org's auto-task filter, costing one query per org.
     * Otherwise the result is orgPks narrowed to authorised orgs, and it is empty when no
     * authorised orgs are cached.
     */
    protected List<Long> filterAllEleOrgs(Set<Long> orgPks, DynamicObject autoTaskObj) {
        Set<Long> allEleOrgs = loadAllEleOrgs();
        if (null == orgPks) {
            ArrayList<Long> list = new ArrayList<>();
            for (Long allEleOrg : allEleOrgs) {
                QFilter filter = ImcBaseDataHelper.getAutoTaskFilter(allEleOrg)
                        .and("id", "=", autoTaskObj.getLong("id"));
                if (QueryServiceHelper.exists("bdm_auto_task", filter.toArray())) {
                    list.add(allEleOrg);
                }
            }
            return list;
        } else {
            if (!allEleOrgs.isEmpty()) {
                return orgPks.stream().filter(allEleOrgs::contains).collect(Collectors.toList());
            }
            return new ArrayList<>();
        }
    }

    protected Set<Long> getUsedOrgSet(DynamicObject autoTaskObj) {
        List<Long> usedOrgs = getUsedOrgs(autoTaskObj);
        return null == usedOrgs ? null : new HashSet<>(usedOrgs);
    }

    /**
     * Returns null only when an error escapes the inner handler; errors inside it fall back to a
     * list holding just the task's own org.
     */
    protected List<Long> getUsedOrgs(DynamicObject autoTaskObj) {
        try {
            Set<Long> orgIdSet = new HashSet<>();
            orgIdSet.add(autoTaskObj.getDynamicObject("org").getLong("id"));
            ArrayList<Long> list = new ArrayList<>();
            // The task id goes in this list because assignQueryByData takes data ids and returns
            // use orgs keyed by data id.
            list.add(autoTaskObj.getLong("id"));
            try {
                String strategy = autoTaskObj.getString("ctrlstrategy");
                if ("5".equals(strategy)) {
                    list.addAll(loadAllEleOrgs());
                    LOGGER.info(String.format("taskNumber:%s,fromAllOrg",  autoTaskObj.getString("number")));
                    return list;
                }
                // Strategy "7" returns just the task's own org without any assignment lookup.
                if ("7".equals(strategy)) {
                    LOGGER.info(String.format("taskNumber:%s,fromPrivateOrg",  autoTaskObj.getString("number")));
                    return new ArrayList<>(orgIdSet);
                }
                if ("6".equals(strategy)) { }
                LOGGER.info(String.format("taskNumber:%s,fromOtherOrg",  autoTaskObj.getString("number")));
                AssignQueryResponse assignQueryResponse = BaseDataServiceHelper.assignQueryByData(list, "bdm_auto_task",
                        autoTaskObj.getDynamicObject("org").getLong("id"), "sim");
                String errorMsg = assignQueryResponse.getErrorMsg();
                // 单据类型: bdm_auto_task 当前单据内没有可用的分配型数据，会取私有的组织
                if ("传入的数据中，组织无可用的分配型数据。".equals(errorMsg)) {
                    return new ArrayList<>(orgIdSet);
                }
                if (assignQueryResponse.getData() == null) {
                    return new ArrayList<>(orgIdSet);
                } else {
                    List<Long> orgPks = (List<Long>) assignQueryResponse.getData().get(autoTaskObj.getLong("id"));
                    if (null == orgPks) {
                        return new ArrayList<>(orgIdSet);
                    }
                    // Assigned orgs are merged into the set that already holds the task's own org,
                    // so duplicates collapse and the own org is always included.
                    Collections.addAll(orgIdSet, orgPks.toArray(new Long[0]));
                    return new ArrayList<>(orgIdSet);
                }
            } catch (Exception e) {
                LOGGER.error(String.format("taskNumber:%s,getUsedOrgsError:%s", autoTaskObj.getString("number"),e.getMessage()), e);
                /*
                * 获取当前单据的启用组织失败并不应该影响整个任务的执行
                * */
                return new ArrayList<>(orgIdSet);
            }
        } catch (Throwable t) {
            LOGGER.info(String.format("taskNumber:%s,getUsedOrgsThrowable:%s", autoTaskObj.getString("number"),t.getMessage()), t);
            return null;
        }
    }

    /**
     * Codes that match no branch, including null, return the current time; "3" and "9" both go
     * back 72 hours, and "0" returns the moment one month before now.
     */
    protected Date getStartTime(String timePeriod) {
        Calendar calendar = Calendar.getInstance();
        //近1个月 3个月 6个月 24小时 48小时 72小时 7天
        if ("0".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -1);
        } else if ("1".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -3);
        } else if ("2".equals(timePeriod)) {
            calendar.add(Calendar.MONTH, -6);
        } else if ("7".equals(timePeriod)) {
            calendar.add(Calendar.HOUR, -24);
        } else if ("8".equals(timePeriod)) {
            calendar.add(Calendar.HOUR, -48);
        } else if ("9".equals(timePeriod) || "3".equals(timePeriod)) {
            calendar.add(Calendar.HOUR, -72);
        } else if ("10".equals(timePeriod)) {
            calendar.add(Calendar.DATE, -7);
        }
        return calendar.getTime();
    }

    protected HashSet<Long> getLongs(List<Long> orgPks) {
        HashSet<Long> orgSet;
        if (null == orgPks) {
            orgSet = null;
        } else {
            orgSet = new HashSet<>(orgPks);
        }
        return orgSet;
    }

    /**
     * Writes one log line per batch of 50 numbers and returns the next unused sequence number; for
     * example 120 entries starting at seq 3 log batches 3, 4 and 5 and return 6.
     */
    protected int logRedConfirmDetail(List<AllEleRedConfirmDownLoadResponseDTO> responseLists, int seq) {
        List<List<AllEleRedConfirmDownLoadResponseDTO>> partitions = Lists.partition(responseLists, 50);
        StringBuilder logBuilder = new StringBuilder();
        for (List<AllEleRedConfirmDownLoadResponseDTO> partition : partitions) {
            for (AllEleRedConfirmDownLoadResponseDTO responseDTO : partition) {
                logBuilder.append(responseDTO.getRedConfirmBillNo()).append("，");
            }
            LOGGER.info(String.format("LogSeq:%s,redConfirmNosPartition:%s",seq++,logBuilder.toString()));
            // Clearing the builder keeps each log line to its own batch.
            logBuilder.setLength(0);
        }
        return seq;
    }

}
