/*
 * Contract for auto-task handlers: supportTask says whether a handler accepts a task record, and
 * handleTask runs it; the constants are task type codes.
 */
package kd.imc.sim.schedule.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface BusinessAutoHandle {

    String RED_CONFIRM_ISSUE = "0";
    String RED_CONFIRM_UPDATE = "1";
    String RED_CONFIRM_DOWNLOAD = "5";
    String RED_CONFIRM_CONFIRM = "2";
    String DOWNLOAD_INVOICE = "3";
    String UPDATE_INVOICE_PURPOSE_STATUS = "4";
    String AUTO_DOWNLOAD_REDCONFIRM = "5";
    String AUTO_INPUT_REDCONFIRM = "6";

    boolean supportTask(DynamicObject autoTaskObj);

    void handleTask(DynamicObject autoTaskObj);

}
