/*
 * Sets up the tax-rate report page: new data hides the close button and fills the default org and
 * start/end date filters, closing drops the page's cache entry, and a query may run only once the
 * time check passes.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

public class SimTaxRateReportFormPlugin extends AbstractReportPlugin {

    /**
     * 创建界面数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, new String[]{"close"});
        initBaseOrgParamFilter();
        initStartDayFilter();
        initEndDayFilter();
    }

    /**
     * 当关闭时，清理缓存
     */
    @Override
    public void destory() {
        String pageId = this.getView().getPageId();
        CacheHelper.remove(pageId);
        super.destory();
    }

    /**
     * 提交前校验查询条件
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Only the time range is checked; false stops the query.
        return timeVerify(queryParam);
    }

}
