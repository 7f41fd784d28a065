/*
 * Drives the history-invoice sync dialog. It fills the year or month choices for invoicedate and
 * the invoice-type list for each data type, and it sets which fields are required or visible as
 * the user edits the form. propertyChanged sends each field change to a handler, always passing
 * only the first change row. After any change other than issueaccount, it decides again whether
 * the account panel is shown. On OK, click checks the account string, the enterprise setup for
 * layout files and the vehicle-invoice channel rule. It then returns the data entity, plus
 * attachments for file import, to the parent and closes.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.helper.DataSyncHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p><b>发票云-发票同步表单扩展插件</b></p>
 */
public class HistoryInvoiceDataImportPopPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportPopPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new dialog starts with the date choices that match the default timeunit, and with the
		// account panel hidden until controlShowAccountFlex decides otherwise.
		Object timeUnit = this.getModel().getValue("timeunit");
		setInvoiceDate(timeUnit);
		this.getView().setVisible(false, "flexaccount");// 选择账号
	}

	@Override
	public void registerListener(EventObject e) {
		Button btnOk = this.getView().getControl("btnok");
		btnOk.addClickListener(this);
		// The null check lets this plugin serve a form that has no epinfo field.
		BasedataEdit basedataEdit = this.getView().getControl("epinfo");
		if(basedataEdit != null){
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("btnok".equals(control.getKey())) {
			String issueAccount = (String)this.getModel().getValue("issueaccount");
			if(StringUtils.isNotEmpty(issueAccount)){
				// 弹出框确认的时候，校验账号长度
				boolean isCheckAccountOk = checkAccount(issueAccount);
				// checkAccount has already shown the error notification, so returning here just
				// keeps the dialog open for correction.
				if (!isCheckAccountOk) {
					return;
				}
			}

			String importMethod = (String) this.getModel().getValue("importmethod");
			String dataType = (String) this.getModel().getValue("datatype");
			if(("3").equals(dataType)){//下载发票版式文件
				// For layout-file downloads, every selected enterprise needs a region (tax_city)
				// and an account from AllEleAuthHelper. Failing names are gathered as bracketed
				// text such as "[A][B]", so one exception lists them all. issueAccount is reused
				// here as a scratch value and is not read after the loop.
				MulBasedataDynamicObjectCollection epInfos = (MulBasedataDynamicObjectCollection) this.getModel().getValue("epinfo");
				if(null != epInfos){
					StringBuilder builder = new StringBuilder();
					StringBuilder accountBuilder = new StringBuilder();
					for(DynamicObject epInfo : epInfos){
						DynamicObject taxCity = epInfo.getDynamicObject("fbasedataId").getDynamicObject("tax_city");
						String name = epInfo.getDynamicObject("fbasedataId").getString("name");
						String taxNo = epInfo.getDynamicObject("fbasedataId").getString("number");
						if(null == taxCity){
							builder.append('[').append(name).append(']');
						}
						issueAccount = AllEleAuthHelper.getAccount(taxNo, true, true);
						if (StringUtils.isBlank(issueAccount)){
							accountBuilder.append('[').append(name).append(']');
						}
					}
					// The region check is thrown first, so when both checks fail only the region
					// message is shown.
					if(builder.length() > 0){
						throw new KDBizException(String.format(ResManager.loadKDString("以下企业未配置地区编码，请前往发票云》基础资料》企业信息进行配置。%s",
								"HistoryInvoiceDataImportPopPlugin_4", "imc-sim-formplugin", new Object[0]), builder.toString()));
					}
					if(accountBuilder.length() > 0){
						throw new KDBizException(String.format(ResManager.loadKDString("以下企业未获取到开票数电账号，请前往发票云》基础资料》企业信息进行设置。%s",
								"HistoryInvoiceDataImportPopPlugin_12", "imc-sim-formplugin", new Object[0]), accountBuilder.toString()));
					}
				}
			}
			Object downloadChannel = this.getModel().getValue("downloadchannel"); // 下载渠道
			boolean isTaxDownload = "1".equals(importMethod); // 从电子税局下载
			// The rule applies only when the data type is "1", the import method is "1" and the
			// channel is not "2". The multi-select value is matched as a string containing any of
			// the listed codes, so a single matching code rejects the whole selection.
			if ("1".equals(dataType) && isTaxDownload && !"2".equals(downloadChannel)) { // 下载发票数据且下载渠道不为2时，不支持导入机动车、二手车发票
				Object invoiceType = this.getModel().getValue("invoicetype");
				if(String.valueOf(invoiceType).contains("06xdp")
						|| String.valueOf(invoiceType).contains("83xdp")
						|| String.valueOf(invoiceType).contains("51xdp")
						|| String.valueOf(invoiceType).contains("84xdp")
						|| String.valueOf(invoiceType).contains("85xdp")
						|| String.valueOf(invoiceType).contains("86xdp")
						|| String.valueOf(invoiceType).contains("006")
						|| String.valueOf(invoiceType).contains("036")){
					throw new KDBizException(ResManager.loadKDString("乐企通道暂不支持导入机动车和二手车发票",
							"HistoryInvoiceDataImportPopPlugin_18", "imc-sim-formplugin", new Object[0]));
				}
			}
            Map<String, Object> returnMap = new HashMap<>(2);
			// Attachments are returned only for import method "2". paramData, the whole data
			// entity, is returned in every case.
			if ("2".equals(importMethod)) { // 导入电子税局文件时，带回附件
				AttachmentPanel panel = (AttachmentPanel)this.getControl("attachmentpanel");
				List<Map<String, Object>> attachmentData = panel.getAttachmentData();
				returnMap.put("attachmentpanel", attachmentData);
			}
			returnMap.put("paramData", this.getModel().getDataEntity());
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
		}
	}

	/**
	 * <p>获取最近N年的年份列表</p>
	 *
	 * @return 年份列表
	 */
	private List<String> getLastYearList(int yearsAgo) {
		// 定义年份的格式
		DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
		// Example with yearsAgo 4 and current year Y: the range runs from Y-4 to Y, giving five
		// four-digit strings that are returned newest first.
		LocalDate dateNow = LocalDate.now();
		LocalDate fiveYearsAgo = dateNow.minusYears(yearsAgo);
		// 依次获取年份并保存到列表中
		return IntStream.rangeClosed(fiveYearsAgo.getYear(), dateNow.getYear())
			.mapToObj(year -> yearFormatter.format(LocalDate.of(year, 1, 1)))
			.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
	}

	/**
	 * <p>获取最近N年的月份列表</p>
	 *
	 * @return 月份列表
	 */
	private static List<String> getLastYearMonthList(int yearsAgo) {
		// 定义月份的格式
		DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
		LocalDate localDateNow = LocalDate.now();
		// The start is January of the year yearsAgo back. The count is yearsAgo*12 plus the
		// current month number, so the list ends at the current month. Example: yearsAgo 4 in
		// March gives 51 months. Because "yyyy-MM" strings sort in date order, the reverse sort
		// puts the newest month first.
		LocalDate fiveYearsAgo = localDateNow.minusYears(yearsAgo).minusMonths((long)localDateNow.getMonthValue() - 1).withDayOfMonth(1);
		// 依次获取月份并保存到列表中
		return IntStream.range(0, yearsAgo * 12 + localDateNow.getMonthValue())
			.mapToObj(i -> YearMonth.from(fiveYearsAgo.plusMonths(i)).format(monthFormatter))
			.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
	}

	/**
	 * <p>选择时间选项时，设置可选的年份或月份</p>
	 *
	 * @param timeUnit 时间选项
	 */
	private void setInvoiceDate(Object timeUnit) {
		List<String> dateStrList;
		// A null, empty or "1" time unit means the choices are years. Any other value means the
		// choices are months.
		if (timeUnit == null || StringUtils.isEmpty((String) timeUnit) || "1".equals(timeUnit)) {
			// 按年选项下拉
			dateStrList = getLastYearList(4);
		} else {
			// 按月选项下拉
			dateStrList = getLastYearMonthList(4);
		}
		List<ComboItem> comboItems = new ArrayList<>(dateStrList.size());
		for (String yearStr : dateStrList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(yearStr));
			comboItem.setValue(yearStr);
			comboItems.add(comboItem);
		}
		ComboEdit comboEdit = this.getControl("invoicedate");
		// The old selection is cleared before the items are replaced, so a year value cannot stay
		// selected once the list holds months, and the reverse.
		this.getModel().setValue("invoicedate", null);
		comboEdit.setComboItems(comboItems);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		if ("epinfo".equals(name)) {
			List<QFilter> list = new ArrayList<>();
			Set<Long> permEpSet = OrgHelper.getUserHasPermEpPk();
			// The F7 lookup for epinfo is limited to the enterprise ids that OrgHelper reports the
			// current user may access.
			list.add(new QFilter("id", "in", permEpSet.toArray()));
			beforeF7SelectEvent.setCustomQFilters(list);
		}
	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if ("epinfo".equals(name)) {
			// 切换企业信息
			chooseEpinfo(changeSet[0]);
		}
		if ("importmethod".equals(name)) {
			// 切换导入方式
			changeImportMethod(changeSet[0]);
		}
		if ("timeunit".equals(name)) {
			// 设置可选的年份或月份
			Object newValue = changeSet[0].getNewValue();
			setInvoiceDate(newValue);
		}
		if ("downloadchannel".equals(name)) {
			// 选择下载渠道
			chooseChannel(changeSet[0]);
		}
		if ("datatype".equals(name)) {
			// 改变数据类型
			changeDataType(changeSet[0]);
		}
		// Only a change to issueaccount skips controlShowAccountFlex. That method can clear the
		// account, so running it here would undo the user's choice.
		if("issueaccount".equals(name)){
			chooseAccount(changeSet[0]);
		} else {
			controlShowAccountFlex();
		}
    }

	/**
	 * 控制表单数电账户的显隐
	 */
	private void controlShowAccountFlex() {
		Object downloadChannel = this.getModel().getValue("downloadchannel"); // 下载渠道
		boolean showAccount = false;
		// The account panel can appear only when the channel is "2" and exactly one enterprise is
		// selected. Even then, its visibility is whatever DataSyncHelper.setAccount returns for
		// that tax number.
		if ("2".equals(downloadChannel)) {
			// 获取企业信息
			MulBasedataDynamicObjectCollection epInfos = (MulBasedataDynamicObjectCollection) this.getModel().getValue("epinfo");
			if (null != epInfos && epInfos.size() == 1) {
				String taxNo = epInfos.get(0).getDynamicObject("fbasedataId").getString("number");
				showAccount = DataSyncHelper.setAccount(this, taxNo, "issueaccount"); // 是否显示账号
			}
		}
		if (!showAccount) {
			// 不显示账号时，清空账号及其下拉选项
			this.getModel().setValue("issueaccount", null);
			ComboEdit comboEdit = this.getControl("issueaccount");
			comboEdit.setComboItems(null);
		}
		this.getView().setVisible(showAccount, "flexaccount");// 选择账号
	}

	/**
	 * <p>选择电子账号</p>
	 *
	 * @param changeData 电子账号的变更数据
	 */
	private void chooseAccount(ChangeData changeData) {
		String oldValue = (String) changeData.getOldValue();
		String newValue = (String) changeData.getNewValue();
		// An empty new value skips the check. An invalid one is replaced with the previous value
		// through setOldValue.
		if (StringUtils.isNotEmpty(newValue)) {
			boolean isOk = checkAccount(newValue);
			if (!isOk) {
				setOldValue("issueaccount", oldValue);
			}
		}
	}

	/**
	 * <p>切换数据类型</p>
	 *
	 * @param changeData 切换数据类型时的变更数据
	 */
	private void changeDataType(ChangeData changeData) {
		MulComboEdit invoiceDateEdit = this.getControl("invoicedate");
		MulComboEdit invoiceTypeEdit = this.getControl("invoicetype");
		// 导入方式是否为导入电子税局文件
		String importMethod =(String) this.getModel().getValue("importmethod");
		boolean isFile = "2".equals(importMethod);
		Object newValue = changeData.getNewValue();
		// initInvoiceType always rebuilds the type list and clears the selected type, before the
		// required flags are set.
		initInvoiceType((String)newValue);
		// For file import with data type "1", date and type become optional. Data type "3" leaves
		// the flags and the account as they were. Every other case makes date and type required.
		// Both of the first two branches clear issueaccount.
		if (isFile && "1".equals(newValue)) {
			invoiceDateEdit.setMustInput(Boolean.FALSE);
			invoiceTypeEdit.setMustInput(Boolean.FALSE);
			this.getModel().setValue("issueaccount", null);
		} else if (!"3".equals(newValue)){
			invoiceDateEdit.setMustInput(Boolean.TRUE);
			invoiceTypeEdit.setMustInput(Boolean.TRUE);
			this.getModel().setValue("issueaccount", null);
		}
	}

	/**
	 * <p>下载渠道变化时不做处理，在点击确定时再校验下载渠道</p>
	 *
	 * @param changeData 下载渠道变化时的值变更
	 */
	private void chooseChannel(ChangeData changeData) {
	}

	/**
	 * <p>切换导入方式</p>
	 *
	 * @param changeData 导入方式的变更数据
	 */
	private void changeImportMethod(ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		MulComboEdit invoiceDateEdit = this.getControl("invoicedate");
		MulComboEdit invoiceTypeEdit = this.getControl("invoicetype");
		// File import ("2") allows only one enterprise, so a selection of several is cleared and
		// date and type become optional. Method "3" leaves the required flags unchanged, and any
		// other method makes them required again.
		if ("2".equals(newValue)) {
			// 获取企业信息
			DynamicObjectCollection epInfos = (DynamicObjectCollection) this.getModel().getValue("epinfo");
			if (epInfos != null && epInfos.size() > 1) {
				this.getModel().setValue("epinfo", null);
			}
			invoiceDateEdit.setMustInput(Boolean.FALSE);
			invoiceTypeEdit.setMustInput(Boolean.FALSE);
		} else if (!"3".equals(newValue)){
			invoiceDateEdit.setMustInput(Boolean.TRUE);
			invoiceTypeEdit.setMustInput(Boolean.TRUE);
		}
	}

	/**
	 * <p>导入电子税局文件时，只能选择一个企业</p>
	 *
	 * @param changeData 企业信息变更数据
	 */
	private void chooseEpinfo(ChangeData changeData) {
		String importMethod =(String) this.getModel().getValue("importmethod");
		DynamicObjectCollection newValueCollection = (DynamicObjectCollection) changeData.getNewValue();
		if (newValueCollection != null) {
			int size = newValueCollection.size();
			boolean isFile = "2".equals(importMethod);
			// Throwing KDBizException rejects the selection when file import is chosen and more
			// than one enterprise is selected. This matches the clearing done in
			// changeImportMethod.
			if (size > 1 && isFile) {
				throw new KDBizException(ResManager.loadKDString("导入方式为“导入电子税局文件”时，只能选择一个销方。",
					"HistoryInvoiceDataImportPopPlugin_0", "imc-sim-formplugin", new Object[0]));
			}
		}
    }

	/**
	 * <p>根据数据类型，初始化发票类型清单</p>
	 *
	 * @param dataType 数据类型
	 */
	private void initInvoiceType(String dataType) {
		// The LinkedHashMap keeps insertion order, so the dropdown shows the types in the order
		// they are added. Keys are the localized captions and values are the type codes.
		Map<String, String> invoiceTypeMap = new LinkedHashMap<>(8);
		// 数电发票
		invoiceTypeMap.put(ResManager.loadKDString("数电发票（普通发票）",
				"HistoryInvoiceDataImportPopPlugin_5", "imc-sim-formplugin", new Object[0]), "10xdp");
		invoiceTypeMap.put(ResManager.loadKDString("数电发票（增值税专用发票）",
				"HistoryInvoiceDataImportPopPlugin_6", "imc-sim-formplugin", new Object[0]), "08xdp");

		// 非发票版式文件时，增加电子、纸质发票
		boolean isDownInoviceFile = "3".equals(dataType);
		// Layout files (data type "3") offer only the two 数电 types. All other data types also get
		// the electronic, paper and vehicle types.
		if(!isDownInoviceFile){
			invoiceTypeMap.put(ResManager.loadKDString("电子普通发票",
					"HistoryInvoiceDataImportPopPlugin_7", "imc-sim-formplugin", new Object[0]), "026");
			invoiceTypeMap.put(ResManager.loadKDString("电子专用发票",
					"HistoryInvoiceDataImportPopPlugin_8", "imc-sim-formplugin", new Object[0]), "028");
			invoiceTypeMap.put(ResManager.loadKDString("纸质普通发票",
					"HistoryInvoiceDataImportPopPlugin_9", "imc-sim-formplugin", new Object[0]), "007");
			invoiceTypeMap.put(ResManager.loadKDString("纸质专用发票",
					"HistoryInvoiceDataImportPopPlugin_11", "imc-sim-formplugin", new Object[0]), "004");
			invoiceTypeMap.put(ResManager.loadKDString("机动车销售统一发票",
					"HistoryInvoiceDataImportPopPlugin_19", "imc-sim-formplugin", new Object[0]), InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
		}

		// 发票数据
		boolean isDownloadInvoice = "1".equals(dataType);
		if (isDownloadInvoice) {
			// For data type "1", this first caption was already added above with the same code.
			// The map keeps its first position, so the list holds one entry for it, followed by
			// the vehicle and used-car variants.
			invoiceTypeMap.put(ResManager.loadKDString("机动车销售统一发票", "HistoryInvoiceDataImportPopPlugin_19",
					"imc-sim-formplugin", new Object[0]), InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
			invoiceTypeMap.put(ResManager.loadKDString("机动车销售统一发票(数电纸票)", "HistoryInvoiceDataImportPopPlugin_20",
					"imc-sim-formplugin", new Object[0]), InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
			invoiceTypeMap.put(ResManager.loadKDString("机动车销售统一发票(数电电票)", "HistoryInvoiceDataImportPopPlugin_14",
					"imc-sim-formplugin", new Object[0]), InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode());
			invoiceTypeMap.put(ResManager.loadKDString("二手车销售统一发票(数电纸票)", "HistoryInvoiceDataImportPopPlugin_22",
					"imc-sim-formplugin", new Object[0]), InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode());
			invoiceTypeMap.put(ResManager.loadKDString("二手车销售统一发票(数电电票)", "HistoryInvoiceDataImportPopPlugin_16",
					"imc-sim-formplugin", new Object[0]), InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode());
		}

		// 将数据绑定到下拉框上
		ViewUtil.setDropDownViewData(this, "invoicetype", invoiceTypeMap);
		// The selection is cleared so a code left over from the previous list cannot remain
		// selected.
		this.getModel().setValue("invoicetype", null);
	}

	/**
	 * <p>校验电子税局账号</p>
	 *
	 * @param accountValue 电子税局账号
	 * @return 校验是否成功
	 */
	private boolean checkAccount(String accountValue) {
		// 数据类型
		String dataType = (String) this.getModel().getValue("datatype");
		// 发票数据
		boolean isInvoiceData = "1".equals(dataType);
		// 发票版式文件
		boolean isSyncInvoiceFile = "3".equals(dataType);
		// 发票用途状态
		boolean isSyncInvoiceUse = "2".equals(dataType);

		// The 300-character limit is checked before any splitting.
		if (accountValue.length() > 300) {
			this.getView().showErrorNotification(ResManager.loadKDString("电子税局账号选择过多，总长度最多300个字符，请删减。",
					"HistoryInvoiceDataImportPopPlugin_1", "imc-sim-formplugin", new Object[0]));
			return false;
		}
		// String.split keeps a leading empty piece but drops trailing ones. For example, ",a,"
		// gives two pieces and ",a,b" gives three.
		String[] newValueArr = accountValue.split(",");
		// For data type "1" or "3", more than two pieces is rejected. For data type "2", more than
		// eleven is rejected. Any other data type is accepted once it passes the length check.
		if ((isInvoiceData || isSyncInvoiceFile) && newValueArr.length > 2) {
			this.getView().showErrorNotification(ResManager.loadKDString("同步发票数据或发票版式文件时，只能选择一个电子税局账号。",
					"HistoryInvoiceDataImportPopPlugin_2", "imc-sim-formplugin", new Object[0]));
			return false;
		} else if (isSyncInvoiceUse && newValueArr.length > 11) {
			this.getView().showErrorNotification(ResManager.loadKDString("同步发票用途状态时，最多选择10个电子税局账号。",
					"HistoryInvoiceDataImportPopPlugin_3", "imc-sim-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * <p>设置字段上的值</p>
	 *
	 * @param key 字段名称
	 * @param value 字段值
	 */
	private void setOldValue(String key, String value) {
		// The value is set between beginInit and endInit so the restore does not raise another
		// property change, which would run chooseAccount again.
		this.getModel().beginInit();
		this.getModel().setValue(key, value);
		this.getModel().endInit();
	}
}
