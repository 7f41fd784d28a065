/*
 * Builds a per-seller tax-rate breakdown of issued VAT invoices, summing item lines into one
 * column per known rate plus an "other" column, once for each of three money measures. query loads
 * the lines under the filter from initFilters, moves purchase invoices onto their buyer, and
 * collects the seller names. For each name and measure, getDetailDataSet unions one select per
 * rate with the leftover rates and groups them into rows; getTotalDetailDataSet adds a subtotal
 * row, and combineSet stacks both. Every select emits the rate columns in one fixed order so that
 * these unions line up.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

public class SimTaxRateReportDataPlugin extends AbstractReportDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(SimTaxRateReportDataPlugin.class);

    /**
     * Rate strings that have their own report column; item lines whose rate is not in this list
     * are summed into otherpercent by queryOneEnterpriseOtherKindRate.
     */
    private static final String[] taxRateArray = new String[]{"0.17", "0.16", "0.13", "0.11", "0.10", "0.09",
            "0.05", "0.06", "0.04", "0.03", "0.015", "0.01", "0"};

    /**
     * The three countdimension values; each seller gets one grouped block and one subtotal row per
     * value, so three of each.
     */
    private static final String[] moneyType = {"amount", "tax", "taxamount"};

    @Override
    public DataSet query(ReportQueryParam param, Object obj) {
        try {
            // Built before the query, so seller-name and other criteria narrow the invoices loaded
            // from the database.
            QFilter baseFilter = initFilters(param);
            // The seller names found in the data are merged into this set later, so a name present
            // in both appears once.
            HashSet<String> enterpriseNames = queryEnterpriseName(param.getFilter());
            // 加总明细
            String fields = DBUtils.getQueryFields(new String[]{"salername", "invoicetype", "salertaxno", "orgid", "totalamount", "totaltax", "specialtype", "buyername", "buyertaxno",
                    "items.taxrate,items.amount,items.tax,items.taxamount"});
            // One row per invoice item line, because the item fields are selected alongside the
            // header fields.
            DataSet set = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice", fields,
                    baseFilter.toArray(), null);

            // 将采购票的销售方、购买方字段确认位置
            set = normalizeForPurchase(set);

            // Only the iteration order of the per-rate unions depends on this array; column
            // positions come from initParamSet, so the array order can differ.
            TaxRate[] taxRates = new TaxRate[]{TaxRate.SEVENTEEN_PERCENT, TaxRate.SIXTEEN_PERCENT,
                    TaxRate.THIRTEEN_PERCENT, TaxRate.ELEVEN_PERCENT, TaxRate.TEN_PERCENT, TaxRate.NINE_PERCENT,
                    TaxRate.FIVE_PERCENT, TaxRate.FOUR_PERCENT, TaxRate.SIX_PERCENT, TaxRate.THREE_PERCENT,
                    TaxRate.ONE_POINT_FIVE_PERCENT, TaxRate.ONE_PERCENT, TaxRate.ZERO_PERCENT};
            // 初始化企业名单，获得企业历史名称
            addOrgHistoryEpName(param, enterpriseNames, set);

            DataSet result = null;
            // With no seller names there is nothing to group, so the raw invoice set is filtered
            // on a fixed orgid value instead of building the report.
            if (enterpriseNames.isEmpty()) {
                QFilter filter = new QFilter("orgid", "=", -12344261L);
                return set.filter(filter.toString());
            }
            // Example: two sellers times three measures gives six detail blocks and six subtotal
            // sets unioned into result.
            for (String eName : enterpriseNames) {
                for (String s : moneyType) {
                    DataSet eSet = getDetailDataSet(set, taxRates, eName, s);
                    // The subtotal is computed per enterprise and measure, so each subtotal row
                    // covers exactly the rows of the detail block it is unioned with.
                    DataSet smallSet = getTotalDetailDataSet(eSet);
                    result = combineSet(result, eSet, smallSet);
                }
            }
            // result is null only if the loop above added nothing.
            if (null == result) {
                return null;
            }

            // Sorting brings each seller's rows together, ordered by invoice type and then
            // measure.
            return result
                    .orderBy(new String[]{"salername", "invoicetype", "sim_taxrate_bill_item.countdimension"});
        } catch (Exception e) {
            // Any failure in filtering, grouping or unions is logged, and null is returned in
            // place of a data set.
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 采购票以购买方作为销售方统计，与其余发票合并
     */
    private DataSet normalizeForPurchase(DataSet set) {
        String purchaseFilter = new QFilter("specialtype", "in", new String[]{"02", "E24"}).toString();
        // The purchase branch filters a copy, so the original set can still be filtered into
        // normalSet on the next line.
        DataSet purchaseSet = set.copy().filter(purchaseFilter);
        DataSet normalSet = set.filter(new QFilter("specialtype", "not in", new String[]{"02", "E24"}).toString());
        if (purchaseSet.isEmpty()) {
            return normalSet;
        }
        // Renaming buyer name and tax number into the seller columns makes purchase invoices group
        // under the buyer, while the column order stays that of the original query so the union
        // lines up.
        DataSet normalizedPurchaseSet = purchaseSet.select(new String[]{"buyername as salername", "invoicetype",
                "buyertaxno as salertaxno", "orgid", "totalamount", "totaltax", "specialtype", "buyername",
                "buyertaxno", "items.taxrate", "items.amount", "items.tax", "items.taxamount"});
        return normalSet.union(normalizedPurchaseSet);
    }

    /**
     * 将数据中出现的销售方名称加入企业名单，有销售方名称条件时只加入包含该名称的
     */
    private void addOrgHistoryEpName(ReportQueryParam param, HashSet<String> enterpriseNames, DataSet set) {
        FilterInfo filterInfo = param.getFilter();
        String likeSellerName = filterInfo.getString(KEY_SEARCH_CRITERIA_SELLER_NAME);
        HashSet<String> epNameSet = new HashSet<>();
        // A distinct copy of the seller names is read, so the full set stays usable for the
        // per-enterprise filtering in query.
        DataSet sellerNameSet = set.copy().select(new String[]{"salername"}).distinct();
        for (Row row : sellerNameSet) {
            String sellerName = row.getString("salername");
            // Names that are blank or the literal text "null" are skipped, so they never get their
            // own report block.
            if ("null".equalsIgnoreCase(sellerName) || !StringUtils.isNotBlank(sellerName)) {
                continue;
            }
            // With a seller-name criterion, only names containing it as a case-sensitive substring
            // are kept; for example, criterion "Tech" keeps "Alpha Tech Ltd" and drops "Alpha
            // Trading".
            if (StringUtils.isNotBlank(likeSellerName)) {
                if (sellerName.contains(likeSellerName)) {
                    epNameSet.add(sellerName);
                }
                continue;
            }
            epNameSet.add(sellerName);
        }
        enterpriseNames.addAll(epNameSet);
    }

    /**
     * 合并明细与小计结果集
     */
    private DataSet combineSet(DataSet result, DataSet eSet, DataSet smallSet) {
        // The detail rows come first and the subtotal rows after them; the final orderBy in query
        // decides display order.
        DataSet smallCombine = eSet.union(smallSet);
        if (null == result) {
            result = smallCombine;
        } else {
            result = result.union(smallCombine);
        }
        return result;
    }

    /**
     * 小计金额
     */
    private DataSet getTotalDetailDataSet(DataSet eSet) {
        // Grouping by seller and measure only drops invoice type and tax number, so each block
        // yields one row summing all its invoice types.
        DataSet smallCountSet = eSet.copy()
                .groupBy(new String[]{"salername", "sim_taxrate_bill_item.countdimension"})
                .sum("sim_taxrate_bill_item.total").sum("sim_taxrate_bill_item.seventeenpercent")
                .sum("sim_taxrate_bill_item.sixteenpercent").sum("sim_taxrate_bill_item.thirteenpercent")
                .sum("sim_taxrate_bill_item.elevenpercent").sum("sim_taxrate_bill_item.tenpercent")
                .sum("sim_taxrate_bill_item.ninepercent").sum("sim_taxrate_bill_item.sixpercent")
                .sum("sim_taxrate_bill_item.fivepercent").sum("sim_taxrate_bill_item.fourpercent")
                .sum("sim_taxrate_bill_item.threepercent").sum("sim_taxrate_bill_item.onepointfivepercent")
                .sum("sim_taxrate_bill_item.onepercent").sum("sim_taxrate_bill_item.zeropercent")
                .sum("sim_taxrate_bill_item.otherpercent").finish();

        // Columns are listed in the same order as the grouped detail set, with an empty tax number
        // and the subtotal label as invoice type, so the union in combineSet pairs the columns one
        // for one.
        return smallCountSet.select(new String[]{"salername", "'' as salertaxno", "'小计' as invoicetype",
                "sim_taxrate_bill_item.countdimension", "sim_taxrate_bill_item.total",
                "sim_taxrate_bill_item.seventeenpercent", "sim_taxrate_bill_item.sixteenpercent",
                "sim_taxrate_bill_item.thirteenpercent", "sim_taxrate_bill_item.elevenpercent",
                "sim_taxrate_bill_item.tenpercent", "sim_taxrate_bill_item.ninepercent",
                "sim_taxrate_bill_item.sixpercent", "sim_taxrate_bill_item.fivepercent",
                "sim_taxrate_bill_item.fourpercent", "sim_taxrate_bill_item.threepercent",
                "sim_taxrate_bill_item.onepointfivepercent", "sim_taxrate_bill_item.onepercent",
                "sim_taxrate_bill_item.zeropercent", "sim_taxrate_bill_item.otherpercent"});
    }

    /**
     * 获取数据明细
     */
    private DataSet getDetailDataSet(DataSet set, TaxRate[] taxRates, String eName, String s) {
        // Each of the 13 rates contributes a set in which only its own column is non-zero.
        DataSet eSet = null;
        for (TaxRate taxRate : taxRates) {
            // Every rate filters a fresh copy, so the shared source set stays usable for the next
            // rate, the next measure and the next seller.
            DataSet dataSet = queryOneEnterpriseOneKindRate(taxRate, s, set.copy(), eName);
            if (null == eSet) {
                eSet = dataSet.copy();
            } else {
                eSet = eSet.union(dataSet.copy());
            }
        }
        if (null != eSet) {
            // Lines with rates outside the 13 add rows that fill only otherpercent, so every line
            // lands in a rate column or in other.
            DataSet moneyOtherSet = queryOneEnterpriseOtherKindRate(s, set.copy(), eName);
            eSet = eSet.union(moneyOtherSet);
            // Grouping merges the partial rows: for a seller with amount 100 at 13% and 50 at 6%
            // on the same invoice type, the amount row gets thirteenpercent 100, sixpercent 50 and
            // total 150.
            eSet = eSet.groupBy(
                            new String[]{"salername", "salertaxno", "invoicetype", "sim_taxrate_bill_item.countdimension"})
                    .sum("sim_taxrate_bill_item.total").sum("sim_taxrate_bill_item.seventeenpercent")
                    .sum("sim_taxrate_bill_item.sixteenpercent").sum("sim_taxrate_bill_item.thirteenpercent")
                    .sum("sim_taxrate_bill_item.elevenpercent").sum("sim_taxrate_bill_item.tenpercent")
                    .sum("sim_taxrate_bill_item.ninepercent").sum("sim_taxrate_bill_item.sixpercent")
                    .sum("sim_taxrate_bill_item.fivepercent").sum("sim_taxrate_bill_item.fourpercent")
                    .sum("sim_taxrate_bill_item.threepercent").sum("sim_taxrate_bill_item.onepointfivepercent")
                    .sum("sim_taxrate_bill_item.onepercent").sum("sim_taxrate_bill_item.zeropercent")
                    .sum("sim_taxrate_bill_item.otherpercent").finish();
        }
        return eSet;
    }


    /**
     * 获取每一个企业非这13种分类的金额税率
     */
    private DataSet queryOneEnterpriseOtherKindRate(String moneyType, DataSet copy, String eName) {

        // This is the complement of the per-rate filter: a line at a rate missing from
        // taxRateArray, such as 0.07, is picked up here.
        String rateFilter = new QFilter("items.taxrate", "not in", taxRateArray).toString();
        String eNameFilter = new QFilter("salername", "=", eName).toString();
        DataSet oneEnterpriseOneRateSet = copy.filter(rateFilter).filter(eNameFilter);
        // Sums per seller, invoice type and tax number, as the per-rate query does, so the rows
        // merge in getDetailDataSet's groupBy.
        DataSet sumSet = oneEnterpriseOneRateSet.groupBy(new String[]{"salername", "invoicetype", "salertaxno"})
                .sum("items.amount").sum("items.tax").sum("items.taxamount").finish();

        String[] array = queryOtherStringArray(moneyType);
        return sumSet.select(array);
    }

    private String[] queryOtherStringArray(String moneyType) {
        // Any value other than "amount" or "taxamount" falls through to the tax columns at the
        // end.
        if ("amount".equals(moneyType)) {
            return new String[]{
                    "0 as sim_taxrate_bill_item.seventeenpercent",
                    "0 as sim_taxrate_bill_item.sixteenpercent",
                    "0 as sim_taxrate_bill_item.thirteenpercent",
                    "0 as sim_taxrate_bill_item.elevenpercent",
                    "0 as sim_taxrate_bill_item.tenpercent",
                    "0 as sim_taxrate_bill_item.ninepercent",
                    "0 as sim_taxrate_bill_item.sixpercent",
                    "0 as sim_taxrate_bill_item.fivepercent",
                    "0 as sim_taxrate_bill_item.fourpercent",
                    "0 as sim_taxrate_bill_item.threepercent",
                    "0 as sim_taxrate_bill_item.onepointfivepercent",
                    "0 as sim_taxrate_bill_item.onepercent",
                    "0 as sim_taxrate_bill_item.zeropercent",
                    "items.amount as sim_taxrate_bill_item.otherpercent",
                    "items.amount as sim_taxrate_bill_item.total",
                    "'amount' as sim_taxrate_bill_item.countdimension",
                    "salername", "salertaxno", "invoicetype"
            };
        }
        if ("taxamount".equals(moneyType)) {
            return new String[]{
                    "0 as sim_taxrate_bill_item.seventeenpercent",
                    "0 as sim_taxrate_bill_item.sixteenpercent",
                    "0 as sim_taxrate_bill_item.thirteenpercent",
                    "0 as sim_taxrate_bill_item.elevenpercent",
                    "0 as sim_taxrate_bill_item.tenpercent",
                    "0 as sim_taxrate_bill_item.ninepercent",
                    "0 as sim_taxrate_bill_item.sixpercent",
                    "0 as sim_taxrate_bill_item.fivepercent",
                    "0 as sim_taxrate_bill_item.fourpercent",
                    "0 as sim_taxrate_bill_item.threepercent",
                    "0 as sim_taxrate_bill_item.onepointfivepercent",
                    "0 as sim_taxrate_bill_item.onepercent",
                    "0 as sim_taxrate_bill_item.zeropercent",
                    "items.taxamount as sim_taxrate_bill_item.otherpercent",
                    "items.taxamount as sim_taxrate_bill_item.total",
                    "'taxamount' as sim_taxrate_bill_item.countdimension",
                    "salername", "salertaxno", "invoicetype"
            };
        }

        // For "tax", the other-rate tax goes into both otherpercent and total, with every named
        // rate at 0.
        return new String[]{
                "0 as sim_taxrate_bill_item.seventeenpercent",
                "0 as sim_taxrate_bill_item.sixteenpercent",
                "0 as sim_taxrate_bill_item.thirteenpercent",
                "0 as sim_taxrate_bill_item.elevenpercent",
                "0 as sim_taxrate_bill_item.tenpercent",
                "0 as sim_taxrate_bill_item.ninepercent",
                "0 as sim_taxrate_bill_item.sixpercent",
                "0 as sim_taxrate_bill_item.fivepercent",
                "0 as sim_taxrate_bill_item.fourpercent",
                "0 as sim_taxrate_bill_item.threepercent",
                "0 as sim_taxrate_bill_item.onepointfivepercent",
                "0 as sim_taxrate_bill_item.onepercent",
                "0 as sim_taxrate_bill_item.zeropercent",
                "items.tax as sim_taxrate_bill_item.otherpercent",
                "items.tax as sim_taxrate_bill_item.total",
                "'tax' as sim_taxrate_bill_item.countdimension",
                "salername", "salertaxno", "invoicetype"
        };
    }

    private DataSet queryOneEnterpriseOneKindRate(TaxRate taxRate, String moneyType, DataSet copy, String eName) {

        // An exact match on this one rate value, combined with the seller-name match.
        String rateFilter = new QFilter("items.taxrate", "=", taxRate.getRateValue()).toString();
        String eNameFilter = new QFilter("salername", "=", eName).toString();
        DataSet oneEnterpriseOneRateSet = copy.filter(rateFilter).filter(eNameFilter);
        // The sums keep their item field names, which queryStringArray then maps onto the report
        // columns.
        DataSet sumSet = oneEnterpriseOneRateSet.groupBy(new String[]{"salername", "invoicetype", "salertaxno"})
                .sum("items.amount").sum("items.tax").sum("items.taxamount").finish();
        String[] array = queryStringArray(taxRate, moneyType);
        return sumSet.select(array);
    }

    /**
     * Example: for the 13% rate and measure "tax", every rate column and otherpercent get 0 except
     * thirteenpercent, which gets items.tax; then total gets items.tax and countdimension gets
     * 'tax', followed by the three name columns.
     */
    private String[] queryStringArray(TaxRate taxRate, String moneyType) {
        Set<String> set = initParamSet();
        ArrayList<String> list = new ArrayList<>();
        for (String s : set) {
            // The description doubles as the column suffix, so it must match the
            // sim_taxrate_bill_item column names summed later.
            if (s.equals(taxRate.getDescription()) && "amount".equals(moneyType)) {
                list.add("items.amount as sim_taxrate_bill_item." + taxRate.getDescription());
                continue;
            }
            if (s.equals(taxRate.getDescription()) && "tax".equals(moneyType)) {
                list.add("items.tax as sim_taxrate_bill_item." + taxRate.getDescription());
                continue;
            }
            if (s.equals(taxRate.getDescription()) && "taxamount".equals(moneyType)) {
                // For this measure the rate column is computed as amount plus tax rather than read
                // from items.taxamount.
                list.add("items.amount+items.tax as sim_taxrate_bill_item." + taxRate.getDescription());
                continue;
            }
            String queryType = "0 as sim_taxrate_bill_item." + s;
            list.add(queryType);
        }

        // The total and countdimension columns are added only for the three known measures, which
        // are the only values query passes.
        if ("amount".equals(moneyType)) {
            list.add("items.amount as sim_taxrate_bill_item.total");
            list.add("'amount' as sim_taxrate_bill_item.countdimension");
        }
        if ("tax".equals(moneyType)) {
            list.add("items.tax as sim_taxrate_bill_item.total");
            list.add("'tax' as sim_taxrate_bill_item.countdimension");
        }
        if ("taxamount".equals(moneyType)) {
            list.add("items.amount+items.tax as sim_taxrate_bill_item.total");
            list.add("'taxamount' as sim_taxrate_bill_item.countdimension");
        }
        // The name columns come last, in the same order as queryOtherStringArray, keeping the two
        // selects' layouts identical.
        Collections.addAll(list, new String[]{"salername", "salertaxno", "invoicetype"});
        String[] strings = new String[list.size()];
        return list.toArray(strings);
    }

    public Set<String> initParamSet() {
        // Holds the 13 rate descriptions plus otherpercent. Iteration keeps insertion order, the
        // same column order as queryOtherStringArray, so positional unions line up.
        Set<String> set = new LinkedHashSet<>(20);
        Collections.addAll(set,
                TaxRate.SEVENTEEN_PERCENT.getDescription(),
                TaxRate.SIXTEEN_PERCENT.getDescription(),
                TaxRate.THIRTEEN_PERCENT.getDescription(),
                TaxRate.ELEVEN_PERCENT.getDescription(),
                TaxRate.TEN_PERCENT.getDescription(),
                TaxRate.NINE_PERCENT.getDescription(),
                TaxRate.SIX_PERCENT.getDescription(),
                TaxRate.FIVE_PERCENT.getDescription(),
                TaxRate.FOUR_PERCENT.getDescription(),
                TaxRate.THREE_PERCENT.getDescription(),
                TaxRate.ONE_POINT_FIVE_PERCENT.getDescription(),
                TaxRate.ONE_PERCENT.getDescription(),
                TaxRate.ZERO_PERCENT.getDescription(),
                "otherpercent");
        return set;
    }


    /**
     * 根据查询条件构建过滤条件，只查询已开具的发票
     */
    private QFilter initFilters(ReportQueryParam param) {
        // The time period filter is always present and starts the chain; each optional criterion
        // is ANDed on only when its helper returns a filter.
        FilterInfo filterInfo = param.getFilter();
        QFilter resultFilter = initTimePeriodFilter(filterInfo);
        QFilter orgFilter = initOrgFilter(filterInfo);
        if (null != orgFilter) {
            resultFilter = resultFilter.and(orgFilter);
        }
        QFilter invoiceKindFilter = initInvoiceKindFilter(filterInfo);
        if (null != invoiceKindFilter) {
            resultFilter = resultFilter.and(invoiceKindFilter);
        }
        // Cancelled invoices are always excluded, whatever criteria are set.
        QFilter filter = initExcludeCancelInvoiceFilter();
        resultFilter = resultFilter.and(filter);
        QFilter blueOrRedFilter = initBlueOrRedFilter(filterInfo);
        if (null != blueOrRedFilter) {
            resultFilter = resultFilter.and(blueOrRedFilter);
        }

        QFilter orgNameFilter = initOrgNameFilter(filterInfo);
        if (null != orgNameFilter) {
            resultFilter = resultFilter.and(orgNameFilter);
        }
        QFilter sellerNameFilter = initSellerNameFilter(filterInfo);
        if (null != sellerNameFilter) {
            resultFilter = resultFilter.and(sellerNameFilter);
        }
        QFilter sellerTaxNoFilter = initSellerTaxNoFilter(filterInfo);
        if (null != sellerTaxNoFilter) {
            resultFilter = resultFilter.and(sellerTaxNoFilter);
        }
        QFilter buyerNameFilter = initBuyerNameFilter(filterInfo);
        if (null != buyerNameFilter) {
            resultFilter = resultFilter.and(buyerNameFilter);
        }
        QFilter buyerTaxNoFilter = initBuyerTaxNoFilter(filterInfo);
        if (null != buyerTaxNoFilter) {
            resultFilter = resultFilter.and(buyerTaxNoFilter);
        }
        // Always restricts the report to invoices whose issue status is the ok code.
        QFilter issuedFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode());
        resultFilter = resultFilter.and(issuedFilter);
        return resultFilter;
    }


}
