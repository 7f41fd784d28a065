/*
 * Extends the pending-invoice step so that the red-flush operation carries the auto-issue flag and
 * every created red pending invoice is then submitted for issuing through the message queue.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 负数开票申请单自动处理（下推类型 1）：生成红字待开发票后提交开票
 */
public class BillAutoIssueHandler extends BillAutoCreateWaitHandler {

    @Override
    protected boolean isAutoIssue() {
        // Makes the parent put "autoIssue" = "1" on the sim_match_bill red operation.
        return true;
    }

    @Override
    protected void handleWaitInvoices(List<DynamicObject> waitInvoices) {
        super.handleWaitInvoices(waitInvoices);
        // The parent's log runs first; an empty list becomes an empty array for the submit call.
        IssueInvoiceMqHelper.submitInvoice2MQ(waitInvoices.toArray(new DynamicObject[0]));
    }
}
