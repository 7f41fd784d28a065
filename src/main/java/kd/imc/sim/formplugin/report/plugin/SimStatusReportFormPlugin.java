/*
 * Report form plugin that drills down from a clicked report row to the matching invoices.
 * registerListener connects the report list to hyperLinkClick. The click reads the row's name, tax
 * number, type, status and org name, together with the form's dates and org filter. showInvoice
 * turns these into filters, loads the matching sim_vatinvoice ids and opens the invoice list
 * limited to those ids. Subtotal and total rows, whose type column holds 小计 or 总计, are widened to
 * the types in invoiceTypeArray and to all enterprise names.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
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
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

/**
 * 发票数据报表
 *
 */
public class SimStatusReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return timeVerify(queryParam);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		HiddenButtonHelper.hideClose(this, new String[]{"close"});
		// 默认带出来登录用户所在组织
		initBaseOrgParamFilter();
		initStartDayFilter();
		initEndDayFilter();
	}

	@Override
	public void registerListener(EventObject e) {
		// Clicks on the reportlistap grid are routed to hyperLinkClick.
		ReportList entryGrid = getView().getControl("reportlistap");
		entryGrid.addHyperClickListener(this);
	}

	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		DynamicObject rowData = hyperLinkClickEvent.getRowData();
		IDataModel model = this.getModel();
		Date startDate = (Date) model.getValue("startdate");
		Date enddate = (Date) model.getValue("enddate");
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("org");
		String salername = rowData.getString("salername");

		String taxno = rowData.getString("salertaxno");
		String invoiceType = rowData.getString("invoicetype");
		String org_Name = rowData.getString("org_name");
		String invoiceStatus = rowData.getString("invoicestatus");
		this.showInvoice(startDate, enddate, filterInfo, orgList, salername, taxno, invoiceType, org_Name, invoiceStatus);
	}

	public void showInvoice(Date startDate, Date enddate, FilterInfo filterInfo, DynamicObjectCollection orgList, String salername, String taxno, String invoiceType, String org_Name, String invoiceStatus) {
		QFilter orgFilter = this.getOrgFilter(orgList, org_Name);
		QFilter dateFilter = this.getDateFilter(startDate, enddate);
		QFilter issuedFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode());
		// The tax number is matched on either side because the data plugin reports purchase
		// invoices under the buyer's name and tax number.
		QFilter sellerTaxNoFilter = new QFilter("salertaxno", "=", taxno)
				.or(new QFilter("buyertaxno", "=", taxno));
		QFilter sellerNameFilter = new QFilter("salername", "=", salername)
				.or(new QFilter("buyername", "=", salername));
		QFilter invoiceTypeFilter = new QFilter("invoicetype", "=", invoiceType);
		QFilter invoiceStatusFilter = new QFilter("invoicestatus", "=", invoiceStatus);
		SimStatusReportDataPlugin data = new SimStatusReportDataPlugin();
		// Enterprise names come from a new data plugin instance and are used only for subtotal and
		// total rows.
		HashSet<String> enterpriseName = data.queryEnterpriseName(filterInfo);
		ArrayList<QFilter> qFilters = new ArrayList<>();
		Collections.addAll(qFilters, new QFilter[]{orgFilter, dateFilter, sellerTaxNoFilter, issuedFilter, sellerNameFilter, invoiceTypeFilter, invoiceStatusFilter});
		// Summary rows carry a blank status and tax number, so those filters and the single-type
		// filter are dropped. A 总计 row also has a blank name, so its name filter is removed too.
		// For example, a 小计 row for seller A keeps name A, while 总计 keeps only the all-names
		// filter.
		if ("小计".equals(invoiceType) || "总计".equals(invoiceType)) {
			qFilters.remove(invoiceStatusFilter);
			qFilters.remove(sellerTaxNoFilter);
			QFilter invoiceTypeFilterAll = new QFilter("invoicetype", "in", invoiceTypeArray);
			qFilters.remove(invoiceTypeFilter);
			qFilters.add(invoiceTypeFilterAll);
			if (StringUtils.isBlank(salername)) {
				qFilters.remove(sellerNameFilter);
			}

			QFilter allNameFilter = (new QFilter("salername", "in", enterpriseName.toArray(new String[0]))).or(new QFilter("buyername", "in", enterpriseName.toArray(new String[0])));
			qFilters.add(allNameFilter);
		}

		DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice", "id", qFilters.toArray(new QFilter[0]));
		// When no invoice matches, no list page opens.
		if (invoiceArray.length > 0) {
			ArrayList<Object> pks = new ArrayList<>();
			for (DynamicObject invoice : invoiceArray) {
				pks.add(invoice.getPkValue());
			}

			// The list is opened by primary key so it shows exactly the loaded invoices.
			QFilter idFilter = new QFilter("id", "in", pks.toArray());
			HashMap<String, Object> parameter = new HashMap<>();
			parameter.put("isFromGoodsReport", "isFromGoodsReport");
			ViewUtil.openListPageByMainPage(this, idFilter, parameter, "sim_vatinvoice", null, null);
		}
	}

	/**
	 * Builds an orgid filter for sim_vatinvoice from the selected orgs and falls back to the
	 * current request's org when none are selected.
	 */
	public QFilter getOrgFilter(DynamicObjectCollection collection, String orgName) {
		int size = collection.size();
		Object[] ids = new Object[size];

		QFilter filter;
		for(int i = 0; i < collection.size(); ++i) {
			Object id = collection.get(i).get("id");
			ids[i] = id;
		}

		if (ids.length == 0) {
			filter = new QFilter("id", "=", RequestContext.get().getOrgId());
		} else {
			filter = new QFilter("id", "in", ids);
		}

		// A non-blank org name narrows the orgs to bdm_org records within the selected ids whose
		// name contains it. If none match, the returned in-filter gets an empty array.
		if (StringUtils.isNotBlank(orgName)) {
			QFilter nameFilter = new QFilter("name", "like", "%" + orgName + "%");
			DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "id", new QFilter[]{filter, nameFilter});
			ArrayList<Object> list = new ArrayList<>();
			for (DynamicObject org : array) {
				list.add(org.getPkValue());
			}

			return new QFilter("orgid", "in", list.toArray(new Object[0]));
		} else {
			// Without a name, the same ids are applied directly to orgid and the bdm_org lookup is
			// skipped.
			return ids.length == 0 ? new QFilter("orgid", "=", RequestContext.get().getOrgId()) : new QFilter("orgid", "in", ids);
		}
	}
}
