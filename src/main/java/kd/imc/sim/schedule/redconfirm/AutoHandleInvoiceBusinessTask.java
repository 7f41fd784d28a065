/*
 * Runs the enabled auto tasks of types "3", "7" and "4" in that fixed order, with only one run
 * going at a time. A distributed lock and a cache flag make an overlapping execute return at once,
 * and the finally removes the flag. The tasks are loaded in one query and grouped by type. Each
 * task is then handed to the service the factory picks for it, and a failure in one task never
 * stops the rest. No organisation cache is preloaded here.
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
import kd.imc.sim.schedule.factory.HandleBusinessFacotry;
import kd.imc.sim.schedule.service.BusinessAutoHandle;

import org.apache.commons.lang3.time.StopWatch;

public class AutoHandleInvoiceBusinessTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(AutoHandleInvoiceBusinessTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String cacheKey = "AutoHandleInvoiceBusinessTaskCache";
        try (DLock lock = DLock.create(cacheKey)) {
            // If the lock is not obtained, this run is skipped rather than waiting any longer.
            if (!lock.tryLock(500L)) return;
            String flag = CacheHelper.get(cacheKey);
            if (StringUtils.isNotBlank(flag)){
                LOGGER.info("AutoHandleInvoiceBusinessTask is Running,this task is stopped");
                return;
            }else {
                // The flag is written before any work, so a run that starts meanwhile sees it and
                // stops.
                CacheHelper.put(cacheKey,"id",24*3600);
            }
            LOGGER.info("AutoHandleInvoiceBusinessTaskStart");
            List<String> excuteSeq = new ArrayList<>();
            // The order is fixed as follows: all type "3" tasks, then "7", then "4". Loaded under
            // "type desc", they arrive as 7, 4 and 3, but the loop below follows this list
            // instead.
            Collections.addAll(excuteSeq,"3", "7","4");
            QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus())
                    .and("type", "in", excuteSeq);

            DynamicObject[] tasks = BusinessDataServiceHelper.load("bdm_auto_task", PropertieUtil.getAllPropertiesSplitByComma("bdm_auto_task", true), filter.toArray(), "type desc");
            Map<String, List<DynamicObject>> tasksByType = new LinkedHashMap<>();
            for (DynamicObject task : tasks) {
                // Tasks of the same type keep the order the load returned them in.
                tasksByType.computeIfAbsent(task.getString("type"), k -> new ArrayList<>()).add(task);
            }
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            //按 excuteSeq 的顺序执行各类型任务
            for (String seq : excuteSeq){
                // A type with no enabled tasks yields an empty list and is skipped.
                List<DynamicObject> seqTasks = tasksByType.getOrDefault(seq, Collections.emptyList());
                for (DynamicObject task : seqTasks){
                    LOGGER.info(String.format("taskNumber:%s,is running",task.getString("number")));
                    BusinessAutoHandle service = HandleBusinessFacotry.getIssueInvoice(task);
                    // When the factory returns null, the task is logged as unsupported and nothing
                    // runs for it.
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
                    // getTime reports the total time since start, so the cost of one task is the
                    // difference between two consecutive entries.
                    LOGGER.info(String.format("invoiceAutoTask,number[%s],time[%s]",task.getString("number"),stopWatch.getTime()));
                }
            }
        } finally {
            // Clearing the flag here lets the next scheduled run begin, whether this run ended
            // normally or threw.
            CacheHelper.remove(cacheKey);
        }
    }
}
