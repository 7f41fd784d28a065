/*
 * Base class for invoice report form plugins. It copies the query panel fields into a
 * ReportQueryParam, fills default values for the organization and the invoice date range, checks
 * the date range, and builds date and organization filters for subclasses. getQueryParam also
 * resets invoiceTypeArray from the selected invoice kinds, so code that reads that field should
 * call getQueryParam first. All filter keys and date helpers come from AbstractReportDataPlugin,
 * so the panel and the data plugins use the same field names.
 */
package kd.imc.sim.formplugin.report;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 开票报表表单插件基类：查询条件默认值（组织、开票日期）、查询前校验、钻取用的过滤条件
 */
public abstract class AbstractReportPlugin extends AbstractFormPlugin {

    /** 报表查询面板上的条件字段 */
    protected static final String[] FILTER_KEYS = {AbstractReportDataPlugin.KEY_ORG, AbstractReportDataPlugin.KEY_START_DATE,
            AbstractReportDataPlugin.KEY_END_DATE, AbstractReportDataPlugin.KEY_INVOICE_KIND, AbstractReportDataPlugin.KEY_BLUE_OR_RED,
            AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_ORG_NAME, AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_SELLER_NAME,
            AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_SELLER_TAXNO, AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_BUYER_NAME,
            AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_BUYER_TAXNO};

    /** 钻取合计行时统计的发票种类：查询条件所选种类，未选时为全部种类 */
    protected String[] invoiceTypeArray = allInvoiceTypes();

    /** 查询前校验，通过才查询 */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Accepts every query by default. Subclasses can override this, for example to call
        // timeVerify.
        return true;
    }

    /** 当前查询条件（取自查询面板） */
    public ReportQueryParam getQueryParam() {
        // Each key in FILTER_KEYS is copied from the model as it stands, so the filter mirrors the
        // whole panel.
        FilterInfo info = new FilterInfo();
        for (String key : FILTER_KEYS) {
            info.addFilterItem(key, getModel().getValue(key));
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(info);
        String kinds = info.getString(AbstractReportDataPlugin.KEY_INVOICE_KIND);
        // Kinds are stored as one comma-separated string, and a blank string means all kinds. For
        // example, "a,,b" splits into ["a","b"], because StringUtils.split drops empty tokens.
        // Every call overwrites the field.
        invoiceTypeArray = StringUtils.isBlank(kinds) ? allInvoiceTypes() : StringUtils.split(kinds, ",");
        return queryParam;
    }

    /**
     * Merges four type lists from InvoiceUtils. The LinkedHashSet drops a type that appears in
     * more than one list and keeps first-seen order: special, normal, paper, then electronic.
     */
    private static String[] allInvoiceTypes() {
        java.util.Set<String> types = new java.util.LinkedHashSet<>();
        types.addAll(InvoiceUtils.getSpecialInvoiceType());
        types.addAll(InvoiceUtils.getNormalInvoiceType());
        types.addAll(InvoiceUtils.getPaperInvoiceType());
        types.addAll(InvoiceUtils.getAllEInvoiceType());
        return types.toArray(new String[0]);
    }

    /** 开票日期起止必填，且起始日期不晚于结束日期 */
    protected boolean timeVerify(ReportQueryParam queryParam) {
        FilterInfo info = queryParam.getFilter();
        // The casts assume the panel date fields hold java.util.Date values.
        Date start = (Date) info.getValue(AbstractReportDataPlugin.KEY_START_DATE);
        Date end = (Date) info.getValue(AbstractReportDataPlugin.KEY_END_DATE);
        if (start == null || end == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择开票日期范围。", "AbstractReportPlugin_0", "imc-sim-formplugin"));
            return false;
        }
        // after is strict, so equal start and end dates pass and a one-day range is allowed.
        if (start.after(end)) {
            getView().showTipNotification(ResManager.loadKDString("开票日期起不能晚于开票日期止。", "AbstractReportPlugin_1", "imc-sim-formplugin"));
            return false;
        }
        return true;
    }

    /** 组织默认为当前登录组织 */
    protected void initBaseOrgParamFilter() {
        long orgId = RequestContext.get().getOrgId();
        // If the login organization cannot be loaded, a new object carrying only its id is used,
        // so the field still gets a selection.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null) {
            org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", orgId);
        }
        // The organization field takes a collection, so even a single organization is wrapped.
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        orgs.add(org);
        getModel().setValue(AbstractReportDataPlugin.KEY_ORG, orgs);
    }

    /** 开票日期起默认为本月第一天 */
    protected void initStartDayFilter() {
        Calendar c = Calendar.getInstance();
        // Starts from what dayStart returns for today and sets the day of month to 1. A run on the
        // 17th yields the 1st of the same month.
        c.setTime(AbstractReportDataPlugin.dayStart(new Date(), 0));
        c.set(Calendar.DAY_OF_MONTH, 1);
        getModel().setValue(AbstractReportDataPlugin.KEY_START_DATE, c.getTime());
    }

    /** 开票日期止默认为当天 */
    protected void initEndDayFilter() {
        getModel().setValue(AbstractReportDataPlugin.KEY_END_DATE, AbstractReportDataPlugin.dayStart(new Date(), 0));
    }

    /** 组织条件中去掉已不存在的组织，去空后无组织时取当前登录组织 */
    protected void repairOrgData() {
        Object value = getModel().getValue(AbstractReportDataPlugin.KEY_ORG);
        DynamicObjectCollection orgs = new DynamicObjectCollection();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject org : (DynamicObjectCollection) value) {
                // Entries that are null or have id 0 are dropped. Everything else is kept in its
                // original order.
                if (org != null && org.getLong("id") != 0L) {
                    orgs.add(org);
                }
            }
        }
        // When no entry survives, the field is reset to the login organization instead of being
        // left empty.
        if (orgs.isEmpty()) {
            initBaseOrgParamFilter();
        } else {
            getModel().setValue(AbstractReportDataPlugin.KEY_ORG, orgs);
        }
    }

    /** 开票日期过滤：开始日 0 点至结束日次日 0 点（不含） */
    protected QFilter getDateFilter(Date startDate, Date endDate) {
        return AbstractReportDataPlugin.timePeriodFilter(startDate, endDate);
    }

    /** 组织名称过滤，名称为空时取当前登录组织 */
    protected QFilter getOrgNameFilter(String orgName) {
        if (StringUtils.isBlank(orgName)) {
            // A blank name filters by the login organization's id, not by name.
            return new QFilter("org.id", "=", RequestContext.get().getOrgId());
        }
        return new QFilter("org.name", "=", orgName);
    }
}
