/*
 * Drives a business-type report: new forms hide the close button and get default organisation and
 * date filters from the base report plugin, and each query must pass its time check. Clicking a
 * hyperlink on a report row finds the bdm_issue_policy_log records that match the row's
 * organisation name, the report's date range and the row's business control type name. It then
 * opens their list page filtered to exactly those record ids.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

public class SimBizTypeReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {
    /**
     * The query runs only when the base class time check returns true for these parameters.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return timeVerify(queryParam);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Filter defaults are set after the close button is hidden, in organisation, start-day,
        // end-day order.
        HiddenButtonHelper.hideClose(this, "close");
        initBaseOrgParamFilter();
        initStartDayFilter();
        initEndDayFilter();
    }

    @Override
    public void registerListener(EventObject e) {
        // The listener sits on the report list control, so hyperLinkClick receives clicks on
        // report rows.
        ReportList entryGrid = this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The row supplies organisation and business type names, and the form supplies the date
        // range; the base class turns these into filters.
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        IDataModel model = getModel();
        Date startDate = (Date)model.getValue("startdate");
        Date enddate = (Date)model.getValue("enddate");
        String orgName = rowData.getString("orgname");
        QFilter orgNameFilter = getOrgNameFilter(orgName);
        QFilter dateFilter = getDateFilter(startDate, enddate);
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(orgNameFilter);
        qFilters.add(dateFilter);
        String bizname = rowData.getString("bizname");
        QFilter qFilter = new QFilter("bizcontroltype.name", QCP.equals, bizname);
        qFilters.add(qFilter);
        // Only ids are loaded, because they serve solely to restrict the list page. When no log
        // matches, nothing is opened.
        DynamicObject[] invoiceArray =
            BusinessDataServiceHelper.load("bdm_issue_policy_log", "id", qFilters.toArray(new QFilter[0]));
        if (invoiceArray.length > 0) {
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject invoice : invoiceArray) {
                pks.add(invoice.getPkValue());
            }
            QFilter idFilter = new QFilter("id", QCP.in, pks.toArray());
            HashMap<String, Object> parameter = new HashMap<>();
            // The value repeats the key and acts as a marker that the list was opened from this
            // report.
            parameter.put("isFromReport", "isFromReport");
            ViewUtil.openListPageByMainPage(this, idFilter, parameter, "bdm_issue_policy_log", null, null);
        }
    }
}
