/*
 * Turns uploaded red confirmation bills into red pending invoices and red-flushes the remaining
 * match bills, as the step after upload in the auto-issue handler chain. handleUploaded first runs
 * the parent's upload logging. It then creates a pending invoice for each confirmation bill whose
 * status allows it, and sends the other match bills to the "red" operation on sim_match_bill.
 * Last, it passes the created invoices to handleWaitInvoices. Subclasses change the result by
 * overriding isAutoIssue and handleWaitInvoices, as BillAutoIssueHandler does to go on and submit
 * the invoices.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 负数开票申请单自动处理（下推类型 0）：数电蓝票在红字确认单无需确认或已确认后生成红字待开发票；
 * 其余匹配单直接红冲生成红字待开发票
 */
public class BillAutoCreateWaitHandler extends BillAutoUploadRedConfirmHandler {

    @Override
    protected void handleUploaded(List<DynamicObject> matchBills, List<DynamicObject> redConfirms, List<DynamicObject> uploaded) {
        // The parent only logs the uploaded numbers, so calling it first keeps that log line for
        // every subclass.
        super.handleUploaded(matchBills, redConfirms, uploaded);
        List<DynamicObject> waits = new ArrayList<>();
        for (DynamicObject redConfirm : uploaded) {
            String status = redConfirm.getString("confirmstatus");
            // Only the NO_CONFIRM and ALL_CONFIRM statuses lead to a pending invoice; a bill in
            // any other status is skipped and gets no pending invoice in this run.
            if (!RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(status) && !RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(status)) {
                continue;
            }
            try {
                DynamicObject wait = RedConfirmBillHelper.createWaitInvoice(redConfirm);
                // An id of 0 is treated as not yet persisted, so only such objects are saved. An
                // object with a non-zero id is added to the list without another save.
                if (wait.getLong("id") == 0L) {
                    ImcSaveServiceHelper.save(wait);
                }
                // If creation or saving throws, the catch below only logs the bill number. That
                // bill is left out of waits while the loop goes on with the others.
                waits.add(wait);
            } catch (Exception e) {
                LOGGER.error("红字确认单生成待开发票失败:" + redConfirm.getString("number"), e);
            }
        }
        // The match bills picked out by withoutRedConfirm, from matchBills and redConfirms, go
        // through the match bill's own red operation instead of a confirmation bill.
        List<DynamicObject> others = withoutRedConfirm(matchBills, redConfirms);
        if (!others.isEmpty()) {
            OperateOption option = OperateOption.create();
            if (isAutoIssue()) {
                // The "autoIssue" operate variable is set only when a subclass returns true from
                // isAutoIssue.
                option.setVariableValue("autoIssue", "1");
            }
            OperationResult result = OperationServiceHelper.executeOperate("red", "sim_match_bill", ids(others), option);
            // A failed red operation is only logged, so the pending invoices built above are still
            // handed on.
            if (!result.isSuccess()) {
                LOGGER.info("自动开票匹配单红冲失败：" + OperationConstant.getErrorMsg(result));
            }
        }
        // Runs even when waits is empty, so overrides must accept an empty list.
        handleWaitInvoices(waits);
    }

    /** 匹配单红冲后是否直接提交开票 */
    protected boolean isAutoIssue() {
        return false;
    }

    /** 待开发票生成后的处理：本类型只生成，记录生成的待开发票 */
    protected void handleWaitInvoices(List<DynamicObject> waitInvoices) {
        LOGGER.info("自动开票生成红字待开发票:" + waitInvoices.stream().map(w -> w.getString("orderno")).collect(Collectors.joining(",")));
    }
}
