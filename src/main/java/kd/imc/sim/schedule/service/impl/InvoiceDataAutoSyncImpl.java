/*
 * Handles scheduled auto tasks of type "3". When the inherited checkData accepts the task, it
 * records an import task tagged "1" through the inherited saveImportTaskData. When the check
 * fails, it only logs the task number and stops.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

public class InvoiceDataAutoSyncImpl extends AbstractInvoiceSyncHandle {
    private static final Log LOGGER = LogFactory.getLog(InvoiceDataAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "3".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        // The check runs before anything is saved, so a rejected task leaves no import record
        // behind.
        boolean doTask = checkData(autoTaskObj);
        String taskNumber = autoTaskObj.getString("number");
        if (doTask) {
            LOGGER.info(String.format("taskNumber:%s,InvoiceFileAutoSyncImpl check success, continue", taskNumber));
            saveImportTaskData(autoTaskObj, "1");
        } else {
            LOGGER.info(String.format("taskNumber:%s,InvoiceFileAutoSyncImpl check failed, stop", taskNumber));
        }
    }
}
