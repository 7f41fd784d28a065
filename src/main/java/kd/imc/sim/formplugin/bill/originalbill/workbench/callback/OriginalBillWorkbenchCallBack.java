/*
 * Handles the results of dialogs and confirm boxes opened by the original-bill workbench. Each
 * annotated method is bound by CallBackAnnotation to a dialog or confirm key and receives the
 * hosting form plugin plus the close event. Most handlers read the dialog's return data or the
 * plugin's page cache, reshape it, and send it back to the workbench custom control through
 * updateCustomControl, or through updateCustomControlError when the user backs out. Page-cache
 * entries such as saveDataJsonArs, currentOrg, mergeRelations and being_save_bill are shared state
 * that these handlers read or clear. The save path takes a bill lock, writes inside its own
 * transaction, and then releases the lock and the being_save_bill flag.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * @description: OriginalBillWorkbench回调方法
 */
public class OriginalBillWorkbenchCallBack {
	private static final Log LOGGER = LogFactory.getLog(OriginalBillWorkbenchCallBack.class);


	/**
	 * Runs when the blue-invoice-code dialog closes; all handling, including a null return, is
	 * left to BillProcessTabUtil.
	 */
	@CallBackAnnotation(value = "blueinvoicecode", callback = CallBackEnum.CLOSED)
	public void blueInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		BillProcessTabUtil.handleCustomEventBlueCode(that, event);
	}

	@CallBackAnnotation(value = "preview/change_saler_address", callback = CallBackEnum.CLOSED)
	public void selectSalerAddrCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		BillProcessTabUtil.handleCustomEventSelectSalerAddr(that, event);
	}

	@CallBackAnnotation(value = "sim_red_info", callback = CallBackEnum.CLOSED)
	public void redInfoCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		BillProcessTabUtil.handleRedInfoCallBack(that, event);
	}

	@CallBackAnnotation(value = "sim_data_save_tip", callback = CallBackEnum.CLOSED)
	public void saveDataCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		BillProcessTabUtil.handleCustomEventSaveData(that, event);
	}

	@CallBackAnnotation(value = "sim_process_custom_split_amount", callback = CallBackEnum.CLOSED)
	public void customSplitAmountCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// A null return means the dialog closed without a choice; nothing is sent, so the control
		// keeps its current split rule.
		if (event.getReturnData() != null) {
			Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
			that.getView().showSuccessNotification(ResManager.loadKDString("本单据已切换成“自定义金额拆分”，请在右侧查看单据对应“发票”。", "OriginalBillWorkbenchCallBack_0", "imc-sim-formplugin", new Object[0]));
			AbstractBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/changeSplitRule");
		}
	}

	@CallBackAnnotation(value = "sim_inv_print_tipCALLBACK", callback = CallBackEnum.CLOSED)
	public void printCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// Either the cancel marker or a null return reports an error under issue/showDetail. Any
		// other return data is cast to a Map and reopens the same print tip dialog with the same
		// callback key, so this handler runs again each time until the user cancels or closes
		// without data.
		if ("InvPrintTipCancel".equals(event.getReturnData()) || null == event.getReturnData()) {
			Map<String, Object> returnData = null;
			AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, returnData, "issue/showDetail");
		} else if (event.getReturnData() != null) {
			Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
			ViewUtil.openDialog(that, returnData, "sim_inv_print_tip", "sim_inv_print_tipCALLBACK");
		}
	}

	@CallBackAnnotation(value = "bill/mergebill", callback = CallBackEnum.CONFIRM)
	public void mergeConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
		// Only Yes closes the workbench view; No or Cancel leaves it open.
		if (event.getResult() == MessageBoxResult.Yes) {
			that.getView().close();
		}
	}


	@CallBackAnnotation(value = "common/show_confirm", callback = CallBackEnum.CONFIRM)
	public void showConfirmConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
		BillProcessTabUtil.handleCustomEventShowConfirm(that, event);
	}

	/**
	 * Has no annotation and an empty body, so calling it does nothing.
	 */
	@Deprecated
	public void billProcessNextCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
	}

	@CallBackAnnotation(value = "workbrach_checkout", callback = CallBackEnum.CONFIRM)
	public void workOutConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
		// Only Yes closes the view; any other button keeps the workbench open.
		if (event.getResult() == MessageBoxResult.Yes) {
			that.getView().close();
		}
	}

	@CallBackAnnotation(value = "data_save", callback = CallBackEnum.CONFIRM)
	public void saveDataConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
		// Any result other than Yes reports an error under preview/save_data and clears the
		// being_save_bill flag. The save path below clears the same flag in its finally block.
		if (event.getResult() != MessageBoxResult.Yes) {
			Map<String, Object> customMap = null;
			AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, customMap, "preview/save_data");
			that.getPageCache().remove("being_save_bill");
			return;
		}
		// The cached JSON holds the submitted preview data; the bill numbers taken from it form
		// the set that gets locked.
		String saveDataJsonArs = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "saveDataJsonArs");
		JSONObject jsonArs = JSONObject.parseObject(saveDataJsonArs);
		List<String> billNos = BillPreviewTabCustomEvent.getBillNoList(jsonArs);
		String orgId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg");
		// The same token is passed to both the lock call and the unlock call below, tying them to
		// this save.
		String lockCacheVal = UUID.getBatchNumber() + orgId;
		// The outer finally runs even when getBillsLock itself throws, so the flag removal and
		// unlock are attempted in every case.
		try {
			// 设置缓存，开始操作
			BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"), Long.parseLong(orgId), lockCacheVal);

			// A new transaction is opened so the invoice save commits or rolls back on its own;
			// close in the inner finally ends it on both paths.
			TXHandle tx = TX.requiresNew();
			long dataSaveStartTime = System.currentTimeMillis();
			try {
				// 待提交开票数据转换为单据入库
				LOGGER.info(String.format("workbench开始保存数据，开始时间:%s", dataSaveStartTime + ""));
				// The returned map must hold both invoiceList and redInfoList. A missing key
				// throws inside this try, which sends control to the rollback branch.
				Map<String, List<DynamicObject>> jsonList = BillProcessTabUtil.json2Array(that, jsonArs);
				BillProcessTabUtil.saveInvoiceData(jsonList);
				// 有发票时处理发票，否则处理红字信息表
				DynamicObject[] dealArray = jsonList.get("redInfoList").toArray(new DynamicObject[] {});
				boolean isInvoice = jsonList.get("invoiceList").size() > 0;
				if (isInvoice) {
					dealArray = jsonList.get("invoiceList").toArray(new DynamicObject[] {});
				}
				ItemMerge2OneHelper.dealOriginalBillNumDifference(dealArray);
				// 成功，提示即将入业务链路
				long dataSaveEndTime = System.currentTimeMillis();
				long dataSaveUseTime = dataSaveEndTime - dataSaveStartTime;
				LOGGER.info(String.format("workbench结束保存数据，结束时间:%s 耗时(单位：ms)：%s", dataSaveEndTime + "", dataSaveUseTime + ""));
				// The success dialog gets the bills to show, the split rule and the org. Its key
				// sim_data_save_tip matches saveDataCallBack, so closing it returns to
				// BillProcessTabUtil.handleCustomEventSaveData.
				Map<String, Object> customMap = Maps.newHashMap();
				customMap.put("data", jsonArs.getJSONArray("treatmentShowBillList"));
				customMap.put("splitrule", jsonArs.getJSONArray("splitrule"));
				customMap.put("orgId", orgId);
				ViewUtil.openDialog(that, customMap, "sim_data_save_tip", "sim_data_save_tip");
			} catch (Throwable e) {
				LOGGER.error("提交开票异常", e);
				that.getView().showErrorNotification(
						String.format(ResManager.loadKDString("保存失败：%s。", "OriginalBillWorkbenchCallBack_5", "imc-sim-formplugin", new Object[0]), e.getMessage()));
				Map<String, Object> customMap = null;
				AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, customMap, "preview/save_data");
				tx.markRollback();
			} finally {
				tx.close();
			}
		} finally {
			// 设置缓存，结束操作
			that.getPageCache().remove("being_save_bill");
			BillOperationLockUtil.unOperationLook(orgId, billNos, lockCacheVal);
		}
	}

	@CallBackAnnotation(value = "sim_bill_split_quantity", callback = CallBackEnum.CLOSED)
	public void splitByQuantityCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// A closed dialog with no data changes nothing; otherwise the re-split result replaces the
		// split rule on the control.
		if (event.getReturnData() != null) {
			Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
			Map<String, Object> splitByQuantityMap = getSplitByQuantityMap(that, returnData, false);
			AbstractBillWorkbenchCustomEvent.updateCustomControl(that, splitByQuantityMap, "process/changeSplitRule");
		}
	}

	/**
	 * Rebuilds the cached bill, stored under the returned id, as a new sim_original_bill. It
	 * applies the chosen ruleCode, wraps the bill with the cached mergeRelations and the returned
	 * billNoMap, and hands it with a SplitRequestDTO to the all-electric or the normal split
	 * helper. The flag selects the helper; only the normal helper also receives the jqbh value
	 * from the return data.
	 */
	public Map<String, Object> getSplitByQuantityMap(AbstractFormPlugin that, Map<String, Object> returnData, boolean isAllEWorkbench) {
		Map<String, Object> billMap =
			(Map<String, Object>)SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, (String)returnData.get("id")), Map.class);
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
		DynamicObjectUtil.map2DynamicObject(billMap, bill);
		bill.set("splitrule", returnData.get("ruleCode"));
		MergeResponseDTO request = new MergeResponseDTO();
		request.setBillNoMap((Map<String, String>)returnData.get("billNoMap"));
		request.setBills(Collections.singletonList(bill));
		request.setRelations(
			JSONObject.parseArray(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations"), BillRelationDTO.class));

		SplitRequestDTO splitRequest = new SplitRequestDTO();
		// num must arrive as an Integer and fixednumber as a Boolean; any other boxed type fails
		// the cast.
		splitRequest.setNum((Integer)returnData.get("num"));
		splitRequest.setFixedNumber((Boolean)returnData.get("fixednumber"));

		Map<String, Object> map;
		if (isAllEWorkbench) { // 全电工作台
			map = AbstractAllEBillWorkbenchCustomEvent.splitCacheAllEBill(that, request, splitRequest);
		} else { // 非全电工作台
			map = AbstractBillWorkbenchCustomEvent.splitCacheBill(that, request, (String)returnData.get("jqbh"), splitRequest);
		}
		// ruleCode is copied into the helper's result so the control receives the rule along with
		// the split bills.
		map.put("ruleCode", returnData.get("ruleCode"));
		that.getView().showSuccessNotification(String.format(ResManager.loadKDString("本单据已切换成%s，请在右侧查看单据对应发票。", "OriginalBillWorkbenchCallBack_6", "imc-sim-formplugin", new Object[0]),
			returnData.get("ruleName")));
		return map;
	}

	@CallBackAnnotation(value = "sim_bill_fixed_quantity", callback = CallBackEnum.CLOSED)
	public void fixedQuantityCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// Unlike most closed handlers here, a null return is reported as an error under
		// process/openFixedQuantity rather than ignored.
		if (event.getReturnData() != null) {
			Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
			AbstractBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/openFixedQuantity");
		} else {
			Map<String, Object> returnData = null;
			AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, returnData, "process/openFixedQuantity");
		}
	}

	/**
	 * 自动登录税控之后提交开票MQ
	 */
	@CallBackAnnotation(value = "bdm_tax_login", callback = CallBackEnum.CLOSED)
	public void autoAllLoginCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
		try {
			// The login dialog returns its result DTO. The customParams it carries were set when
			// the issue was started and decide which branch runs.
			AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO)event.getReturnData();
			// A null response means login produced no result, and the submission stops with the
			// generic login-failure message.
			if (null == response) {
				throw new KDBizException(ResManager.loadKDString("税局账号登录异常，提交开票失败，请到“开票过程监控”重新提交开票。",
						"OriginalBillWorkbenchCallBack_8", "imc-sim-formplugin", new Object[0]));
			}
			Map<String, Object> customParams = response.getCustomParams();
			// For a re-issue, the invoices found by reopenid go straight to the MQ submit helper.
			// Otherwise the invoice ids in customParams are loaded with all sim_vatinvoice
			// properties and batch-issued, and every custom param is echoed to the control under
			// preview/confirm_issues.
			if ("issue/reIssue".equals(customParams.get("eventkey"))) {
				String reopenid = (String)customParams.get("reopenid");
				DynamicObject[] invObjs = BillIssueResultTabCustomEvent.getInvObjsByInvId(reopenid);
				IssueInvoiceMqHelper.submitInvoice2MQ(invObjs);
				that.getView().showSuccessNotification(ResManager.loadKDString("已提交重新开票。", "OriginalBillWorkbenchCallBack_7", "imc-sim-formplugin",
					new Object[0]), 3000);
			} else {
				List<Long> ids = (List<Long>)customParams.get("invoiceIds");
				DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
					PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), new QFilter("id", "in", ids).toArray());
				BatchInvoiceControl.doBatchInvoice("", "", invoiceList);
				HashMap<String, Object> showDataMap = Maps.newHashMap();
				showDataMap.putAll(customParams);
				AbstractBillWorkbenchCustomEvent.updateCustomControl(that, showDataMap, "preview/confirm_issues");
			}
		} catch (KDBizException e) {
			LOGGER.error(e);
			throw new KDBizException(e.getMessage());
		} catch (Exception e) {
			LOGGER.error(e);
			throw new KDBizException(ResManager.loadKDString("税局账号登录异常，提交开票失败，请到“开票过程监控”重新提交开票。", "OriginalBillWorkbenchCallBack_8", "imc-sim-formplugin",
				new Object[0]));
		}
	}

	/**
	 * 选择红字确认单后回写发票及关联关系
	 */
	@CallBackAnnotation(value = "queryRedConfirmBill", callback = CallBackEnum.CLOSED)
	public void queryRedConfirmBillCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// Only the first selected row is used; no selection, an empty selection or a confirm bill
		// that cannot be loaded leaves the workbench untouched.
		if (null == event.getReturnData()) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection)event.getReturnData();
		if (list.size() == 0) {
			return;
		}
		Object confirmPk = list.get(0).getPrimaryKeyValue();
		QFilter filter = new QFilter("id", "=", confirmPk);
		DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
			PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), filter.toArray());
		if (redConfirmBill == null) {
			return;
		}
		String redConfirmNo = redConfirmBill.getString("number");
		// The confirm number is passed to checkInvoiceExistConfirmBillNo before any cached data is
		// changed.
		RedConfirmHelper.checkInvoiceExistConfirmBillNo(redConfirmNo);
		String originalInvoiceNo = redConfirmBill.getString("originalinvoiceno");
		String oriInvoiceType = redConfirmBill.getString("originalinvoicetype");
		Date oriIssueTime = redConfirmBill.getDate("originalissuetime");
		String redReason = redConfirmBill.getString("redreason");
		// The confirm bill's red reason is mapped through matchBillRedReason before it is stored
		// on the cached invoice.
		String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);
		// The page-cache JSON must contain an invoice object and an invoiceRelationMap; each is
		// changed in place and then sent back.
		String jsonStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "workbenchOpenRedConfirmBillList");
		JSONObject arsJson = JSONObject.parseObject(jsonStr);

		JSONObject invoice = arsJson.getJSONObject("invoice");

		invoice.put("infocode", redConfirmNo);
		invoice.put("originalinvoiceno", originalInvoiceNo);
		invoice.put("originalissuetime", oriIssueTime);
		invoice.put("originalinvoicetype", oriInvoiceType);
		invoice.put("redreason", billRedReason);

		// String.valueOf turns a missing billno into the text "null", which matches no real
		// tbillno below.
		String billNo = String.valueOf(invoice.get("billno"));

		JSONObject relationMap = ((JSONObject)arsJson.get("invoiceRelationMap"));

		// invoiceRelationMap maps each source bill id to an array of relations. Any relation whose
		// tbillno equals the invoice billno is retargeted to the chosen confirm bill. Example:
		// with billno A1 and relations to A1 and B2, only the A1 relation changes. Its tbillno
		// keeps the value A1.
		for (String sBillId : relationMap.keySet()) {
			JSONArray array = relationMap.getJSONArray(sBillId);
			for (Object relation : array) {
				JSONObject relationJson = ((JSONObject)relation);
				String tBillNo = relationJson.getString("tbillno");
				if (Objects.equals(billNo, tBillNo)) {
					relationJson.put("tbillid", String.valueOf(confirmPk));
					relationJson.put("tbillno", invoice.get("billno"));
					relationJson.put("pushtype", "-1");
					relationJson.put("ttable", "sim_red_confirm_bill");
				}
			}
		}

		// Only the updated invoice and relation map are returned; any other keys in the cached
		// JSON are left out.
		HashMap<String, Object> newParam = new HashMap<>();
		newParam.put("invoice", invoice);
		newParam.put("invoiceRelationMap", relationMap);
		AbstractBillWorkbenchCustomEvent.updateCustomControl(that, newParam, "process/queryredconfirmbill");
	}

	/**
	 * 查询经营地回调
	 * 
	 * @param that 主界面
	 * @param event 回调事件对象
	 */

	@CallBackAnnotation(value = "process/queryPlace", callback = CallBackEnum.CLOSED)
	public void openQueryPlaceListCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// Reading the return data is left to the shared place-list handler, which also gets the
		// key the control is updated under.
		BillProcessTabUtil.handleCustomEventopenQueryPlaceList(that, event, "process/queryPlace");
	}

	@CallBackAnnotation(value = "process/openbuyerlist", callback = CallBackEnum.CLOSED)
	public void queryBuyerCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
		// Closing the buyer list without a selection sends nothing.
		if (event.getReturnData() != null) {
			queryBuyerReturn(that, (ListSelectedRowCollection)event.getReturnData());
		}
	}

	/**
	 * Loads the buyer fields for the first selected row, then overlays the cached
	 * process/openbuyerlist JSON. Because putAll runs last, cached values win on shared keys; for
	 * example, a cached email replaces the buyer's email.
	 */
	void queryBuyerReturn(AbstractFormPlugin that, ListSelectedRowCollection returnData) {
		DynamicObject buyer = QueryServiceHelper.queryOne("bdm_invice_title_strate",
			"taxno,name,addr,openingbank,mobilephone,email,idcode,buyertype",
			new QFilter("id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());
		Map<String, Object> buyerMap = DynamicObjectUtil.dynamicObjectToMap(buyer);
		buyerMap.putAll(JSONObject.parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "process/openbuyerlist")));
		AbstractBillWorkbenchCustomEvent.updateCustomControl(that, buyerMap, "process/openbuyerlist");
	}

	@CallBackAnnotation(value = "onlypositive", callback = CallBackEnum.CONFIRM)
	public void onlyPositiveIssue(AbstractFormPlugin that, MessageBoxClosedEvent event) {
		// Only Cancel discards the cached request; any other result, No included, goes on to send
		// it.
		if (event.getResult() == MessageBoxResult.Cancel) {
			// 否，清除缓存
			that.getPageCache().removeBigObject("onlypositive");
			return;
		}
		// 是
		String onlyPositiveStr = that.getPageCache().getBigObject("onlypositive");

		Map<String, Object> returnMap = (Map<String, Object>)SerializationUtils.fromJsonString(onlyPositiveStr, Map.class);

		AbstractBillWorkbenchCustomEvent.updateCustomControl(that, returnMap, "bill/mergebill");
	}
}
