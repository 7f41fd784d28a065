/*
 * Drives a list of sim_vatinvoice records restricted to invoicestatus 6, and their reissue.
 * reIssue validates the selection and opens the sim_invalid_preview_list dialog. It takes the
 * calling list plugin as a parameter, so the void list can run it against its own view. Hyperlinks
 * on the reissue order number and on the invoice number go through invalidHyperLinkClick, which
 * resolves the related record and a display form id into a parameter map. closedCallBack reports
 * reissue results and reloads the list after every dialog closes.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

import org.apache.commons.lang.StringUtils;

/**
 * @category 作废重开发票list页面插件
 */
public class InvoiceInvalidReopenListPlugin extends AbstractVatInvoiceListPlugin {
	private static final String SIM_INVALID_PREVIEW_LIST = "sim_invalid_preview_list";
	private static final String BTN_REISSUE = "reissue";

	@Override
	public void registerListener(EventObject e) {
		super.addClickListeners(new String[]{"reissue"});
	}

	public void setFilter(SetFilterEvent e) {
		// The status filter is appended to the custom filters, so it narrows whatever other
		// filters the list already applies.
		QFilter qFilter = new QFilter("invoicestatus", "=", "6");
		e.getCustomQFilters().add(qFilter);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//去除关闭按钮
		HiddenButtonHelper.hideClose(this, "exit");

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The key comparison ignores case, unlike the exact case labels in the void list's switch.
		if ("reissue".equalsIgnoreCase(evt.getItemKey())) {
			reIssue(this);
		}
	}

	/**
	 * Every view call goes through that rather than this, so the tips and the dialog appear on
	 * whichever list page passed itself in.
	 */
	void reIssue(AbstractListPlugin that) {
		BillList list = (BillList) that.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// An empty selection stops here with a tip, before any record is loaded.
		if (selectedRows.isEmpty()) {
			that.getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据!", "InvoiceInvalidReopenListPlugin_0", "imc-sim-formplugin", new Object[0]));
			return;
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
		// The checks run in a fixed order: permission and same-org, then sale info for the first
		// record's org only, then BatchInvoiceControl, whose returned invoice type is passed on to
		// the dialog. All of these run before the blank-void check below.
		CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(that, ImcPermItemEnum.IMC_RE_ISSUE, load);
		TaxUtils.getSaleInfoByOrg(Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(load[0].get("orgid"))));
		String invoiceType = BatchInvoiceControl.checkSelectData(load, false);
		for (DynamicObject object : load) {
			// Records with abolishtype "1" are blank voids, and a single such row blocks the
			// reissue of the whole selection.
			if ("1".equals(object.getString("abolishtype"))) {
				that.getView().showTipNotification(ResManager.loadKDString("空白作废的发票不能重开。", "InvoiceInvalidReopenListPlugin_1", "imc-sim-formplugin", new Object[0]));
				return;
			}
		}
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		Map<String, Object> customParams = new HashMap<>(1);
		customParams.put("ids", primaryKeyValues);
		customParams.put("invoiceType", invoiceType);
		// The action id equals the form id, so closedCallBack can recognise this dialog's result.
		ViewUtil.openDialog(that, customParams, SIM_INVALID_PREVIEW_LIST, SIM_INVALID_PREVIEW_LIST);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// "success" counts only from the preview dialog or the create-invoice page;
		// "singleReIssueSuccess" gets its own message.
		if ("success".equals(returnData) && (SIM_INVALID_PREVIEW_LIST.equals(actionId) || "sim_create_invoice".equals(actionId))) {
			this.getView().showSuccessNotification(ResManager.loadKDString("提交重开成功，请刷新查看重开状态。", "InvoiceInvalidReopenListPlugin_2", "imc-sim-formplugin", new Object[0]));
		} else if ("singleReIssueSuccess".equals(returnData)) {
			this.getView().showSuccessNotification(ResManager.loadKDString("重发票开成功。", "InvoiceInvalidReopenListPlugin_3", "imc-sim-formplugin", new Object[0]));
		}
		// The list is reloaded after every close, including those with null return data.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.refreshData();
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		if ("reorderno".equals(fieldName)) {
			HashMap<String, Object> params = invalidHyperLinkClick(args, fieldName);
			// The dialog form comes from the formId that invalidHyperLinkClick derived from the
			// clicked record's invoice type, and it opens the reissued invoice by id.
			ViewUtil.openDialog(this, ResManager.loadKDString("重开发票", "InvoiceInvalidReopenListPlugin_4", "imc-sim-formplugin", new Object[0]), params, params.get("formId").toString(), null);
		} else if ("invoiceno".equals(fieldName)) {
			HashMap<String, Object> params = invalidHyperLinkClick(args, fieldName);
			// When a reissue invoice exists, the page id joins the current page id with that
			// invoice's key, so each such invoice gets its own page id.
			if (params.get("invoiceBatchShowFid") != null) {
				ViewUtil.openMainNewTabPage(this, this.getView().getPageId() + params.get("invoiceBatchShowFid"), params, "sim_create_invoice_inh", null, ResManager.loadKDString("待开作废重开", "InvoiceInvalidReopenListPlugin_5", "imc-sim-formplugin", new Object[0]));
			} else {
				// Otherwise the voided invoice itself is shown, and the callback id
				// sim_create_invoice lets closedCallBack treat its "success" as a reissue.
				ViewUtil.openMainNewTabPage(this, null, params, "sim_create_invoice_valid", "sim_create_invoice", ResManager.loadKDString("作废发票详情", "InvoiceInvalidReopenListPlugin_6", "imc-sim-formplugin", new Object[0]));
			}
		}
	}

