/*
 * Processes every enabled auto task of type "6" through one shared input service, with only one
 * run going at a time. A distributed lock and a cache flag guard against overlapping runs, and the
 * finally clears the flag. The tasks run in the order the load returns them, and each failure is
 * logged without stopping the others.
 */
package kd.imc.sim.schedule.redconfirm;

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
import kd.imc.sim.schedule.service.impl.RedConfirmBillAutoInputImpl;

import org.apache.commons.lang3.time.StopWatch;

public class RedConfirmBillAutoInputTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAutoInputTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String cacheKey = "RedConfirmBillAutoInputTaskCache";
        try (DLock lock = DLock.create(cacheKey)) {
            // If the lock is not obtained, this run gives up at once.
            if (!lock.tryLock(500L)) return;
            String flag = CacheHelper.get(cacheKey);
            if (StringUtils.isNotBlank(flag)) {
                LOGGER.info("RedConfirmBillAutoInputTask is Running,this task is stopped");
                return;
            } else {
                // The flag is written before the tasks load, so an overlapping run sees it and
                // returns.
                CacheHelper.put(cacheKey, "id", 1800);
            }
            LOGGER.info("RedConfirmBillAutoInputTaskStart");

            QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus())
                    .and("type", "=", "6");

            DynamicObject[] tasks = BusinessDataServiceHelper.load("bdm_auto_task", PropertieUtil.getAllPropertiesSplitByComma("bdm_auto_task", true), filter.toArray());
            // With no enabled type "6" task there is nothing to do, and the finally still clears
            // the flag.
            if (tasks.length == 0) return;
            // A single service instance handles each loaded task in turn.
            RedConfirmBillAutoInputImpl service = new RedConfirmBillAutoInputImpl();
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            for (DynamicObject task : tasks) {
                try {
                    service.handleTask(task);
                } catch (Exception e) {
                    LOGGER.error("RedConfirmBillAutoInputTask " + e.getMessage(), e);
                }
                stopWatch.split();
                // The logged time is cumulative since start, so the cost of one task is the gap
                // between two consecutive entries.
                LOGGER.info(String.format("redConfirmAutoInputTask,number[%s],time[%s]",task.getString("number"),stopWatch.getTime()));
            }
        } finally {
            // Removing the flag lets the next scheduled run proceed, even after an early return or
            // an exception.
            CacheHelper.remove(cacheKey);
        }
    }
}
