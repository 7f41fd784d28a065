/*
 * Backs the VAT invoice query list: toolbar clicks are routed either to InvoiceQueryControl or to
 * local checks (download, copy issue, status sync), and dialog results come back through
 * confirmCallBack and closedCallBack keyed by callback or action id. The page cache carries state
 * between events: the issue-time search value, the serialized filters used for export, a file type
 * read after tax login, and device names keyed by machine number plus terminal number. Re-pushing
 * flows from closedCallBack into checkFileUrl, then either straight to downloadAndSend or through
 * the sim_url_check_tip dialog into continueSend. Both build InvoicePushTaskDTO lists for
 * PushInvoiceTask.dispatchTask, and the "dispatchTask" action result is reported by
 * dispatchTaskCloseCallback.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.formplugin.invoicebatch.TaxInvoiceImportUtil;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.issuing.task.PushInvoiceTask;

import org.apache.commons.io.FilenameUtils;

/**
 *
 * @description: 发票查询列表
 */
public class InvoiceQueryListPlugin extends AbstractVatInvoiceListPlugin implements UploadListener {

	private static final Log LOGGER = LogFactory.getLog(InvoiceQueryListPlugin.class);

	/**
	 * Toolbar item keys matched in itemClick. Each one either calls an InvoiceQueryControl action
	 * or a local method of this plugin.
	 */
	private static final String KEY_RE_SEND = "btn_re_send";
	private static final String KEY_EXPORT = "export";
	private static final String KEY_IMPORT = "invoiceimport";
	private static final String KEY_REFRESH = "refresh";
	private static final String KEY_SYNC = "invoicesync";
	private static final String KEY_ST_SYNC = "invoicestsync";

	/**
	 * KEY_DOWNLOAD_OFD is also the callback id of the download confirm opened in downLoadCheck, so
	 * confirmCallBack must match the same string. KEY_SIM_CHOOSE_INVOICE_TYPE is acted on only as
	 * a closedCallBack action id.
	 */
	private static final String KEY_DOWNLOAD_OFD = "btn_download";
	private static final String KEY_SIM_CHOOSE_INVOICE_TYPE = "sim_choose_invoice_type";