	private HashMap<String, Object> invalidHyperLinkClick(HyperLinkClickArgs args, String fieldName) {
		// The default hyperlink action is cancelled, and the clicked record is taken from
		// getCurrentSelectedRowInfo and reloaded in full.
		args.setCancel(true);
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRow row = billList.getCurrentSelectedRowInfo();
		Object primaryKeyValue = row.getPrimaryKeyValue();
		DynamicObject clickDynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sim_vatinvoice");
		HashMap<String, Object> params = new HashMap<>();
		if ("reorderno".equals(fieldName)) {
			// The lookup needs orderno equal to the voided invoice's reorderno and issuestatus
			// "0"; with no match a KDBizException aborts the click, so no dialog opens.
			QFilter qFilter = new QFilter("orderno", "=", clickDynamicObject.getString("reorderno"));
			qFilter.and("issuestatus", "=", "0");
			DynamicObject reIssueInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,issuestatus", qFilter.toArray());
			if (reIssueInvoiceDynamicObject == null) {
				throw new KDBizException(ResManager.loadKDString("该作废发票还未重开成功。", "InvoiceInvalidReopenListPlugin_7", "imc-sim-formplugin", new Object[0]));
			}
			params.put("id", reIssueInvoiceDynamicObject.getPkValue());
		} else if ("invoiceno".equals(fieldName)) {
			InvalidInvoiceControl.checkInvalidData(clickDynamicObject);
			DynamicObject waitInvoiceDynamicObject = null;
			// A null or empty reorderno skips the lookup, and unlike the branch above it ignores
			// issuestatus. Any match is reloaded and becomes invoiceBatchShowFid; otherwise
			// invalidPrimaryKey carries the clicked record's key.
			if (StringUtils.isNotEmpty(clickDynamicObject.getString("reorderno"))) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", new QFilter("orderno", "=", clickDynamicObject.getString("reorderno")).toArray());
				if (dynamicObject != null) {
					waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "sim_vatinvoice");
				}
			}
			if (waitInvoiceDynamicObject == null) {
				params.put("invalidPrimaryKey", primaryKeyValue);
			} else {
				params.put("invoiceBatchShowFid", waitInvoiceDynamicObject.getPkValue());
			}
		}
		String invoiceType = clickDynamicObject.getString("invoicetype");
		// The paper-volume code gives sim_vatinvoice_show_roll, other types give
		// sim_vatinvoice_show, and the all-electronic check runs last and overrides both. A type
		// matching the paper-volume code therefore ends as roll only if isAllEInvoice is false for
		// it.
		String formId = InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType) ? "sim_vatinvoice_show_roll" : "sim_vatinvoice_show";
		formId = InvoiceUtils.isAllEInvoice(invoiceType) ? "sim_vatinvoice_show_all" : formId;
		params.put("formId", formId);
		return params;
	}


}
