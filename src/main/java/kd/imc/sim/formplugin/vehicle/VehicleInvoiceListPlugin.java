/*
 * Drives the vehicle and used-car invoice list: rows are limited to successfully issued invoices,
 * and the print, void, red-flush and download toolbar actions each check the selected rows before
 * opening a dialog or confirm box. Each dialog and confirm is opened with a callback ID. Results
 * come back through closedCallBack and confirmCallBack, which run follow-up work and refresh the
 * list. Clicking an invoice number checks the invoice type and layout-file status before handing
 * the click to InvoiceQueryControl. Downloading takes two steps: downLoadCheck raises a confirm
 * tagged KEY_DOWNLOAD_OFD, and only a Yes answer in confirmCallBack starts the download.
 */
package kd.imc.sim.formplugin.vehicle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.vehicle.control.VehicleIssueControl;

import org.apache.commons.lang.StringUtils;

public class VehicleInvoiceListPlugin extends AbstractVehicleInvoiceListPlugin {
	
	private static Log logger = LogFactory.getLog(VehicleInvoiceListPlugin.class);
	
	/**
	 * These action IDs tag the batch red-flush and void dialogs, so their closing events can be
	 * told apart when they return to closedCallBack.
	 */
	public static final String CALLBACK_SIM_VEHICLE_BATCH_RED = "sim_vehicle_batch_red";
	public static final String CALLBACK_SIM_VEHICLE_BATCH_RED_ALLE = "sim_vehicle_batch_red_alle";
	public static final String CALLBACK_SIM_VEHICLE_BATCH_INVALID = "sim_vehicle_batch_invalid";
	/**
	 * 二手车
	 */
	public static final String USED_CAR_CALL_BACK_KEY = "usedCarCallBackKey";
	/**
	 * Callback ID of the download confirm box; confirmCallBack only starts a download when the
	 * closing event carries this ID.
	 */
	private static final String KEY_DOWNLOAD_OFD = "download";