	private static final String PRINT_INVOICE = "printinvoice";
	private static final String PRINT_LIST = "print_list";
	private static final String ELEC_PRINT = "elec_print";
	private static final String SELECT_PRINT = "selectprint";
	private static final String SELECT_PRINT_LIST = "selectprint_list";
	/**
	 * KEY_COPY_ISSUE doubles as the prefix of the copy-issue page id and as that page's action id.
	 */
	private static final String KEY_COPY_ISSUE = "copyissue";
	private static final String KEY_CALLBACK = "callback";

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// The issue-time filter value is cached as "search_date". A one-element list stores its
		// single string, and a longer list stores the list's toString, e.g. two dates become "[d1,
		// d2]". Any non-ArrayList value, including null, stores null.
		Object issueTime = args.getSearchClickEvent().getFilterValue("issuetime");
		if (issueTime instanceof ArrayList) {
			ArrayList<String> list = (ArrayList<String>) issueTime;
			if (list.size() == 1) {
				String issueTimeStr = list.get(0);
				this.getPageCache().put("search_date", issueTimeStr);
			} else {
				this.getPageCache().put("search_date", list.toString());
			}
		} else {
			this.getPageCache().put("search_date", null);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Hides the "exit" button once the list data is created.
		HiddenButtonHelper.hideClose(this, new String[] { "exit" });
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// A click on the invoice number cancels the default link behaviour and is handled by
		// InvoiceQueryControl. Clicks on email or phone open the push-record dialog for that
		// invoice, with the clicked field name passed as the record type.
		if ("invoiceno".equals(args.getFieldName())) {
			args.setCancel(true);
			InvoiceQueryControl.handleHyperLinkClick(this);
		} else if ("buyeremail".equals(args.getFieldName()) || "buyerphone".equals(args.getFieldName())) {
			args.setCancel(true);
			// 显示推送记录
			BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
			// The primary key of the clicked row, i.e. the invoice id handed to the push-record
			// dialog.
			Object invoiceId = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
			HashMap<String, Object> params = new HashMap<>();
			params.put("invoiceid", invoiceId);
			params.put("recordtype", args.getFieldName());
			ViewUtil.openDialog(this, null, params, "sim_show_push_record", "showPushRecord", true);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Toolbar toolbar = this.getControl("toolbarap");
		// Registering on the "toolbarap" toolbar is what lets toolbar uploads reach afterUpload.
		toolbar.addUploadListener(this);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		String key = evt.getCallbackKey();
		// Only the "import_tax" callback key is handled, and other upload keys are ignored. With
		// an empty URL array nothing is registered and no notification appears.
		if ("import_tax".equals(key)) {
			// 取第一个上传文件登记导入
			TaxInvoiceImportUtil util = new TaxInvoiceImportUtil();
			Object[] urls = evt.getUrls();
			Object[] names = evt.getNames();
			if (urls.length > 0) {
				String excelUrl = urls[0].toString();
				String excelName = null;
				// Only the first uploaded file is registered. Its display name falls back to the
				// last path segment of the URL when no names are supplied, e.g. ".../files/x.xlsx"
				// gives "x.xlsx".
				if (names != null && names.length > 0) {
					excelName = names[0].toString();
				} else {
					excelName = FilenameUtils.getName(excelUrl);
				}
				util.insertDataImport(excelUrl, excelName);
				this.getView().showSuccessNotification(
						ResManager.loadKDString("上传成功，请前往历史发票数据同步查看处理结果", "InvoiceQueryListPlugin_30", "imc-sim-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The base list plugin's click handling runs before this switch for every item key.
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case KEY_RE_SEND:
			InvoiceQueryControl.reSend(this);
			break;
		case KEY_EXPORT:
			InvoiceQueryControl.export(this);
			break;
		case KEY_IMPORT:
			// The import permission is checked before the import action is started.
			PermissionHelper.checkPermission(this, ImcPermItemEnum.SIM_BDM_DERIVE);
			InvoiceQueryControl.invoiceImport(this);
			break;
		case PRINT_INVOICE:
			// The same control method serves both print buttons, told apart only by the "0" or "1"
			// argument. The list-print pair below works the same way.
			InvoiceQueryControl.invPrint(this, "0");
			break;
		case SELECT_PRINT:
			InvoiceQueryControl.invPrint(this, "1");
			break;
		case ELEC_PRINT:
			InvoiceQueryControl.elecPrint(this);
			break;
		case PRINT_LIST:
			InvoiceQueryControl.listPrint(this, "0");
			break;
		case SELECT_PRINT_LIST:
			InvoiceQueryControl.listPrint(this, "1");
			break;
		case KEY_DOWNLOAD_OFD:
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Download needs at least one selected row. The method returns rather than breaks
			// here, so nothing after the switch runs.
			if (selectedRows == null || selectedRows.isEmpty()) {
				getView().showTipNotification(
						ResManager.loadKDString("请选中要下载的数据。", "InvoiceQueryListPlugin_0", "imc-sim-formplugin", new Object[0]), 2500);
				return;
			}
			downLoadCheck(selectedRows);
			break;
		case KEY_REFRESH:
			refreshList();
			break;
		case KEY_SYNC:
			InvoiceQueryControl.invoicesync(this);
			break;
		case KEY_COPY_ISSUE:
			copyIssue();
			break;
		case KEY_CALLBACK:
			InvoiceQueryControl.callback(this);
			break;
		case KEY_ST_SYNC:
			invoiceStSync();
			break;
		default:
			break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Rebuilt on every filter event, so the cached export filters always match the list's
		// latest conditions. Each QFilter is turned into its serialized string and the list is
		// stored as one JSON string, because the page cache holds strings.
		List<QFilter> qFilters = e.getQFilters();
		List<String> cacheFilters = new ArrayList<>(qFilters.size());
		for (QFilter filter : qFilters) {
			cacheFilters.add(filter.toSerializedString());
		}
		// 缓存筛选条件供导出使用
		this.getPageCache().put("exportFilters", SerializationUtils.toJsonString(cacheFilters));
	}

	@SuppressWarnings("unchecked")
	private void copyIssue() {
		try {
			BillList billList = getView().getControl("billlistap");
			ListSelectedRowCollection rows = billList.getSelectedRows();
			if (rows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选中一条数据。", "InvoiceQueryListPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
				return;
			}
			Object[] primaryKeyValues = rows.getPrimaryKeyValues();
			// Selecting two or more rows stops here with a tip, so checkCopyIssue runs for only
			// one invoice.
			if (primaryKeyValues.length > 1) {
				getView().showTipNotification(
						ResManager.loadKDString("一次仅能选择一条数据进行复制开票。", "InvoiceQueryListPlugin_2", "imc-sim-formplugin", new Object[0]));
				return;
			}
			ListSelectedRow listSelectedRow = rows.get(0);
			Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
			// 校验
			checkCopyIssue(primaryKeyValue);

			HashMap<String, Object> params = new HashMap<>();
			params.put("copyissueid", primaryKeyValue);
			// 打开开票页面
			ViewUtil.openBillFormPage(this, KEY_COPY_ISSUE + primaryKeyValue, params, "sim_invoice_wait", KEY_COPY_ISSUE,
					ResManager.loadKDString("复制开票", "InvoiceQueryListPlugin_27", "imc-sim-formplugin", new Object[0]), null);
		} catch (KDBizException e) {
			LOGGER.error("复制开票" + e.getMessage(), e);
			getView().showTipNotification(e.getMessage(), 3000);
		} catch (Exception e) {
			LOGGER.error("复制开票" + e.getMessage(), e);
			getView().showErrorNotification(
					ResManager.loadKDString("业务处理失败，请稍后再试。", "InvoiceQueryListPlugin_4", "imc-sim-formplugin", new Object[0]));
		}

	}

	private void checkCopyIssue(Object copyIssueId) {
		// Loads the selected invoice, then checks the copy-issue permission against the invoice's
		// own org. A red invoice is rejected by throwing a KDBizException, which copyIssue turns
		// into a tip.
		DynamicObject invoice = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
		// 权限校验
		PermissionHelper.checkPermission("sim", "sim_vatinvoice",
				DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")), ImcPermItemEnum.IMC_COPY_ISSUE);
		// 校验：仅能对正票进行复制开票
		if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
			throw new KDBizException(ResManager.loadKDString("不支持复制红票继续开票。", "InvoiceQueryListPlugin_5", "imc-sim-formplugin", new Object[0]));
		}
	}

	private void downLoadCheck(ListSelectedRowCollection selectedRows) {
		// Checks run in this order: load the selected invoices, check the org permission, validate
		// the data (which yields the type set), check the count limit, check the total size limit,
		// then check that layout files exist. Only the KDBizException from checkDownLoadData is
		// caught here, and every other failure propagates to the caller.
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
		// 多组织按钮默认所在组织校验
		CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_DOWNLOAD, objects);

		// 校验需要下载数据合法性
		Set<String> typeSet;
		try {
			typeSet = InvoiceQueryControl.checkDownLoadData(objects, "下载", false);
		} catch (KDBizException e) {
			getView().showTipNotification(e.getMessage());
			return;
		}

		// 导出数据限制
		DownLoadCenterHelper.checkLimitDownload(selectedRows.size(), "zip");

		// 检查批量下载合计大小限制
		DownLoadCenterHelper.checkDownloadSize(objects);

		// 版式文件未生成的发票，提示先生成
		String noPdfNo = Stream.of(objects).filter(dObject -> "0".equals(dObject.getString("ofdstatus"))).filter(
				dObject -> !InvoiceType.ALL_E_NORMAL.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype"))
						&& !InvoiceType.ALL_E_SPECIAL.getTypeCode().equalsIgnoreCase(dObject.getString("invoicetype")))
				.map(dObject -> dObject.getString("invoiceno")).collect(Collectors.joining("、"));

		if (StringUtils.isNotBlank(noPdfNo)) {
			getView().showConfirm(
					ResManager.loadKDString("以下发票没有生成“版式文件”，点击“发票号码”可以生成。", "InvoiceQueryListPlugin_7", "imc-sim-formplugin", new Object[0]),
					noPdfNo, MessageBoxOptions.OK, ConfirmTypes.Default, null);
			return;
		}

		// Takes the first element of the type set from checkDownLoadData, so that set must not be
		// empty. "0" picks the electronic-invoice wording and anything else picks the paper
		// wording. The download itself runs only when the user confirms, in confirmCallBack under
		// KEY_DOWNLOAD_OFD.
		if ("0".equals(typeSet.iterator().next())) {
			// 电子发票
			ViewUtil.openNormalConfirm(this,
					ResManager.loadKDString("确定下载“电子发票”版式文件？", "InvoiceQueryListPlugin_8", "imc-sim-formplugin", new Object[0]),
					KEY_DOWNLOAD_OFD);

		} else {
			// 纸质发票
			ViewUtil.openNormalConfirm(this,
					ResManager.loadKDString("确定下载“纸质发票”版式文件？", "InvoiceQueryListPlugin_9", "imc-sim-formplugin", new Object[0]),
					KEY_DOWNLOAD_OFD);
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Any answer other than Yes, such as No or a closed box, ignores the callback entirely.
		if (MessageBoxResult.Yes != event.getResult()) {
			return;
		}
		switch (event.getCallBackId()) {
		case "bdm_download_center":
			ViewUtil.openListPageByMainPage(this, null, "bdm_download_center", null,
					ShowType.MainNewTabPage);
			break;
		case KEY_DOWNLOAD_OFD:
			// The control's download reports whether the list should be refreshed, and the list is
			// reloaded only when it returns true.
			boolean isRefresh = InvoiceQueryControl.download(this);
			if (isRefresh) {
				refreshList();
			}
			break;
		// This id shares the no-op default branch. Its result is handled in closedCallBack
		// instead.
		case KEY_SIM_CHOOSE_INVOICE_TYPE:
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		switch (event.getActionId()) {
		// The resend dialog returns a JSONObject. "noFileUrl" starts the missing-file check for
		// "continueSendArray". "pushStatus" maps "0" to success with a refresh, "4" to no SMS push
		// permission, "6" to partial success, and any other value to failure. When both keys are
		// present, both branches run.
		case "msg_resend":
			if (returnData != null) {
				JSONObject returnMap = (JSONObject) returnData;
				// 检查fileUrl是否存在
				if (returnMap.containsKey("noFileUrl")) {
					String email = (String) returnMap.get("email");
					String phone = (String) returnMap.get("rephone");
					JSONArray continueSendArray = (JSONArray) returnMap.get("continueSendArray");
					checkFileUrl(continueSendArray, email, phone, returnMap);
				}
				if (returnMap.containsKey("pushStatus")) {
					String respData = (String) returnMap.get("pushStatus");
					if (respData.equals("0")) {// 重推成功
						this.getView().showSuccessNotification(
								ResManager.loadKDString("重新推送成功。", "InvoiceQueryListPlugin_10", "imc-sim-formplugin", new Object[0]), 2500);
						refreshList();
					} else if (respData.equals("4")) {// 无推送权限
						this.getView().showTipNotification(
								ResManager.loadKDString("未开启短信推送权限，不推送。", "InvoiceQueryListPlugin_11", "imc-sim-formplugin", new Object[0]));
					} else if (respData.equals("6")) {// 部分推送成功
						this.getView().showTipNotification(
								ResManager.loadKDString("部分推送成功", "InvoiceQueryListPlugin_12", "imc-sim-formplugin", new Object[0]));
					} else {
						// 重推失败
						this.getView().showErrorNotification(
								ResManager.loadKDString("重新推送失败", "InvoiceQueryListPlugin_13", "imc-sim-formplugin", new Object[0]));
					}
				}
			}
			break;
		// For email resend, a "sendResult" key takes priority over "continueSendArray". The phone
		// is passed as null, so only email addresses reach the push tasks.
		case "msg_resend_email":
			if (returnData != null) {
				JSONObject returnMap = (JSONObject) returnData;
				// 重推结果展示
				if (returnMap.containsKey("sendResult")) {
					showSendResult(returnData, returnMap);
				} else if (returnMap.containsKey("continueSendArray")) {
					JSONArray continueSendArray = (JSONArray) returnMap.get("continueSendArray");
					String email = (String) returnMap.get("email");
					checkFileUrl(continueSendArray, email, null,returnMap);
				}
			}
			break;
		case "sim_labelape_print":
			if (returnData != null) {
				refreshList();
			}
			break;
		// The list is refreshed whatever the import dialog returns. The success notice appears
		// only when it returns "success".
		case "invoice_import":
			if (returnData != null) {
				if (returnData.equals("success")) {
					this.getView().showSuccessNotification(
							ResManager.loadKDString("excel发票导入成功。", "InvoiceQueryListPlugin_14", "imc-sim-formplugin", new Object[0]),
							2000);
				}
			}
			refreshList();
			break;
		case "sync_invoice_dialog":
			refreshList();
			if (returnData != null) {
				// The sync dialog returns a HashMap whose "addSize" and "updateSize" values fill
				// the two placeholders of the message.
				HashMap<String, String> returnMap = (HashMap<String, String>) returnData;
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("发票同步成功，本次新增发票数量：%1$s，更新发票数量：%2$s。", "InvoiceQueryListPlugin_25", "imc-sim-formplugin", new Object[0]), returnMap.get("addSize"),
						returnMap.get("updateSize")), 3000);
			}
			break;
		case "sim_labelape_print_select":
			refreshList();
			break;
		case KEY_SIM_CHOOSE_INVOICE_TYPE:
			if (StringUtils.isNotBlank(returnData)) {
				String fileTypeStr = (String) returnData;
				InvoiceQueryControl.downloadAllEleFile(this, fileTypeStr);
			}
			break;
		case "bdm_tax_login":
			if (null != returnData) {
				// After tax login, the download file type is read from the page cache key
				// "fileType", so that value must already be cached when this dialog closes.
				String fileType = getPageCache().get("fileType");
				InvoiceQueryControl.downloadAllEleFile(this, fileType);
			}
			break;
		case "dispatchTask":
			// Any exception while reading the task result is logged and shown as a resend failure
			// with the exception's message, rather than propagating out of the close event.
			try {
				dispatchTaskCloseCallback(this, event.getReturnData());
			} catch (Exception e) {
				LOGGER.error("dispatchTask" + e.getMessage(), e);
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("重发失败：%s。", "InvoiceQueryListPlugin_26", "imc-sim-formplugin",
								new Object[0]), e.getMessage()));
			}
			break;
		case "sim_url_check_tip":
			if (null != returnData) {
				JSONObject returnMap = (JSONObject) returnData;
				// The check-tip dialog returns the user's choice together with the parameters
				// checkFileUrl gave it, and continueSend acts on them.
				continueSend(returnMap);
			}
			break;
		case "sync_invoice_st_popup":
			Map<String, Object> customParams = (Map<String, Object>) returnData;
			if (null != customParams) {
				// Builds the summary line from "totalNum", "successNum" and "failNum" and opens
				// sim_status_sync with the same map. Nothing is shown when the popup returns null.
				String title = String.format(ResManager.loadKDString("同步结束，总数量%1$s条，成功%2$s条，失败%3$s条。", "InvoiceStatusSyncPlugin_2", "imc-sim-formplugin", new Object[0]), customParams.get("totalNum"), customParams.get("successNum"), customParams.get("failNum"));
				customParams.put("title", title);
				customParams.put("errorMsg", customParams.get("errorMsg"));
				ViewUtil.openDialog(this, customParams, "sim_status_sync", "null");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the given invoices with their file fields and sorts them. Only all-electronic invoices
	 * can lack files, and each missing URL adds a tag to concat and the invoice number to that
	 * type's list. For example, blank fileurl and xmlfileurl give "file,xml": the invoice goes
	 * into json, needLogin becomes true, and it appears in neither successInvoice nor
	 * canSendInvoice. canSendInvoice takes every invoice that has fileurl, even if its pdf or xml
	 * is missing.
	 */
	private void checkFileUrl(JSONArray pkArray, String email,String phone, JSONObject returnMap) {
		QFilter filter = new QFilter("id", "in", pkArray.toArray());
		String fields = String.join(",", "fileurl", "xmlfileurl", "pdffileurl", "invoicetype", "invoiceno");
		DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, filter.toArray());
		JSONObject json = new JSONObject();// 需要下载的发票
		JSONArray successInvoice = new JSONArray();
		JSONArray allInvoice = new JSONArray();
		JSONArray canSendInvoice = new JSONArray();
		StringBuilder noFileBuilder = new StringBuilder();
		StringBuilder noPdfBuilder = new StringBuilder();
		StringBuilder noXmlBuilder = new StringBuilder();
		boolean needLogin = false;// 是否需要登录
		for (DynamicObject invoice : invoices) {
			String invoiceType = invoice.getString("invoicetype");
			String invoiceNo = invoice.getString("invoiceno");
			String concat = "";
			if (InvoiceUtils.isAllEInvoice(invoiceType)) {// 数电票
				if (StringUtils.isBlank(invoice.getString("fileurl"))) {
					noFileBuilder.append(invoiceNo).append('、');
					concat += "file,";
				}else {
					canSendInvoice.add(invoice.getPkValue());
				}
				if (StringUtils.isBlank(invoice.getString("pdffileurl"))) {
					noPdfBuilder.append(invoiceNo).append('、');
					concat += "pdf,";
				}
				if (StringUtils.isBlank(invoice.getString("xmlfileurl"))) {
					noXmlBuilder.append(invoiceNo).append('、');
					concat += "xml";
				}
				if (StringUtils.isNotBlank(concat)){
					needLogin = true;
				}
			}else {
				canSendInvoice.add(invoice.getPkValue());
			}
			if (StringUtils.isNotBlank(concat)) {
				json.put(String.valueOf(invoice.getPkValue()), concat);
			}else {
				successInvoice.add(invoice.getPkValue());
			}
			allInvoice.add(invoice.getPkValue());
		}
		// 存在缺失文件的发票时弹出提示
		if (json.size() > 0) {
			HashMap<String, Object> params = new HashMap<>();
			String noFileStr = noFileBuilder.toString();
			String noPdfStr = noPdfBuilder.toString();
			String noXmlStr = noXmlBuilder.toString();
			if (noFileStr.contains("、")) {
				noFileStr = noFileStr.substring(0, noFileStr.length() - 1);
			}
			if (noPdfStr.contains("、")) {
				noPdfStr = noPdfStr.substring(0, noPdfStr.length() - 1);
			}
			if (noXmlStr.contains("、")) {
				noXmlStr = noXmlStr.substring(0, noXmlStr.length() - 1);
			}
			params.put("noFile", noFileStr);
			params.put("noPdf", noPdfStr);
			params.put("noXml", noXmlStr);
			params.put("successInvoice", successInvoice);
			params.put("needDownloadMap", json);
			params.put("allInvoice", allInvoice);
			params.put("needLogin", needLogin);
			params.put("email", email);
			params.put("phone", phone);
			params.put("canSendInvoice", canSendInvoice);
			// The two mode flags are copied into the dialog parameters as marker strings, the same
			// keys continueSend reads from the dialog's return data.
			if (returnMap.containsKey("oneInvoiceSend")){
				params.put("oneInvoiceSend","oneInvoiceSend");
			}
			// 下载后推送的推送方式选择界面
			if (returnMap.containsKey("ori_send_email_phone")){
				params.put("ori_send_email_phone","ori_send_email_phone");
			}
			ViewUtil.openDialog(this,
					ResManager.loadKDString("提示", "InvoiceQueryListPlugin_17", "imc-sim-formplugin", new Object[0]), params,
					"sim_url_check_tip", "sim_url_check_tip");
		} else {
			downloadAndSend(email, phone, successInvoice,returnMap.containsKey("oneInvoiceSend"),returnMap.containsKey("ori_send_email_phone"));
		}
	}

	/**
	 * The result must carry "taskinfo" as a serialized TaskInfo. A message appears only when the
	 * task has ended and has data, and that data is parsed for "success" and "errMsg". A failure
	 * shows errMsg when it is not blank and a generic message otherwise.
	 */
	private void dispatchTaskCloseCallback(InvoiceQueryListPlugin listPlugin, Object returnData) {
		Map<String, Object> result = (Map<String, Object>) returnData;
		if (result == null) {
			return;
		}
		// 获取是否是直接发送的标识
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The direct-send flag is read from this list form's own show parameters, not from the
		// returned data, and it only picks which success message is shown.
		boolean isOneInvoiceSend = StringUtils.isNotBlank(customParams.get("oneInvoiceSend"));


		String taskInfoStr = (String) result.get("taskinfo");
		if (StringUtils.isNotBlank(taskInfoStr)) {
			TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
			if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
				Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
				Object errMsg = data.get("errMsg");
				Boolean success = (Boolean) data.get("success");
				if (success){
					if(isOneInvoiceSend){
						// 重新下载并发送 直接发送
						getView().showSuccessNotification(
								ResManager.loadKDString("重发成功。", "InvoiceQueryListPlugin_18", "imc-sim-formplugin", new Object[0]));
					}else {
						getView().showSuccessNotification(
								ResManager.loadKDString("重发成功,请在3个月内下载发票文件。", "InvoiceQueryListPlugin_19", "imc-sim-formplugin", new Object[0]));
					}
				}else {
					String errMessasg = ResManager.loadKDString("重发失败", "InvoiceQueryListPlugin_20", "imc-sim-formplugin", new Object[0]);
					if(StringUtils.isNotBlank(errMsg)){
						errMessasg = (String) errMsg;
					}
					listPlugin.getView().showErrorNotification(errMessasg);
				}
			}
		}

	}

	/**
	 * "downloadandpush" builds one batch: query-URL tasks for every entry of needDownloadMap under
	 * a fresh batch number, followed by download and send tasks for all invoices, dispatched
	 * together. "continuepush" sends only the invoices with complete files and stops with a tip
	 * when there are none. Any other way value does nothing. The phone is used only when the
	 * ori_send_email_phone flag is present.
	 */
	private void continueSend(JSONObject params) {
		Object way = params.get("way");
		boolean isOneInvoiceSend = StringUtils.isNotBlank(params.get("oneInvoiceSend"));
		boolean isSendEmailPhone = StringUtils.isNotBlank(params.get("ori_send_email_phone"));
		String phone = StringUtils.isNotBlank(params.get("ori_send_email_phone")) ? (String) params.get("phone") : null;
		if ("downloadandpush".equals(way)) {// 先下载后执行所有下载和推送任务。
			JSONArray allInvoice = (JSONArray) params.get("allInvoice");
			ArrayList<InvoicePushTaskDTO> totalTask = new ArrayList<>();
			String orderNo = UUID.getBatchNumber();
			addQueryUrlTask(totalTask, orderNo, params);
			String email = (String) params.get("email");
			addDownloadTask(totalTask, allInvoice, email, phone,isOneInvoiceSend,isSendEmailPhone);
			PushInvoiceTask.dispatchTask(this, totalTask);
		} else if ("continuepush".equals(way)) {
			JSONArray allInvoice = (JSONArray) params.get("successInvoice");
			String email = (String) params.get("email");
			if (allInvoice.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("所选发票都存在文件缺失，请下载后推送。", "InvoiceQueryListPlugin_21",
						"imc-sim-formplugin", new Object[0]));
				return;
			}
			downloadAndSend(email, phone, allInvoice,isOneInvoiceSend,isSendEmailPhone);
		}
	}

	/**
	 * Builds the download and send tasks for the given invoices and dispatches them as one list.
	 * The list is built fresh on each call, so tasks never carry over between sends.
	 */
	private void downloadAndSend(String email, String phone, JSONArray allInvoice,boolean isOneInvoiceSend,boolean isSendEmailPhone ) {
		ArrayList<InvoicePushTaskDTO> totalTask = new ArrayList<>();
		addDownloadTask(totalTask, allInvoice, email, phone,isOneInvoiceSend,isSendEmailPhone);
		PushInvoiceTask.dispatchTask(this, totalTask);
	}

	/**
	 * A non-empty "sendResult" array holds the invoices that failed and is listed in a fail
	 * confirm. A null or empty array counts as full success and refreshes the list.
	 */
	private void showSendResult(Object returnData, JSONObject returnMap) {
		JSONArray msgArr = (JSONArray) returnMap.get("sendResult");
		if (null != msgArr && msgArr.size() > 0) {
			showErrConfirm("msg_resend_email", msgArr,
					ResManager.loadKDString("以下发票号码重推失败", "InvoiceQueryListPlugin_22", "imc-sim-formplugin", new Object[0]));
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("批量重新推送成功。", "InvoiceQueryListPlugin_23", "imc-sim-formplugin", new Object[0]), 2500);
			refreshList();
		}
	}

	/**
	 * Writes one "发票号码：<value>" line per item into an OK-only Fail confirm whose callback id is
	 * formId. A null array skips the confirm and only refreshes.
	 */
	private void showErrConfirm(String formId, JSONArray respData, String errMsg) {
		ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(formId, this);
		IFormView view = getView();
		if (respData != null) {
			StringBuilder builder = new StringBuilder();
			for (Object info : respData) {
				builder.append("发票号码：");
				builder.append(info);
				builder.append('\n');
			}
			view.showConfirm(errMsg, builder.toString(), MessageBoxOptions.OK,
					ConfirmTypes.Fail, confirmCallBackListener);
		} else {
			refreshList();
		}
	}

	/**
	 * Clears the selection so rows chosen before the reload are not kept, forces newest-first
	 * order by createtime, then runs the list's refresh operation.
	 */
	public void refreshList() {
		BillList billList = this.getView().getControl("billlistap");
		billList.clearSelection();
		billList.getFilterParameter().setOrderBy("createtime desc");
		this.getView().invokeOperation("refresh");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Swaps in InitDataProvider so every page the list loads passes through its machine-number
		// rewrite.
		args.setListDataProvider(new InitDataProvider());
	}

	// 机器编号后追加设备名称
	class InitDataProvider extends ListDataProvider {

		/**
		 * Loads the page through the default provider, then rewrites jqbh for display. The entity
		 * check is done once on the first row, and empty pages or entities without jqbh come back
		 * unchanged. Device names are cached per page under the key jqbh plus terminal number, so
		 * each pair is queried at most once. A cache miss looks the device up by machine number,
		 * seller tax number and terminal number. When nothing is found, the marker "●◆■" is cached
		 * in place of the name.
		 */
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			if (rows.isEmpty()) {
				return rows;
			}
			if (!rows.get(0).getDataEntityType().getProperties().containsKey("jqbh")) {
				return rows;
			}
			for (DynamicObject row : rows) {
				boolean isExistJqbh = row.getDataEntityType().getProperties().containsKey("jqbh");
				boolean isExistTerminalNo = row.getDataEntityType().getProperties().containsKey("terminalno");
				String terminalNo = "";
				if (isExistTerminalNo) {
					terminalNo = row.getString("terminalno");
				}
				if (isExistJqbh) {
					String jqbh = row.getString("jqbh");
					String deviceName = getPageCache().get(jqbh + terminalNo);
					if (StringUtils.isBlank(deviceName)) {
						if (StringUtils.isNotBlank(jqbh)) {
							DynamicObject device = EquipmentUtil.getCommonEquipment(jqbh,
									row.getString("salertaxno"), terminalNo);
							if (device != null) {
								deviceName = device.getString("equipmentname");
							}
						}
						getPageCache().put(jqbh + terminalNo, StringUtils.isBlank(deviceName) ? "●◆■" : deviceName);
					}
					// A found name gives "jqbh|name", e.g. "A1" with "Front desk" gives "A1|Front
					// desk". When the cache held the marker, jqbh is left as it was.
					row.set("jqbh", "●◆■".equals(deviceName) ? jqbh : jqbh + "|" + deviceName);
				}
			}
			return rows;
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 处理从商品维度申报表携带的默认参数，初始化过滤项,
		Object isFromGoodsReport = this.getView().getFormShowParameter().getCustomParam("isFromGoodsReport");
		// This applies only when the list was opened with the custom parameter isFromGoodsReport
		// equal to "isFromGoodsReport". Every common filter column then loses its default value,
		// and each is assumed to be a CommonFilterColumn.
		if ("isFromGoodsReport".equals(isFromGoodsReport)) {
			List<FilterColumn> listCommonFilterColumns = args.getCommonFilterColumns();
			if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
				for (FilterColumn filterColumn : listCommonFilterColumns) {
					CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
					commonFilterColumn.setDefaultValue(null);
				}
			}
		}
	}

