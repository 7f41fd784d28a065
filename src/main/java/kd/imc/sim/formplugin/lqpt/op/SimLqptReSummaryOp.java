/*
 * Recalculates the invoice totals on each monthly summary record when the operation's transaction
 * begins. SimLqptSummaryValidator runs first and rejects records whose month is outside the
 * allowed window. For each record that has an enterprise, the code summarises that enterprise's
 * issued invoices with source "13" over the record's month. It writes the totals back onto the
 * record, and all records are then saved together.
 */
package kd.imc.sim.formplugin.lqpt.op;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.dto.summary.SummaryAmount;
import kd.imc.sim.common.service.SimLqptSummaryService;

public class SimLqptReSummaryOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SimLqptSummaryValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] summaryObjs = e.getDataEntities();
        // This filter is built once, outside the loop, and is combined with each record's month
        // range.
        QFilter commonFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode())
                .and("issuesource", "=", "13");

        SimLqptSummaryService summaryService = new SimLqptSummaryService();
        for (DynamicObject summaryObj : summaryObjs) {
            DynamicObject epInfo = summaryObj.getDynamicObject("epinfo");
            // A record without an enterprise keeps its old totals, but it is still passed to the
            // save at the end.
            if (epInfo == null) continue;
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(summaryObj.getDate("summarymonth"));
            // The range is half-open: it runs from the first day of the summary month up to, but
            // not including, the first day of the next month, so every invoice issued in that
            // month is counted exactly once.
            QFilter dayFilter = new QFilter("issuetime", ">=", firstDateOfMonth)
                    .and("issuetime", "<", DateUtils.addMonth(firstDateOfMonth, 1));

            SummaryAmount summaryAmount = summaryService.summaryOneTaxNo(epInfo, dayFilter.and(commonFilter));

            // Copies the computed totals onto the summary record's matching fields.
            DynamicObjectUtil.bean2DynamicObject(summaryAmount, summaryObj);
        }
        ImcSaveServiceHelper.save(summaryObjs);
    }

}