	public void setFilter(SetFilterEvent e) {
		//只查询开具成功的数据
		QFilter qFilter = new QFilter("issuestatus","=",IssueStatusEnum.ok.getCode());
		// The filter is added to the custom filters, so every list query is narrowed to rows whose
		// issuestatus equals the OK code.
		e.getCustomQFilters().add(qFilter);
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Only these three keys are registered here, but itemClick also switches on download,
		// export and import keys.
		addItemClickListeners("print","invalid","red");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("invoiceno".equals(args.getFieldName())) {
			// Cancelling stops the default link handling for the invoice-number column; other
			// columns fall through to the parent handler at the end.
			args.setCancel(true);
			try {
				BillList billList = (BillList)this.getView().getControl("billlistap");
				ListSelectedRow row = billList.getCurrentSelectedRowInfo();
				Object primaryKeyValue = row.getPrimaryKeyValue();
				// The bill is reloaded by primary key, so the type and ofdstatus checks below use
				// stored values rather than the list columns.
				DynamicObject bill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_vatinvoice_vehicles");
				String invoiceType = bill.getString("invoicetype");
				if(!InvoiceUtils.isAllEVehicleOrAllEUsedCar(invoiceType)){
					getView().showTipNotification(ResManager.loadKDString("仅“数电电票”支持查看发票版式文件。","VehicleInvoiceListPlugin_21","imc-sim-formplugin"));
					return;
				}
				// Objects.equals treats a missing ofdstatus the same as any value other than "1",
				// so such invoices are stopped here.
				if (!Objects.equals(bill.get("ofdstatus"),"1")) {
					getView().showTipNotification(String.format(ResManager.loadKDString("发票号码%s未获取到版式文件。","InvoiceShowPlugin_3", "imc-sim-formplugin"), bill.getString("invoiceno")));
					return;
				}
			} catch (Exception e) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("发票查看失败：%s","VehicleInvoiceListPlugin_22","imc-sim-formplugin"), e.getMessage()));
				logger.error("发票查看失败：" + e.getMessage(), e);
				return;
			}
			InvoiceQueryControl.handleHyperLinkClick(this);
			return;
		}
		super.billListHyperLinkClick(args);
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		//从商品报表进入时，清空常用过滤的默认值
		Object isFromGoodsReport = this.getView().getFormShowParameter().getCustomParam("isFromGoodsReport");
		// The custom parameter must hold the exact string "isFromGoodsReport"; any other value
		// keeps the default filter values.
		if("isFromGoodsReport".equals(isFromGoodsReport)){
			List<FilterColumn> listCommonFilterColumns = args.getCommonFilterColumns();
			if(!CollectionUtils.isEmpty(listCommonFilterColumns)){
				for (FilterColumn filterColumn : listCommonFilterColumns) {
					CommonFilterColumn commonFilterColumn = ((CommonFilterColumn) filterColumn);
					commonFilterColumn.setDefaultValue(null);
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			// Refresh and delete skip the selection check and the row loading entirely.
			case "refresh":
			case "delete":
				break;
			default:
				BillList billList = (BillList)(this.getView().getControl("billlistap"));
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				ArrayList<String> noSelectList = new ArrayList<>();
				Collections.addAll(noSelectList, "btn_export", "btn_import");
				// Export and import may run with nothing selected; every other key needs at least
				// one row.
				if (selectedRows.isEmpty() && !noSelectList.contains(itemKey)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "VehicleInvoiceListPlugin_0", "imc-sim-formplugin"));
					return;
				}
				// Full records are loaded once here and shared by whichever action runs, while
				// "keys" passes the same primary keys on to the opened dialog.
				DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
				Map<String, Object> customParams = new HashMap<>(8);
				customParams.put("keys", selectedRows.getPrimaryKeyValues());
				switch (itemKey) {
					case "print":
						// The permission check for each action runs before its own validation and
						// dialog.
						VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.INVOICE_PRINT);
						print(this, objects, customParams);
						break;
					case "invalid":
						VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE);
						invalid(this, objects, customParams);
						break;
					case "red":
						VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.SIM_RED);
						red(this, objects, customParams);
						break;
					case "download":
						VehicleIssueControl.checkSelectedRowsPermission(this,ImcPermItemEnum.ITEM_DOWNLOAD);
						downLoadCheck(selectedRows);
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * 机动车、二手车发票红冲前置条件 1.正数发票；2.发票状态为正常、部分冲红；3.所选发票类型必须一致；
	 */
	private void red(VehicleInvoiceListPlugin plugin, DynamicObject[] objs, Map<String, Object> customParams) {
		// More than 10 rows are rejected before any per-row check; the tip stays for 3000 ms.
		if (objs.length > 10) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("一次最多只能批量“红冲”10张。", "VehicleInvoiceListPlugin_1",
									"imc-sim-formplugin"),
							3000);
			return;
		}
		// 获取登录组织信息
		TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(objs[0].get("orgid")));
		// The first row's invoice type is the reference that every other row must match.
		String invoiceType = objs[0].getString("invoicetype");
		// Rows are checked in order and the first failure ends the action: the invoice must be a
		// blue (positive) issue, its status must be normal or partly red-flushed, and its type
		// must equal the reference type.
		for (DynamicObject obj : objs) {
			if (!IssueType.BLUE_INVOICE.getTypeCode().equals(obj.get("issuetype"))) {
				getView().showTipNotification(
						ResManager.loadKDString("只能红冲正数发票！", "VehicleInvoiceListPlugin_2", "imc-sim-formplugin"));
				return;
			} else if (!InvoiceStatus.isNormalInvIncludePartRed(obj.getString("invoicestatus"))) {
				getView().showTipNotification(ResManager.loadKDString("只能红冲已开具的发票！", "VehicleInvoiceListPlugin_3",
						"imc-sim-formplugin"));
				return;
			} else if (!obj.getString("invoicetype").equals(invoiceType)) {
				getView().showTipNotification(
						ResManager.loadKDString("不支持同时勾选“机动车发票”、“机动车发票（数电纸票）”进行红冲。", "VehicleInvoiceListPlugin_4",
								"imc-sim-formplugin"));
				return;
			}
		}
		// A batch of all-electronic vehicle invoices must hold exactly one invoice, because each
		// one needs its own red confirmation form.
		if (InvoiceUtils.isAllEVehicleInv(invoiceType) && objs.length > 1){
			getView().showTipNotification(
					ResManager.loadKDString("只能选择一张发票录入红字确认单。", "RedInvoiceTreeListPlugin_35",
							"imc-sim-formplugin"));
			return;
		}
		customParams.put("invoiceType", invoiceType);
		// All branches open the same red-flush form, and only the callback ID differs:
		// all-electronic or paper vehicle invoices use the ALLE ID, used-car invoices use
		// USED_CAR_CALL_BACK_KEY, and anything else uses the plain batch ID.
		if(InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)){
			ViewUtil.openDialog(plugin, customParams,"sim_vehicle_batch_red", CALLBACK_SIM_VEHICLE_BATCH_RED_ALLE);
		} else if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			ViewUtil.openDialog(plugin, customParams,"sim_vehicle_batch_red",USED_CAR_CALL_BACK_KEY);
		} else {
			ViewUtil.openDialog(plugin, customParams,"sim_vehicle_batch_red",CALLBACK_SIM_VEHICLE_BATCH_RED);
		}
	}

	/**
	 * 只允许发票状态为正常的发票才能作废
	 */
	private void invalid(VehicleInvoiceListPlugin plugin, DynamicObject[] objects,
			Map<String, Object> customParams) {
		for (DynamicObject vehicleInvoice : objects) {
			// Status "0" counts as normal; the first row with any other status stops the action
			// and shows its bill number.
			if (!"0".equals(vehicleInvoice.getString("invoicestatus"))) {
				plugin.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("单据编号 %1$s%2$s", "VehicleInvoiceListPlugin_14", "imc-sim-formplugin"),
								vehicleInvoice.getString("billno"),
								ResManager.loadKDString("发票状态为“正常”才能进行作废。", "VehicleInvoiceListPlugin_6",
										"imc-sim-formplugin")));
				return;
			}
		}
		// The print-type code is passed with the keys so the void preview form knows it is
		// handling vehicle invoices.
		customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());
		ViewUtil.openDialog(plugin, customParams,"sim_inv_prev_abolish", CALLBACK_SIM_VEHICLE_BATCH_INVALID);
	}

	/**
	 * 打印前检查：发票号码存在、已开票、非导入或进项下载、发票类型一致且号码连续
	 */
	public void print(AbstractListPlugin plugin, DynamicObject[] objects, Map<String, Object> customParams) {
		List<BigDecimal> invoiceNoList = new ArrayList<>(objects.length);
		Set<String> invoiceTypeSet = new HashSet<>(objects.length);
		for (DynamicObject vehicleInvoice : objects) {
			if (StringUtils.isEmpty(vehicleInvoice.getString("invoiceno"))) {
				plugin.getView().showTipNotification(
						ResManager.loadKDString("“发票号码”不存在，无法进行打印。", "VehicleInvoiceListPlugin_7", "imc-sim-formplugin"));
				return;
			} else if (!IssueStatusEnum.ok.getCode().equals(vehicleInvoice.getString("issuestatus"))) {
				plugin.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("单据编号 %1$s%2$s", "VehicleInvoiceListPlugin_14", "imc-sim-formplugin"),
								vehicleInvoice.getString("billno"),
								ResManager.loadKDString("还未开票，不能进行打印。", "VehicleInvoiceListPlugin_8",
										"imc-sim-formplugin")));
				return;
			} else {
				// Invoice numbers are kept as BigDecimal so the gap check below can do arithmetic
				// on them; a number that is not numeric would throw NumberFormatException here.
				invoiceNoList.add(new BigDecimal(vehicleInvoice.getString("invoiceno")));
			}
			// Rows whose billsource is "3" (Excel import) or "1" (input download) are rejected
			// even after their number was collected, because the method returns at once.
			if ("3".equals(vehicleInvoice.getString("billsource"))) {
				plugin.getView().showTipNotification(ResManager.loadKDString("“Excel导入”的“机动车发票”不能进行发票打印操作。",
						"VehicleInvoiceListPlugin_9", "imc-sim-formplugin"));
				return;
			} else if ("1".equals(vehicleInvoice.getString("billsource"))) {
				plugin.getView().showTipNotification(ResManager.loadKDString("进项下载的“机动车发票”不支持发票打印操作。",
						"VehicleInvoiceListPlugin_10", "imc-sim-formplugin"));
				return;
			}
			invoiceTypeSet.add(vehicleInvoice.getString("invoicetype"));
		}

		// More than one distinct invoicetype means the selection mixes types, and printing is
		// refused.
		if (invoiceTypeSet.size() > 1) {
			plugin.getView().showTipNotification(ResManager.loadKDString("不支持“数电发票”与“非数电发票”同时打印。",
					"VehicleInvoiceListPlugin_16", "imc-sim-formplugin"));
			return;
		}

		// 对发票号码进行排序，判断最后一张发票号码是否等于首张号码加张数减一，从而判断是否是连号的
		Collections.sort(invoiceNoList);
		// After sorting, the numbers are consecutive only when first + (count − 1) equals the
		// last. For example, 100, 101, 102 gives 100 + 2 = 102 and passes, while 100, 101, 103
		// fails. Duplicates such as 100, 100, 101 also fail, since 100 + 2 ≠ 101.
		if (invoiceNoList.get(0).add(new BigDecimal(objects.length - 1)).compareTo(invoiceNoList.get(objects.length - 1)) != 0) {
			plugin.getView().showTipNotification(ResManager.loadKDString("所选择的“发票号码”不是连续的，请重新选择。",
					"VehicleInvoiceListPlugin_11", "imc-sim-formplugin"));
			return;
		}
		customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());
		// The type set holds exactly one entry at this point, and that single type is sent to the
		// print form.
		customParams.put("invoicetype", invoiceTypeSet.toArray()[0]);
		ViewUtil.openDialog(this, ResManager.loadKDString("机动车/二手车发票打印", "VehicleInvoiceListPlugin_12", "imc-sim-formplugin"), customParams,"sim_labelape_print", "sim_labelape_print");
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Every closed dialog is first passed to SimCallBackHelper, whatever its action ID, before
		// the checks below.
		SimCallBackHelper.callBack(this, event);
		Object returnData = event.getReturnData();
		// The invoice-type chooser returns a file-type string, which is handed to the bulk
		// download; an empty return skips the download.
		if ("sim_choose_invoice_type".equals(event.getActionId()) && kd.bos.dataentity.utils.StringUtils.isNotBlank(returnData)) {
			String fileTypeStr = (String) returnData;
			InvoiceQueryControl.downloadAllEleFile(this, fileTypeStr);
		}
		// The list is refreshed after every dialog closes, including cancelled ones.
		getView().invokeOperation("refresh");

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Any answer other than Yes ends here, after the parent class has handled the event.
		if (MessageBoxResult.Yes != messageBoxClosedEvent.getResult()){
			return;
		}
		boolean isRefresh = false;
		if (KEY_DOWNLOAD_OFD.equals(messageBoxClosedEvent.getCallBackId())){
			// The download call reports whether anything changed; only then is the selection
			// cleared and the list re-sorted newest first before refreshing.
			isRefresh = InvoiceQueryControl.download(this);
			if (isRefresh) {
				BillList billList = (BillList)(this.getView().getControl("billlistap"));
				billList.clearSelection();
				billList.getFilterParameter().setOrderBy("createtime desc");
				getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * 下载前检查
	 *
	 * @param selectedRows 所选数据行
	 */
	private void downLoadCheck(ListSelectedRowCollection selectedRows) {
		// The rows are reloaded with the vehicle invoice entity type, whatever entity type the
		// list uses.
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));

		CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_DOWNLOAD, objects);
		Set<String> typeSet;
		try {
			// Validation problems arrive as KDBizException and are shown as a tip rather than
			// raised. On success, the call returns the set of type codes used below.
			typeSet = InvoiceQueryControl.checkDownLoadData(objects, "下载", true);
		} catch (KDBizException e) {
			this.getView().showTipNotification(e.getMessage());
			return;
		}

		// 下载数量上限的判断
		DownLoadCenterHelper.checkLimitDownload(selectedRows.size(), "zip");
		// 下载文件大小的判断
		DownLoadCenterHelper.checkDownloadSize(objects);

		// 存在没版式文件的电票就提示，只提示不卡控
		String noPdfNo = Stream.of(objects).filter(dObject -> {
			return "0".equals(dObject.getString("ofdstatus"));
		}).filter(dObject -> {
			return !(InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype"))
					|| InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype")));
		}).map(dObject -> {
			return dObject.getString("invoiceno");
		}).collect(Collectors.joining("、"));

		if (StringUtils.isNotBlank(noPdfNo)) {
			// The confirm box only offers OK and has no callback ID, so when any listed invoice
			// lacks a layout file the download does not start.
			this.getView().showConfirm(ResManager.loadKDString("以下发票没有生成“版式文件”，点击“发票号码”可以生成。", "InvoiceQueryListPlugin_7", "imc-sim-formplugin"), noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, null);
			return;
		}

		// Only when the first entry of the returned type set is "0" is the download confirm shown;
		// any other value ends the method with no action.
		if ("0".equals(typeSet.iterator().next())) {
			ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否确定下载机动车/二手车发票版式文件？", "VehicleInvoiceListPlugin_19", "imc-sim-formplugin"),KEY_DOWNLOAD_OFD);
		}
	}

}
