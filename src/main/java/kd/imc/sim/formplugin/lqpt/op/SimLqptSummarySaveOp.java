/*
 * Validates monthly summary records on save by adding one validator with three independent checks
 * per record. The first check requires the organization's linked enterprise to match the record's
 * enterprise. The second requires the month to be the current or previous month, unless the
 * bdm_lqpt flag sxcsbz is "1". The third requires that no other summary record exists for the same
 * enterprise in the same month. A record can collect several error messages, because each check
 * adds its own.
 */
package kd.imc.sim.formplugin.lqpt.op;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class SimLqptSummarySaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                // The window is computed once per validate call from the current time: it starts
                // on the first day of the previous month (inclusive) and ends on the first day of
                // the next month (exclusive).
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(new Date());
                Date nextMonthFirstDay = DateUtils.addMonth(firstDateOfMonth, 1);
                Date preMonthFirstDay = DateUtils.addMonth(firstDateOfMonth, -1);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject summary = dataEntity.getDataEntity();
                    DynamicObject epInfo = summary.getDynamicObject("epinfo");

                    // 组织纳税人识别号和企业信息中纳税人识别号不一致
                    DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "epinfo", new QFilter("id", "=", DynamicObjectUtil.getDynamicObjectLongValue(summary.get("org"))).toArray());
                    long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
                    if(DynamicObjectUtil.getDynamicObjectLongValue(epInfo) != epInfoId){
                        addErrorMessage(dataEntity, ResManager.loadKDString("组织关联税号与企业信息不一致。", "SimLqptSummaryValidator_4", "imc-sim-formplugin"));
                    }

                    Date summaryMonth = summary.getDate("summarymonth");
                    // Unlike SimLqptSummaryValidator, the config flag is read once per record here
                    // and bypasses only this check. For example, if the current month is May,
                    // summary months in April or May pass, while March or June produce the error.
                    if ((summaryMonth.compareTo(nextMonthFirstDay) >= 0 || summaryMonth.compareTo(preMonthFirstDay) < 0) && !"1".equals(ImcConfigUtil.getValue("bdm_lqpt", "sxcsbz"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("仅能新增上个月和本月的“汇总数据”。", "SimLqptSummaryValidator_2", "imc-sim-formplugin"));
                    }

                    Date summaryFirstDay = DateUtils.getFirstDateOfMonth(summaryMonth);
                    Date summaryLastDay = DateUtils.addMonth(summaryFirstDay, 1);
                    // Searches the whole month containing summarymonth, so two records dated on
                    // different days of the same month still count as duplicates. Excluding the
                    // record's own id lets an existing record be saved again without matching
                    // itself.
                    QFilter qFilter = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(epInfo))
                            .and("summarymonth", ">=", summaryFirstDay)
                            .and("summarymonth", "<", summaryLastDay)
                            .and("id", "!=", summary.getPkValue()); // 排除自身
                    if (QueryServiceHelper.exists("sim_lqpt_summary", qFilter.toArray())) {
                        // The message shows the enterprise number and the conflicting month in
                        // "yyyy-MM" form.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税号%1s存在%2$s的“汇总数据”，无法新增。", "SimLqptSummaryValidator_3", "imc-sim-formplugin"),
                                epInfo.getString("number"), DateUtils.format(summaryMonth, "yyyy-MM")));
                    }
                }
            }
        });
    }
}