	/**
	 * Three modes are checked in order. With isSendEmailPhone, each invoice gets one "5" task
	 * carrying email, phone and send=true. Otherwise, with isOneInvoiceSend, each invoice gets one
	 * "4" task carrying the email. Otherwise each invoice gets a "2" task, followed by a single
	 * "3" task with the email and an empty map, so two invoices give the tasks 2, 2, 3.
	 */
	private void addDownloadTask(List<InvoicePushTaskDTO> totalTask, List<Object> allInvoices, String email,
			String phone, boolean isOneInvoiceSend ,boolean isSendEmailPhone) {
		// 请求发票文件和推送
		if (isSendEmailPhone){
			for (int i = 0; i < allInvoices.size(); i++) {
				Object invoicePk = allInvoices.get(i);
				InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("5", null, invoicePk, null);
				sendTask.setEmail(email);
				sendTask.setPhone(phone);
				sendTask.setSend(true);
				totalTask.add(sendTask);
			}
			return;
		}
		// 直接发送
		if (isOneInvoiceSend){
			for (int i = 0; i < allInvoices.size(); i++) {
				Object invoicePk = allInvoices.get(i);
				InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("4", null, invoicePk, null);
				sendTask.setEmail(email);
				totalTask.add(sendTask);
			}
			return;
		}
		int size = allInvoices.size();
        Map<String, List<Object>> orderNoInvoicePkMap = new HashMap<>();
		for (int i = 0; i < size; i++) {
			Object needDownloadInvoicePk = allInvoices.get(i);
			InvoicePushTaskDTO task = new InvoicePushTaskDTO("2", null, needDownloadInvoicePk, null);
			totalTask.add(task);
		}
		InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("3", null, null, null);
		sendTask.setEmail(email);
		sendTask.setOrderNoInovicePkListMap(orderNoInvoicePkMap);
		totalTask.add(sendTask);
	}

