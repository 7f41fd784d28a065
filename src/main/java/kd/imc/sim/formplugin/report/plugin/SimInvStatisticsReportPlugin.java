/*
 * Report form plugin that checks the query's time range before it runs and, on new data, calls the
 * inherited org, start-day and end-day filter initializers and then repairOrgData.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

/**
 * 发票数据报表
 */
public class SimInvStatisticsReportPlugin extends AbstractReportPlugin {

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return timeVerify(queryParam);
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		// 默认带出来登录用户所在组织
		initBaseOrgParamFilter();
		initStartDayFilter();
		initEndDayFilter();
		repairOrgData();
	}

}
