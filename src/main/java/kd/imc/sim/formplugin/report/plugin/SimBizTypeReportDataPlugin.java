/*
 * Counts issuing-policy log rows in bdm_issue_policy_log per organization name and business
 * control type name. Only the chosen organizations and the date range from initTimePeriodFilter
 * are included.
 */
package kd.imc.sim.formplugin.report.plugin;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

/**
 * 业务类型报表：所选组织在开票日期范围内的开票策略日志，按组织名称、业务类型名称汇总条数
 */
public class SimBizTypeReportDataPlugin extends AbstractReportDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        FilterInfo info = param.getFilter();
        QFilter filter = initTimePeriodFilter(info).and(new QFilter("org.id", "in", getOrgIds(info).toArray()));
        // count() adds one count column per group. Sorting by both names happens after grouping,
        // so the result is ordered by orgname and then bizname.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "bdm_issue_policy_log",
                "org.name as orgname,bizcontroltype.name as bizname", filter.toArray(), null)
                .groupBy(new String[]{"orgname", "bizname"}).count().finish().orderBy(new String[]{"orgname", "bizname"});
    }
}
