/*
 * Handles scheduled auto tasks of type "4". When the inherited checkData accepts the task, it
 * saves an import task tagged "2" through the inherited saveImportTaskData. When the check fails,
 * it only logs the task number.
 */
package kd.imc.sim.schedule.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.schedule.service.AbstractInvoiceSyncHandle;

public class InvoicePurposeStatusAutoSyncImpl extends AbstractInvoiceSyncHandle {
    private static final Log LOGGER = LogFactory.getLog(InvoicePurposeStatusAutoSyncImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "4".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        boolean doTask = checkData(autoTaskObj);
        String taskNumber = autoTaskObj.getString("number");
        if (doTask) {
            LOGGER.info(String.format("taskNumber:%s,InvoiceFileAutoSyncImpl check success, continue", taskNumber));
            // Same flow as the type "3" handler; only the tag passed here differs.
            saveImportTaskData(autoTaskObj, "2");
        } else {
            LOGGER.info(String.format("taskNumber:%s,InvoiceFileAutoSyncImpl check failed, stop", taskNumber));
        }
    }
}