	private void addQueryUrlTask(List<InvoicePushTaskDTO> totalTask, String orderNo, JSONObject params) {
		// The needDownloadMap keys are invoice keys written as strings by checkFileUrl, so they
		// are parsed back to Long here. A non-numeric key would throw NumberFormatException. Each
		// entry becomes one "1" task carrying its file tags, e.g. "pdf,xml", and all entries share
		// the same batch number.
		JSONObject map = (JSONObject) params.get("needDownloadMap");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object invoicePk = entry.getKey();// 发票pk
			invoicePk = Long.parseLong((String) invoicePk);
			String fileTypeStr = (String) entry.getValue();// 需要下的文件类型：pdf,xml,file
			InvoicePushTaskDTO task = new InvoicePushTaskDTO("1", fileTypeStr, invoicePk, orderNo);
			totalTask.add(task);
		}
	}
	/**
	 * Status sync silently ignores an empty selection and rejects more than 10 rows, e.g. 11
	 * selected rows give a tip. The org check returns the org ids of the selected invoices, and
	 * exactly one org is required. That org's enterprise tax number is then sent to the control
	 * together with the loaded invoices and the org id.
	 */
	private void invoiceStSync(){
		BillList billList = this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (selectedRows == null || selectedRows.isEmpty()) {
			return;
		}
		if (selectedRows.size() > 10){
			getView().showTipNotification(
				ResManager.loadKDString("每次处理的数据条数应小于等于10，请重新选择。", "InvoiceQueryListPlugin_28", "imc-sim-formplugin", new Object[0]), 2500);
			return;
		}
		DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
		// 多组织按钮默认所在组织校验
		Set<Long> orgIds = CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.INVOICE_STATUS_SYNC, objects);
		if (orgIds == null || orgIds.isEmpty() || orgIds.size() != 1){
			getView().showTipNotification(
				ResManager.loadKDString("请选择同一个“组织”的数据。", "InvoiceQueryListPlugin_29", "imc-sim-formplugin", new Object[0]), 2500);
			return;
		}
		Long orgId = orgIds.iterator().next();
		//以当前组织为维度分别同步发票
		DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgId);
		// The tax number is the "number" of the org's linked epinfo record.
		String taxNo = epInfo.getDynamicObject("epinfo").getString("number");
		Map<String, Object> paramMap = new HashMap<>(2);
		paramMap.put("invoices", objects);
		paramMap.put("orgId", orgId);
		paramMap.put("taxNo", taxNo);

		InvoiceQueryControl.invoiceStSync(this, paramMap);
	}
}
