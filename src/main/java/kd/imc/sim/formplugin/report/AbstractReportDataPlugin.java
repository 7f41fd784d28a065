/*
 * Turns the invoice report's query conditions into QFilter pieces that subclasses combine when
 * they build their data sets in query. Each init method reads one condition from FilterInfo and
 * returns null when that condition is blank, which callers must treat as no restriction. The
 * organisation list falls back to the current request's org when none is chosen, and that same
 * list feeds both the org filter and the enterprise-name lookup.
 */
package kd.imc.sim.formplugin.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 开票报表数据插件基类：报表查询条件（组织、开票日期、发票种类、红蓝字、销购方）转为发票过滤条件
 */
public abstract class AbstractReportDataPlugin {

    /** 查询条件：组织（多选） */
    public static final String KEY_ORG = "org";
    public static final String KEY_START_DATE = "startdate";
    public static final String KEY_END_DATE = "enddate";
    /** 查询条件：发票种类，逗号分隔 */
    public static final String KEY_INVOICE_KIND = "invoicekind";
    /** 查询条件：红蓝字，"1" 蓝字 "2" 红字，空为全部 */
    public static final String KEY_BLUE_OR_RED = "blueorred";
    public static final String KEY_SEARCH_CRITERIA_ORG_NAME = "orgname";
    public static final String KEY_SEARCH_CRITERIA_SELLER_NAME = "sellername";
    public static final String KEY_SEARCH_CRITERIA_SELLER_TAXNO = "sellertaxno";
    public static final String KEY_SEARCH_CRITERIA_BUYER_NAME = "buyername";
    public static final String KEY_SEARCH_CRITERIA_BUYER_TAXNO = "buyertaxno";
    /** 作废发票的发票状态 */
    public static final String INVOICE_STATUS_CANCEL = "6";

    /**
     * 报表数据
     *
     * @param queryParam  查询条件
     * @param selectedObj 选中的行（钻取时）
     */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** 所选组织 id，未选时为当前组织 */
    protected List<Long> getOrgIds(FilterInfo info) {
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection orgs = info.getDynamicObjectCollection(KEY_ORG);
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        // When no org is selected, the list falls back to RequestContext's current org instead of
        // matching nothing, so initOrgFilter never builds an empty in list.
        if (ids.isEmpty()) {
            ids.add(RequestContext.get().getOrgId());
        }
        return ids;
    }

    /**
     * 所选组织的企业名称（按销方名称条件模糊过滤）
     */
    public HashSet<String> queryEnterpriseName(FilterInfo info) {
        HashSet<String> names = new HashSet<>();
        String likeName = info.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        // Names come from each org's sale info and not from a query. An org with no sale info or a
        // blank name is skipped. The seller name condition is a case-sensitive substring test:
        // likeName "Tech" keeps "Acme Tech Ltd" but not "acme tech".
        for (Long orgId : getOrgIds(info)) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            String name = saleInfo == null ? null : saleInfo.getSaleName();
            if (StringUtils.isNotBlank(name) && (StringUtils.isBlank(likeName) || name.contains(likeName))) {
                names.add(name);
            }
        }
        return names;
    }

    /** 开票日期范围：开始日 0 点至结束日次日 0 点（不含）；未填的一端不限 */
    protected QFilter initTimePeriodFilter(FilterInfo info) {
        return timePeriodFilter((Date) info.getValue(KEY_START_DATE), (Date) info.getValue(KEY_END_DATE));
    }

    static QFilter timePeriodFilter(Date start, Date end) {
        // The always-true 1 = 1 filter is the base, so each optional bound can be joined with and.
        // A query with neither date still returns a usable filter.
        QFilter filter = new QFilter("1", "=", 1);
        if (start != null) {
            filter = filter.and(new QFilter("issuetime", ">=", dayStart(start, 0)));
        }
        if (end != null) {
            // The end bound is the next day's midnight compared with "<". An end date of the 31st
            // at 15:20 becomes issuetime before 00:00 on the 1st of the next month, so the whole
            // last day is included.
            filter = filter.and(new QFilter("issuetime", "<", dayStart(end, 1)));
        }
        return filter;
    }

    protected static Date dayStart(Date date, int addDays) {
        // Truncation uses the default time zone from Calendar.getInstance. Adding days after
        // zeroing the time lets Calendar roll over into the next month or year.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTime();
    }

    protected QFilter initOrgFilter(FilterInfo info) {
        return new QFilter("orgid", "in", getOrgIds(info).toArray());
    }

    protected QFilter initInvoiceKindFilter(FilterInfo info) {
        // The comma-separated kinds are trimmed and blank entries are dropped, so " 01, ,02"
        // yields 01 and 02. A blank condition yields null, which means no restriction on kind.
        String[] kinds = StringUtils.split(StringUtils.defaultString(info.getString(KEY_INVOICE_KIND)), ",");
        List<String> list = new ArrayList<>();
        for (String kind : kinds) {
            if (StringUtils.isNotBlank(kind)) {
                list.add(kind.trim());
            }
        }
        return list.isEmpty() ? null : new QFilter("invoicetype", "in", list.toArray());
    }

    /** 组织名称条件：名称包含该值的组织 */
    protected QFilter initOrgNameFilter(FilterInfo info) {
        String orgName = info.getString(KEY_SEARCH_CRITERIA_ORG_NAME);
        if (StringUtils.isBlank(orgName)) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        // When no bdm_org name contains the value, the id list is empty and the returned in filter
        // carries no values.
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "id",
                new QFilter("name", "like", "%" + orgName.trim() + "%").toArray())) {
            ids.add(org.get("id"));
        }
        return new QFilter("orgid", "in", ids.toArray());
    }

    protected QFilter initSellerNameFilter(FilterInfo info) {
        return likeFilter("salername", info.getString(KEY_SEARCH_CRITERIA_SELLER_NAME));
    }

    protected QFilter initSellerTaxNoFilter(FilterInfo info) {
        return likeFilter("salertaxno", info.getString(KEY_SEARCH_CRITERIA_SELLER_TAXNO));
    }

    protected QFilter initBuyerNameFilter(FilterInfo info) {
        return likeFilter("buyername", info.getString(KEY_SEARCH_CRITERIA_BUYER_NAME));
    }

    protected QFilter initBuyerTaxNoFilter(FilterInfo info) {
        return likeFilter("buyertaxno", info.getString(KEY_SEARCH_CRITERIA_BUYER_TAXNO));
    }

    private static QFilter likeFilter(String field, String value) {
        // A blank value gives null so the condition is skipped. Otherwise the value is trimmed and
        // wrapped in % signs for a contains match.
        return StringUtils.isBlank(value) ? null : new QFilter(field, "like", "%" + value.trim() + "%");
    }

    /** 排除作废发票 */
    protected QFilter initExcludeCancelInvoiceFilter() {
        return new QFilter("invoicestatus", "!=", INVOICE_STATUS_CANCEL);
    }

    /** 红蓝字条件："1" 只统计蓝字，"2" 只统计红字 */
    protected QFilter initBlueOrRedFilter(FilterInfo info) {
        // Any value other than "1" or "2", including blank, returns null, so blue and red invoices
        // are both counted.
        String value = info.getString(KEY_BLUE_OR_RED);
        if ("1".equals(value)) {
            return new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        }
        if ("2".equals(value)) {
            return new QFilter("issuetype", "=", IssueType.RED_INVOICE.getTypeCode());
        }
        return null;
    }
}
