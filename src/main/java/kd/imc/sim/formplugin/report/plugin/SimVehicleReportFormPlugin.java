/*
 * Backs the vehicle invoice summary report: when the form is created it fills the default
 * organisation and invoice date filters, and when the page is destroyed it clears the cache entry
 * kept under its page id. A query runs only if the inherited time check passes. A hyperlink click
 * on a report row passes that row's values, the form's dates and the last query's organisations to
 * showInvoice. showInvoice builds QFilters, loads the ids of the matching sim_vatinvoice_vehicles
 * records and opens a list showing exactly those records. Subtotal and total rows swap the
 * row-level filters for wider organisation, invoice kind and seller name filters.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

/**
 * 机动车发票汇总表
 */
public class SimVehicleReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "close");
        // 组织名称默认
        initBaseOrgParamFilter();
        // 开票日期起默认值
        initStartDayFilter();
        // 开票日期止默认值
        initEndDayFilter();
    }

    @Override
    public void destory() {
        // The page id is the cache key, so the cached data for this report page is removed before
        // the base class tears the page down.
        String pageId = getView().getPageId();
        // 页面关闭 移除缓存
        CacheHelper.remove(pageId);
        super.destory();
    }


    /**
     * Returns the inherited timeVerify result unchanged, so a failed date-range check stops the
     * query.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return timeVerify(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        // Routes hyperlink clicks in the reportlistap grid to hyperLinkClick below.
        ReportList entryGrid = (ReportList) this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // 获取点击的行
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // The dates come from the form model, but the organisations come from the filter of the
        // last executed query, so the two can differ if the user edited the dates without querying
        // again.
        IDataModel model = this.getModel();
        // 开票日期起
        Date startDate = (Date) model.getValue("startdate");
        // 开票日期止
        Date enddate = (Date) model.getValue("enddate");
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        // 组织
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("org");
        // 销方名称
        String salername = rowData.getString("issuename");
        // 销方纳税人识别号
        String taxno = rowData.getString("issuetaxno");
        String invoiceType = rowData.getString("invoicetype");
        //开票状态
        String invoiceStatus = rowData.getString("invoicestatus");
        // 查询对应的发票
        showInvoice(startDate, enddate, filterInfo, orgList, salername, taxno, invoiceType, null, invoiceStatus);
    }

    /**
     * 打开发票列表
     *
     * @param startDate                开票日期起
     * @param enddate                  开票日期止
     * @param filterInfo               查询条件
     * @param orgList                  组织
     * @param salername                销方名称
     * @param taxno                    销方纳税人识别号
     * @param invoiceType              发票类型
     * @param org_Name                 组织名称
     * @param invoiceStatus            开票状态
     */
    public void showInvoice(Date startDate, Date enddate, FilterInfo filterInfo, DynamicObjectCollection orgList, String salername, String taxno, String invoiceType, String org_Name, String invoiceStatus) {

        // With no organisation selected, this falls back to the current request organisation (see
        // getOrgFilter).
        QFilter orgFilter = getOrgFilter(orgList);

        QFilter dateFilter = getDateFilter(startDate, enddate);

        ArrayList<QFilter> qFilters = new ArrayList<>();
        // Only invoices in the issued state are matched, and this filter is kept for subtotal and
        // total rows too.
        QFilter issuedFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode());
        // 销售方名称
        QFilter sellerNameFilter = null;
        // 如果销方名不为空
        if (StringUtils.isNotBlank(salername)) {
            // 如果是二手车发票
            if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
                // Used-car invoices keep the seller in issuename while vehicle invoices keep it in
                // salername, so the field checked depends on the row's invoice type.
                sellerNameFilter = new QFilter("issuename", "=", salername);
                qFilters.add(sellerNameFilter);
            }
            // 如果是机动车发票
            if (InvoiceUtils.isVehicleInvoice(invoiceType)) {
                sellerNameFilter = new QFilter("salername", "=", salername);
                qFilters.add(sellerNameFilter);
            }
        }

        // 发票类型
        QFilter invoiceTypeFilter = new QFilter("invoicetype", "=", invoiceType);
        //开票状态
        QFilter invoiceStatusFilter = new QFilter("invoicestatus", "=", invoiceStatus);
        // The enterprise names are worked out from the report filter, and only the total branch
        // uses them.
        SimStatusReportDataPlugin data = new SimStatusReportDataPlugin();
        HashSet<String> enterpriseName = data.queryEnterpriseName(filterInfo);
        Collections.addAll(qFilters, orgFilter, dateFilter, issuedFilter, invoiceTypeFilter, invoiceStatusFilter);
        // Subtotal and total rows carry a label instead of a real invoice type, so the row-derived
        // type, status, organisation and seller filters would match nothing and are taken out
        // again.
        if ("小计".equals(invoiceType) || "总计".equals(invoiceType)) {
            qFilters.remove(invoiceStatusFilter);
            qFilters.remove(invoiceTypeFilter);
            qFilters.remove(orgFilter);
            if (null != sellerNameFilter) {
                qFilters.remove(sellerNameFilter);
            }
            // 组织
            DynamicObjectCollection collection = filterInfo.getDynamicObjectCollection("org");
            SimVehicleReportDataPlugin dataPlugin = new SimVehicleReportDataPlugin();
            // invoicekind is a comma-separated selection; for example "a,,b" splits into three
            // parts, and the blank filter keeps only a and b for the in filter.
            String invoiceTypeStrs = (String) this.getModel().getValue("invoicekind");
            if (StringUtils.isNotBlank(invoiceTypeStrs)) {
                String[] invoiceTypeArray = invoiceTypeStrs.split(",");
                Object[] invoiceTypeArrays = Arrays.stream(invoiceTypeArray).filter(o -> StringUtils.isNotBlank(o)).toArray();
                if (invoiceTypeArray.length > 0) {
                    qFilters.add(new QFilter("invoicetype", "in", invoiceTypeArrays));
                }
            }
            if ("小计".equals(invoiceType)) {
                // A subtotal row spans both invoice families, so its seller name is matched
                // against either seller field.
                QFilter allNameFilter = new QFilter("salername", "=", salername).or("issuename", "=", salername);
                qFilters.add(allNameFilter);
                // Replaces the organisation filter removed above with the one the data plugin
                // builds from the same selected organisations.
                QFilter orgIdFilter = dataPlugin.getOrgFilter(collection, null);
                qFilters.add(orgIdFilter);
            }
            if ("总计".equals(invoiceType)) {
                QFilter orgIdFilter = dataPlugin.getOrgFilter(collection, null);
                qFilters.add(orgIdFilter);
                // A total row matches any of the report's enterprise names in either seller field.
                QFilter allNameFilter = new QFilter("salername", "in", enterpriseName.toArray(new String[0])).or("issuename", "in", enterpriseName.toArray(new String[0]));
                qFilters.add(allNameFilter);
            }
        }
        // Only ids are loaded; when nothing matches, no list opens and no message is shown.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
                "id", qFilters.toArray(new QFilter[0]));
        if (invoiceArray.length > 0) {
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject invoice : invoiceArray) {
                pks.add(invoice.getPkValue());
            }
            // The list is opened with an id-in filter so it shows exactly the invoices found here;
            // isFromGoodsReport is passed as a page parameter.
            QFilter idFilter = new QFilter("id", "in", pks.toArray());
            HashMap<String, Object> parameter = new HashMap<>();
            parameter.put("isFromGoodsReport", "isFromGoodsReport");

            ViewUtil.openListPageByMainPage(this, idFilter, parameter, "sim_vatinvoice_vehicles", null, null);
        }

    }


    /**
     * 获取组织过滤条件
     *
     * @param collection 选中的组织
     * @return 组织过滤条件，未选组织时取当前组织
     */
    public QFilter getOrgFilter(DynamicObjectCollection collection) {
        QFilter filter;
        // Gathers each selected organisation's id, so organisations with ids 1 and 2 give orgid in
        // (1, 2); an empty collection gives orgid equal to the request's current organisation.
        Object[] ids = new Object[collection.size()];
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            Object id = dynamicObject.get("id");
            ids[i] = id;
        }

        if (ids.length == 0) {
            filter = new QFilter("orgid", "=", RequestContext.get().getOrgId());
        } else {
            filter = new QFilter("orgid", "in", ids);
        }

        return filter;
    }
}
