/*
 * Builds the invoice status report from sim_vatinvoice. query loads issued invoices under the
 * filters from initFilters and rewrites purchase invoices so the buyer counts as the own party.
 * For each enterprise name it then groups rows by name, type and status and appends a subtotal
 * row. getOneEResultSet returns one name's rows and also adds that name's subtotal to the
 * totallize field, which query reads after the loop to build the single grand-total row. Any
 * exception is logged and yields null.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.HashSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

public class SimStatusReportDataPlugin extends AbstractReportDataPlugin {

	private static final Log LOGGER = LogFactory.getLog(SimStatusReportDataPlugin.class);
	/**
	 * Collects the subtotal rows built during a query call and stays null until getOneEResultSet
	 * first runs.
	 */
	private DataSet totallize = null;

	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		try {
			QFilter filters = initFilters(reportQueryParam);
			HashSet<String> enterpriseNames = queryEnterpriseName(reportQueryParam.getFilter());

			String fields = DBUtils.getQueryFields(new String[] { "salername", "salertaxno", "invoicetype",
					"invoicestatus", "totaltax", "invoiceamount", "totalamount", "orgid", "specialtype", "buyername", "buyertaxno" });
			DataSet set = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice", fields,
					filters.toArray(), "invoicetype");
			// 采购发票以购方作为本方统计，需将购方信息转换为销方信息
			set = normalizeForPurchase(set);
			String orgFields = "id,name";
			DataSet resultSet = null;
			// With no enterprise names, a filtered set is returned instead of null and the
			// grouping loop is skipped. With at least one name, the loop always sets both
			// resultSet and totallize before they are read.
			if(enterpriseNames.isEmpty()) {//当前组织无发票
				QFilter filter = new QFilter("orgid", "=", -12344261L);
				return set.filter(filter.toString());
			}
			for (String eName : enterpriseNames) {
				QFilter nameFilter = new QFilter("salername", "=", eName);
				// Each name gets its own copy because the shared set is filtered again on the next
				// pass.
				DataSet copy = set.copy();
				DataSet oneOrgResultSet = getOneEResultSet(orgFields, nameFilter, copy);
				// 合并单个组织数据
				if (null == resultSet) {
					resultSet = oneOrgResultSet;
				} else {
					resultSet = resultSet.union(oneOrgResultSet);
				}
			}
			if (null == resultSet) {
				return null;
			}
			resultSet = resultSet.orderBy(new String[] { "salername", "invoicetype", "invoicestatus" });

			// 总计行统计
			DataSet totallizeRow = totallize.groupBy(new String[] { "totallize" }).sum("totaltax").sum("invoiceamount")
					.sum("totalamount").sum("orgid").finish();
			// Every subtotal carries totallize '0', so grouping on it yields one row that sums all
			// subtotals. For example, subtotals of 150 and 80 in totaltax give 230, and orgid adds
			// up the invoice counts.
			DataSet selectLastRow = totallizeRow.select(new String[] { "'总计' as invoicetype", "'' as invoicestatus",
					"'' as salername", "'' as salertaxno", "totaltax", "invoiceamount", "totalamount", "orgid",
					"totallize" });
			// The total row is unioned after orderBy so it is not sorted in among the detail and
			// subtotal rows.
			return resultSet.union(selectLastRow);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return null;

	}
	
	/**
	 * Purchase invoices (specialtype 02 or E24) get buyername and buyertaxno copied into salername
	 * and salertaxno, so they group under the buyer the way sales invoices group under the seller.
	 * Other rows pass through unchanged.
	 */
	private DataSet normalizeForPurchase(DataSet set){
		final String purchaseFilter = (new QFilter("specialtype", "in", new String[] {"02", "E24"})).toString();
		// The copy lets the same set be filtered twice, once for each side of the split.
		DataSet purchaseSet = set.copy().filter(purchaseFilter);
		DataSet normalSet = set.filter((new QFilter("specialtype", "not in", new String[] {"02", "E24"})).toString());
		// With no purchase rows there is nothing to rename, so the union is skipped.
		if(purchaseSet.isEmpty())return normalSet;
		DataSet normalizedPurchaseSet = purchaseSet.select(new String[] { "buyername as salername", "buyertaxno as salertaxno", "invoicetype",
				"invoicestatus", "totaltax", "invoiceamount", "totalamount", "orgid", "specialtype", "buyername", "buyertaxno" });
		return normalSet.union(normalizedPurchaseSet);
	}

	/**
	 * Returns one enterprise's detail rows followed by its subtotal row and, as a side effect,
	 * appends that subtotal to totallize.
	 */
	private DataSet getOneEResultSet(String orgFields, QFilter nameFilter, DataSet copy) {
		DataSet oneOrgSet = copy.filter(nameFilter.toString());
		DataSet orgSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bdm_org",
				orgFields, null, null);
		GroupbyDataSet  gSet = oneOrgSet.groupBy(new String[] {"salername", "invoicetype", "invoicestatus", "salertaxno", "orgid"});
		// count gives the number of invoices per group. Below it is renamed to orgid, so in report
		// rows the orgid column holds an invoice count rather than an org id.
		GroupbyDataSet sumSet = gSet.sum("totaltax").sum("invoiceamount").sum("totalamount").count();
		DataSet finish = sumSet.finish();
		JoinDataSet on = finish.join(orgSet.select("id,name"), JoinType.LEFT).on("orgid", "id");
		// Tagging every row with totallize '0' lets query later group all subtotals into one
		// total.
		DataSet oneNameDetailSet = on.select(new String[] { "invoicetype", "invoicestatus", "salername", "salertaxno",
				"totaltax", "invoiceamount", "totalamount", "count as orgid", "'0' as totallize" }).finish();
		// This builds the subtotal per name. For example, groups with totaltax 100 and 50 and
		// counts 3 and 2 give one 小计 row with totaltax 150 and orgid 5.
		DataSet totalGroupSet = oneNameDetailSet.copy().groupBy(new String[] { "salername", "totallize" })
				.sum("totaltax").sum("invoiceamount").sum("totalamount").sum("orgid").finish();
		DataSet oneCountLineSet = totalGroupSet.select(new String[] { "'小计' as invoicetype", "'' as invoicestatus",
				"salername", "'' as salertaxno", "totaltax", "invoiceamount", "totalamount", "orgid", "totallize" });

		if (null == totallize) {
			// Copies are stored so that totallize does not share a set with the union returned
			// below.
			totallize = oneCountLineSet.copy();
		} else {
			totallize = totallize.union(oneCountLineSet.copy());
		}
		return oneNameDetailSet.union(oneCountLineSet);
	}

	/**
	 * Starts from the time-period filter and ANDs each optional filter only when its initializer
	 * returns non-null. The issued-status condition is always added last.
	 */
	private QFilter initFilters(ReportQueryParam param) {
		FilterInfo info = param.getFilter();
		QFilter resultFilter = initTimePeriodFilter(info);
		// 当前用户所属组织
		QFilter orgFilter = initOrgFilter(info);
		if (null != orgFilter) {
			resultFilter = resultFilter.and(orgFilter);
		}
		// 发票种类
		QFilter invoiceKindFilter = initInvoiceKindFilter(info);
		if (null != invoiceKindFilter) {
			resultFilter = resultFilter.and(invoiceKindFilter);
		}
		// 本方名称
		QFilter orgNameFilter = initOrgNameFilter(info);
		if (null != orgNameFilter) {
			resultFilter = resultFilter.and(orgNameFilter);
		}
		// 销方名称
		QFilter sellerNameFilter = initSellerNameFilter(info);
		if (null != sellerNameFilter) {
			resultFilter = resultFilter.and(sellerNameFilter);
		}
		// 销方税号
		QFilter sellerTaxNoFilter = initSellerTaxNoFilter(info);
		if (null != sellerTaxNoFilter) {
			resultFilter = resultFilter.and(sellerTaxNoFilter);
		}

		// 只统计开具成功的发票
		QFilter issuedFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode());
		resultFilter = resultFilter.and(issuedFilter);

		return resultFilter;
	}

}
