/*
 * Runs the enabled auto tasks whose type codes a subclass supplies, with only one run going at a
 * time. A distributed lock and a cache flag make any overlapping call to execute return at once,
 * and the outer finally removes the flag. Electronic organisations are preloaded into a shared
 * cache before the tasks run and are cleared in the inner finally, so each handler call in the run
 * sees that cache. Each task goes to the service the factory picks for it, and the types run in
 * the order the subclass lists their codes.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.EnableStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.schedule.factory.HandleBusinessFacotry;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;
import kd.imc.sim.schedule.service.BusinessAutoHandle;

import org.apache.commons.lang3.time.StopWatch;

public abstract class AbstractAutoHandleBusinessTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(AutoHandleBusinessTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String cacheKey = "AutoHandleBusinessTaskCache";

        try (DLock lock = DLock.create(cacheKey)) {
            // If the lock is not obtained, this run is skipped rather than waiting any longer.
            if (!lock.tryLock(500L)) return;
            String flag = CacheHelper.get(cacheKey);
            if (StringUtils.isNotBlank(flag)){
                LOGGER.info("AutoHandleBusinessTask is Running,this task is stopped");
                return;
            }else {
                // The flag is set before any work starts, so a run that begins meanwhile finds it
                // and stops.
                CacheHelper.put(cacheKey,"id",24*3600);
            }
            LOGGER.info("AutoHandleBusinessTaskStart");

            //预加载全部电子组织
            AbstractRedConfirmBillHandle.preloadAllEleOrgs();
            try {
                List<String> excuteSeq = new ArrayList<>();
                setExecuteTaskType(excuteSeq);
                QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus())
                        .and("type", "in", excuteSeq);

                DynamicObject[] tasks = BusinessDataServiceHelper.load("bdm_auto_task", PropertieUtil.getAllPropertiesSplitByComma("bdm_auto_task", true), filter.toArray(), "type desc");
                // Grouping keeps the load order inside each type, while the outer loop below, not
                // the "type desc" sort, decides the order across types.
                Map<String, List<DynamicObject>> tasksByType = new LinkedHashMap<>();
                for (DynamicObject task : tasks) {
                    tasksByType.computeIfAbsent(task.getString("type"), k -> new ArrayList<>()).add(task);
                }
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                for (String seq : excuteSeq){
                    // A code with no enabled tasks gets an empty list, so it is simply passed
                    // over.
                    List<DynamicObject> seqTasks = tasksByType.getOrDefault(seq, Collections.emptyList());
                    for (DynamicObject task : seqTasks){
                        BusinessAutoHandle service = HandleBusinessFacotry.getIssueInvoice(task);
                        // When the factory returns null, the task is only logged and then skipped.
                        if (null != service) {
                            try {
                                service.handleTask(task);
                            } catch (Exception e) {
                                LOGGER.error(String.format("taskNumber:%s,execute Failed:%s",task.getString("type"),e.getMessage()), e);
                            }
                        }else {
                            LOGGER.info("notSupportTaskNumber:" + task.getString("number"));
                        }
                        stopWatch.split();
                        // getTime gives the total elapsed time since start, so the cost of one
                        // task is the gap between two consecutive log entries.
                        LOGGER.info(String.format("redConfirmAutoTask,number[%s],time[%s]",task.getString("number"),stopWatch.getTime()));
                    }
                }
                //清除推送记录
                RedConfirmBillMailHelper.deletePushRecord(null);
            }finally {
                // This runs even when loading or a handler throws, so the preloaded organisations
                // never outlive the run.
                AbstractRedConfirmBillHandle.clearAllEleOrgsCache();
            }
        }finally {
            // Clearing the flag here lets the next scheduled run start instead of finding a stale
            // flag.
            CacheHelper.remove(cacheKey);
        }


    }

    /**
     * Subclasses append the type codes to run, and the order of the list is the order of
     * execution.
     */
    abstract void setExecuteTaskType(List<String> excuteSeq);
}
