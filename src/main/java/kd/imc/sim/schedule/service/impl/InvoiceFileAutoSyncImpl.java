/*
 * Handles scheduled auto tasks of type "7" and saves an import task tagged "3" at most once per
 * task number and organization per day. After the inherited checkData passes, checkRepeatTask
 * looks in CacheHelper under the task number joined with the org id. Only an empty entry lets
 * saveImportTaskData run. putSuccessCache then writes that same key, passing the milliseconds left
 * until the next local midnight, so the guard is tied to the current day.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

public class InvoiceFileAutoSyncImpl extends AbstractInvoiceSyncHandle {
    private static final Log LOGGER = LogFactory.getLog(InvoiceFileAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "7".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        boolean doTask = checkData(autoTaskObj);
        String taskNumber = autoTaskObj.getString("number");
        if (doTask) {
            LOGGER.info(String.format("taskNumber:%s,InvoiceFileAutoSyncImpl check success, continue", taskNumber));
            String orgId = autoTaskObj.getDynamicObject("org").getString("id");
            // The cache entry is written only after saveImportTaskData returns, so a save that
            // throws leaves the key unset and a later run can try again.
            if (checkRepeatTask(orgId, taskNumber)) {
                saveImportTaskData(autoTaskObj, "3");
                putSuccessCache(orgId, taskNumber);
            }
        } else {
            LOGGER.info(String.format("taskNumber:%s,InvoiceFileAutoSyncImpl check failed, stop", taskNumber));
        }
    }

    private boolean checkRepeatTask(String orgId, String taskNumber) {
        // The key is the plain concatenation of the two strings, e.g. task "T01" and org "9" give
        // "T019".
        String cacheKey = taskNumber + orgId;
        if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
            LOGGER.info(String.format("taskNumber:%s,saveInvoiceFileTask is Running,this task is stopped,cacheKey:%s",
                    taskNumber, cacheKey));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private static void putSuccessCache(String orgId, String taskNumber) {
        String cacheKey = taskNumber + orgId;
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        // Next day's midnight minus now: at 18:00 this is 6 h = 21,600,000 ms, and it stays at
        // most about one day, well inside int range.
        int millisToMidnight = (int) (cal.getTimeInMillis() - now);
        CacheHelper.put(cacheKey, "id", millisToMidnight);
    }
}
