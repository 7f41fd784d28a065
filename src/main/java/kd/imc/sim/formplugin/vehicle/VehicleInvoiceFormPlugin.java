/*
 * Drives the entry form for vehicle and used-car invoices. On a new bill it fills defaults: org,
 * bill and order numbers, drawer, seller or issuer data, and a tax device or account. When opened
 * with the vechiclePrint parameter, it instead loads a saved invoice read-only for printing. Field
 * edits re-derive party data, tax amounts and captions, and lookup lists opened from click return
 * their picks through closedCallBack under the same action id. Issuing is gated in
 * beforeDoOperation by checkInvoiceOrPreview and performed in afterDoOperation, after which the
 * view is refreshed and locked. The page cache shares two values: the loaded invoice id used by
 * print, and a doNotChangeProperty flag that silences propertyChanged while vehicle data is copied
 * in.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.dto.MoudleDataDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.request.base.vehicle.QueryVehicleCertificateInfoRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.vehicle.QueryVehicleCertificateInfoResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 机动车票据表单插件<br/>
 */

public class VehicleInvoiceFormPlugin extends AbstractFormPlugin {
	/**
	 * Key of the issuing operation; beforeDoOperation and afterDoOperation both match it, and the
	 * visibility calls hide the button once an invoice is issued or printed.
	 */
	public static final String OPENINVOICE = "openinvoice";
	public static final String QUERY_VEHICLE_IDCODE = "queryvehicleidcode";
	/**
	 * Used both as the form id of the vehicle-code dialog and as its callback action id, so
	 * closedCallBack can route the entered code back to queryVehicleInfo(String).
	 */
	public static final String SIM_FILL_VIHICLE_CODE = "sim_fill_vihicle_code";
	public static final String BTN_PREVIEW = "btn_preview";
	private static final Log LOGGER = LogFactory.getLog(VehicleInvoiceFormPlugin.class);

	/**
	 * Runs in one of two modes. If the custom param vechiclePrint is present, its value is a cache
	 * key whose cached value is the invoice primary key; that invoice is loaded into the model for
	 * printing. Otherwise initData fills a fresh bill. After the try block, print and downloadtool
	 * follow isVisible, and the vehicle-code query button is shown only for types that
	 * InvoiceUtils.isAllEVehicleInv accepts.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Stays false on the new-bill path and whenever loading fails, so print and downloadtool
		// only appear after an invoice was actually copied into the model.
		boolean isVisible = false;
		try {
			// 打印机动车票
			boolean isPrintPage = this.getView().getFormShowParameter().getCustomParams().containsKey("vechiclePrint");
			String uuid = (String) this.getView().getFormShowParameter().getCustomParams().get("vechiclePrint");
			if (isPrintPage) {
				// String.valueOf turns a missing uuid into the text "null" instead of passing null
				// to the cache lookup.
				String pkValue = CacheHelper.get(String.valueOf(uuid));
				DynamicObject[] invoiceList = null;
				if (StringUtils.isNotBlank(pkValue)) {
					QFilter filter = new QFilter("id", "=", Long.parseLong(pkValue));
					invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
							PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
							filter.toArray());
					// The print toolbar item later reads this "id" entry with Long.parseLong, so
					// it depends on this line having run.
					this.getPageCache().put("id", pkValue);
				}
				// Covers both a blank cached key, where the list stays null, and an id that no
				// longer loads. The toolbar and detail panels are disabled so nothing can be
				// printed from an empty form.
				if (invoiceList == null || invoiceList.length == 0) {
					this.getView().setEnable(Boolean.FALSE, "toolbarap", "flexpanelap12", "flexpanelap9");
					this.getView().showTipNotification(ApiErrCodeEnum.VEHICLE_INVOICE_PRINT_NO_INVOICE.getMsg());
				}else {
					ModelUtil.setModelAndEntryValueFromDynamicObject(invoiceList[0], this, true);
					String salerTaxNo = (String) this.getModel().getValue("salertaxno");
					DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
					// A missing account is tolerated only when an all_ele_mock_invoice config
					// value exists for this seller tax number, the same rule
					// initAccountListAndSetDefault applies.
					boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", salerTaxNo));
					if (null == accountObj && !isVirtual) {
						this.getView().showTipNotification(ResManager.loadKDString("当前“销方”未配置“数电账号”。您可以前往“发票云>基础资料>企业管理>数电配置”页面进行配置。",
								"VehicleInvoiceFormPlugin_11", "imc-sim-formplugin"), 7000);
						// Returning here leaves isVisible false and also skips the visibility
						// updates after the try block for this page.
						return;
					}
					Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
					ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
					// The stored account is selected again after setDropDownViewData has replaced
					// the dropdown options, so the saved choice is shown.
					this.getModel().setValue("account", invoiceList[0].getString("account"));
					setTotalAmountUp();
					this.getView().setEnable(Boolean.FALSE, "flexpanelap12", "", "flexpanelap9");//控制发票明细可编辑
					isVisible = true;
				}
				// Issuing, query, refresh and close buttons are hidden in print mode whether or
				// not the invoice loaded.
				this.getView().setVisible(Boolean.FALSE, "openinvoice", "queryvehicleidcode", "refresh", "close");
			} else {
				initData();
			}
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			this.getView().showErrorNotification(ex.getMessage());
		}
		this.getView().setVisible(isVisible,"print","downloadtool");
		this.getView().setEnable(isVisible,"print","downloadtool");
		if (InvoiceUtils.isAllEVehicleInv((String) this.getModel().getValue("invoicetype"))) {
			this.getView().setVisible(Boolean.TRUE, QUERY_VEHICLE_IDCODE);
		} else {
			this.getView().setVisible(Boolean.FALSE, QUERY_VEHICLE_IDCODE);
		}
	}

	/**
	 * 初始化单据数据
	 */
	private void initData() {
		// Order matters: orgid is written first, and invoicetype is set before setSaleInfo and the
		// account-or-device choice, because those read the type back from the model.
		long orgId = getOrgId();
		
		this.getModel().setValue("orgid", orgId);
		// Bill number is "200_" plus a batch number plus "_0001"; the order number is "vehicle_"
		// plus UUID.next(), so each new bill gets its own order number.
		this.getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
		this.getModel().setValue("orderno", "vehicle_" + UUID.next());
		this.getModel().setValue("billsource", "2");
		this.getModel().setValue("invoicetype", "83xdp");
		// 初始化 开票人
		setDrawer(orgId);

		//设置默认销方信息
		setSaleInfo(orgId);

		String invoiceType = (String) this.getModel().getValue("invoicetype");
		// All-E vehicle types get an account list, other types get a tax device bound to jqbh; the
		// two are alternatives for the same bill.
		if (InvoiceUtils.isAllEVehicleInv(invoiceType)) {
			//绑定数电账号
			initAccountListAndSetDefault();
		} else {
			//绑定税控设备
			EquipmentUtil.bindDevNoByOrg(this,"jqbh",orgId,null);
		}
		//数电机动车普票时，按渠道和买方类型控制买方字段显示
		lqptVehicleInvoiceShow();
	}

	/**
	 * Prefers the issuer tax number, which only used-car invoices fill, over the seller's. The
	 * options are always replaced when an account exists or mock mode is on. A default account is
	 * chosen only when a real account object was found, so in mock mode the selection stays empty.
	 */
	private void initAccountListAndSetDefault() {
		String salerTaxNo = (String) this.getModel().getValue("issuetaxno");
		if (StringUtils.isBlank(salerTaxNo)) {
			salerTaxNo = (String) this.getModel().getValue("salertaxno");
		}
		DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);

		// 通过缓存判断是否配置模拟开票
		boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", salerTaxNo));
		// With no account and no mock config, the tip is shown for seven seconds and the dropdown
		// keeps its previous options.
		if (null == accountObj && !isVirtual) {
			this.getView().showTipNotification(ResManager.loadKDString("当前“销方”未配置“数电账号”。您可以前往“发票云>基础资料>企业管理>数电配置”页面进行配置。",
					"VehicleInvoiceFormPlugin_11", "imc-sim-formplugin"), 7000);
			return;
		}
		Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
		ViewUtil.setDropDownViewData(this, "account", accountList.getValue());
		if (null != accountObj) {
			String account = AllEleAuthHelper.getEpDefaultAccount(accountObj, true, false);
			this.getModel().setValue("account", account);
		}
	}

	/**
	 * 获取当前组织
	 * 
	 * @return
	 */
	private long getOrgId() {
		// A brand-new bill has no orgid yet, so the org of the current request is used; afterwards
		// the model's org wins.
		DynamicObject org = (DynamicObject) this.getModel().getValue("orgid");
		long orgId;
		if (org == null) {
			orgId = RequestContext.get().getOrgId();
		} else {
			orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
		}
		return orgId;
	}

	/**
	 * 设置销方信息
	 * 
	 * @param orgId
	 */
	private void setSaleInfo(long orgId) {
		// changeIssueWay fills the seller or buyer side from the org, then setIssuerInfo fills or
		// clears the issuer block; both read invoicetype and issueway from the model.
		Object invoiceType = this.getModel().getValue("invoicetype");
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

		// 设置开票方向
		changeIssueWay(saleInfo);

		// 发票类型为二手车时，设置开票人信息。
		setIssuerInfo(invoiceType, saleInfo);
	}

	/**
	 * 发票类型为二手车时，设置开票人信息。
	 * 
	 * @param invoiceType
	 * @param saleInfo
	 */
	private void setIssuerInfo(Object invoiceType, SaleInfo saleInfo) {
		// Only used-car invoices carry an issuer block. Every other type clears all six issuer
		// fields, so switching type leaves no stale issuer data.
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			try {
				this.getModel().setValue("issuename", saleInfo.getSaleName());
				this.getModel().setValue("issuetaxno", saleInfo.getSaleTaxNo());

				DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);

				if (saleDynamicObject != null) {
					// openuserbank holds bank name and account in one string; splitBankAndName
					// returns the bank as key and the account as value. invoiceaddr is split the
					// same way into address and phone below.
					Pair<String, String> bankAndAccPair = AddressSplitHelper
							.splitBankAndName(saleDynamicObject.getString("openuserbank"));
					this.getView().getModel().setValue("issuebankname", bankAndAccPair.getKey());
					this.getView().getModel().setValue("issuebankaccount", bankAndAccPair.getValue());

					Pair<String, String> addrPhonePair = AddressSplitHelper
							.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
					this.getView().getModel().setValue("issueaddress", addrPhonePair.getKey());
					this.getView().getModel().setValue("issuephone", addrPhonePair.getValue());
				} else {
					//如果未取到地址信息，设置为空
					setVehicleInfoNull("issuebankname","issuebankaccount","issueaddress","issuephone");
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				this.getView().showErrorNotification(e.getMessage());
			}
		} else {
			setVehicleInfoNull("issuename", "issuetaxno", "issuebankname", "issuebankaccount", "issueaddress",
					"issuephone");
		}
	}

	/**
	 * 设置开票方向
	 * 
	 * @param saleInfo
	 */
	private void changeIssueWay(SaleInfo saleInfo) {
		// Chooses one of three cases. Used-car with nature "07" only clears and unlocks the side
		// to be typed by hand, then returns without copying org data. Used-car with issueway "1"
		// (reverse) makes the org the buyer. Every other combination, including non-used-car types
		// whatever their issueway, makes the org the seller.
		Object issueWay = this.getModel().getValue("issueway");
		Object invoiceType = this.getModel().getValue("invoicetype");
		// In the "07" case, issueway "1" clears and unlocks the buyer fields; any other issueway
		// clears and unlocks the seller fields including the seller tax number.
		if("07".equals(this.getModel().getValue("usedcarenterprisenature")) && InvoiceUtils.isUsedCarInvoice(invoiceType)){
			if("1".equals(issueWay)){
				//开票信息设置为空
				setVehicleInfoNull("buyername","buyertaxno","buyeraddr","buyerphone","buyerproperty");
				//设置可编辑
				this.getView().setEnable(Boolean.TRUE, "buyername","buyertaxno","buyeraddr","buyerphone","buyerproperty","salerproperty");
			}else{
				// 开票信息为空
				setVehicleInfoNull("salerbankname","saleraccount","saleraddress","salerphone","salerproperty","salername","salertaxno");
				// 设置为可编辑
				this.getView().setEnable(Boolean.TRUE, "salerbankname","saleraccount","saleraddress","salerphone","salerproperty","salername","salertaxno");
			}
			return;
		}
		
		// Reverse case: buyer name, tax number and address come from the org, buyer type is "0"
		// and locked, seller type is "1" and locked. The seller name and tax number stay editable
		// for the counterparty.
		if ("1".equals(issueWay) && InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			// 反向开票
			try {
				this.getModel().setValue("buyername", saleInfo.getSaleName());
				this.getModel().setValue("buyertaxno", saleInfo.getSaleTaxNo());

				DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);

				if (saleDynamicObject != null) {
					Pair<String, String> addrPhonePair = AddressSplitHelper
							.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
					this.getView().getModel().setValue("buyeraddr", addrPhonePair.getKey());
					this.getView().getModel().setValue("buyerphone", addrPhonePair.getValue());
				} else {
					// 如果未取到地址信息，设置为空
					setVehicleInfoNull("buyeraddr", "buyerphone");
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				this.getView().showErrorNotification(e.getMessage());
			}
			// The seller fields are cleared after the try block, so they are emptied even if
			// reading the org address failed.
			setVehicleInfoNull("salername", "salertaxno", "salerbankname", "saleraccount", "saleraddress", "salerphone");
			this.getModel().setValue("buyerproperty", "0");
			this.getModel().setValue("salerproperty", "1");
			this.getView().setEnable(Boolean.FALSE, "salerproperty");
			this.getView().setEnable(Boolean.FALSE, "buyerproperty", "buyername", "buyertaxno");
			this.getView().setEnable(Boolean.TRUE, "salername", "salertaxno");
			// In reverse mode the seller side shows cardtype and nation while the buyer's versions
			// are hidden and cleared; the forward branch below does the mirror image.
			this.getView().setVisible(Boolean.FALSE, "buyercardtype","buyernation");
			this.getView().setVisible(Boolean.TRUE, "cardtype","nation");
			setVehicleInfoNull("buyercardtype","buyernation");
		} else {
			// 正向开票
			// 设置销方开户银行及账号
			try {
				this.getModel().setValue("salername", saleInfo.getSaleName());
				this.getModel().setValue("salertaxno", saleInfo.getSaleTaxNo());

				DynamicObject saleDynamicObject = TaxUtils.getSaleAddrBankByOrg(saleInfo);

				if (saleDynamicObject != null) {
					Pair<String, String> bankAndAccPair = AddressSplitHelper
							.splitBankAndName(saleDynamicObject.getString("openuserbank"));
					this.getView().getModel().setValue("salerbankname", bankAndAccPair.getKey());
					this.getView().getModel().setValue("saleraccount", bankAndAccPair.getValue());

					Pair<String, String> addrPhonePair = AddressSplitHelper
							.splitAddressAndTel(saleDynamicObject.getString("invoiceaddr"));
					this.getView().getModel().setValue("saleraddress", addrPhonePair.getKey());
					this.getView().getModel().setValue("salerphone", addrPhonePair.getValue());
				} else {
					// 如果未取到地址信息，设置为空
					setVehicleInfoNull("salerbankname", "saleraccount", "saleraddress", "salerphone");
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				this.getView().showErrorNotification(e.getMessage());
			}
			// Buyer fields are cleared on every forward pass, so changing issue way, nature or
			// invoice type wipes a buyer already entered.
			setVehicleInfoNull("buyername", "buyertaxno", "buyeraddr", "buyerphone");
			this.getModel().setValue("salerproperty", "0");
			// 二手车设置卖方不可编辑
			this.getView().setEnable(Boolean.FALSE, "salerproperty");

			this.getView().setEnable(Boolean.TRUE, "buyerproperty");
			this.getView().setEnable(Boolean.TRUE, "buyername", "buyertaxno");
			// In forward mode the org is the seller, so its name and tax number are locked while
			// the buyer side is unlocked.
			this.getView().setEnable(Boolean.FALSE, "salername", "salertaxno");
			this.getView().setVisible(Boolean.FALSE,"cardtype","nation");
			this.getView().setVisible(Boolean.TRUE, "buyercardtype","buyernation");
			setVehicleInfoNull("cardtype","nation");
		}
	}

	/**
	 * 根据卖方类型、开票方向动态改变其中所有字段caption显示值；
	 */
	private void setAllCaption() {
		// Captions are set in two passes. The first pass picks seller captions by invoice type.
		// The second pass sets salertaxno again, so its final caption always comes from the second
		// pass: the default for non-used-car types, and for used-car types a caption that depends
		// on issueway. Buyer captions start from defaults and are swapped for used-car types or
		// for the Lqpt natural-person case.
		Object issueWay = this.getModel().getValue("issueway");
		Object invoiceType = this.getModel().getValue("invoicetype");
		Object salerTaxNo = this.getModel().getValue("salertaxno");
		Object buyerProperty = this.getModel().getValue("buyerproperty");

		// 当发票类型为二手车时
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			TextEdit salerTaxNoControl = this.getView().getControl("salertaxno");
			salerTaxNoControl.setCaption(new LocaleString(
					ResManager.loadKDString("卖方单位代码/身份证号码", "VehicleInvoiceFormPlugin_13", "imc-sim-formplugin")));
			TextEdit salerNameControl = this.getView().getControl("salername");
			salerNameControl.setCaption(new LocaleString(
					ResManager.loadKDString("卖方单位/个人", "VehicleInvoiceFormPlugin_14", "imc-sim-formplugin")));
			TextEdit salerAddressControl = this.getView().getControl("saleraddress");
			salerAddressControl.setCaption(new LocaleString(
					ResManager.loadKDString("卖方单位/个人住址", "VehicleInvoiceFormPlugin_15", "imc-sim-formplugin")));
			TextEdit salerPhoneControl = this.getView().getControl("salerphone");
			salerPhoneControl.setCaption(new LocaleString(
					ResManager.loadKDString("卖方电话", "VehicleInvoiceFormPlugin_16", "imc-sim-formplugin")));
		} else {
			TextEdit salerTaxNoControl = this.getView().getControl("salertaxno");
			salerTaxNoControl.setCaption(new LocaleString(
					ResManager.loadKDString("纳税人识别号", "VehicleInvoiceFormPlugin_17", "imc-sim-formplugin")));
			TextEdit salerNameControl = this.getView().getControl("salername");
			salerNameControl.setCaption(new LocaleString(
					ResManager.loadKDString("销货方单位名称", "VehicleInvoiceFormPlugin_18", "imc-sim-formplugin")));
			TextEdit salerAddressControl = this.getView().getControl("saleraddress");
			salerAddressControl
			.setCaption(new LocaleString(ResManager.loadKDString("单位住址", "VehicleInvoiceFormPlugin_19", "imc-sim-formplugin")));
			TextEdit salerPhoneControl = this.getView().getControl("salerphone");
			salerPhoneControl.setCaption(new LocaleString(
					ResManager.loadKDString("电话", "VehicleInvoiceFormPlugin_20", "imc-sim-formplugin")));
		}
		// 卖方纳税人识别号/卖方单位代码/身份证号码
		TextEdit salerTaxNoControl = this.getView().getControl("salertaxno");
		// This default is the final salertaxno caption for every non-used-car type, replacing the
		// one set in the else branch above.
		String caption = ResManager.loadKDString("销方纳税人识别号", "VehicleInvoiceFormPlugin_21", "imc-sim-formplugin");
		// 二手车
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			// 反向开票
			if ("1".equals(issueWay)) {
				caption = ResManager.loadKDString("卖方自然人证件号码", "VehicleInvoiceFormPlugin_22", "imc-sim-formplugin");
			} else {// 正向开票
				caption = ResManager.loadKDString("卖方单位代码/身份证号码", "VehicleInvoiceFormPlugin_13", "imc-sim-formplugin");
			}
		}
		salerTaxNoControl.setCaption(new LocaleString(caption));

		// 买方纳税人识别号/买方单位代码/身份证号码
		TextEdit buyerTaxNoControl = this.getView().getControl("buyertaxno");
		String buyerTaxNoCaption = ResManager.loadKDString("购方纳税人识别号", "VehicleInvoiceFormPlugin_23", "imc-sim-formplugin");
		// 买方卡证号类型
		ComboEdit buyerCardTypeControl = this.getView().getControl("buyercardtype");
		String buyerCardTypeCaption = ResManager.loadKDString("证件类型", "VehicleInvoiceFormPlugin_28", "imc-sim-formplugin");
		// 买方电话
		TextEdit buyerTelNoControl = this.getView().getControl("buyerphone");
		String buyerTelNoCaption = ResManager.loadKDString("买方电话", "VehicleInvoiceFormPlugin_29", "imc-sim-formplugin");
		// 买方国籍
		BasedataEdit buyerNationControl = this.getView().getControl("buyernation");
		String buyerNationCaption = ResManager.loadKDString("买方国籍", "VehicleInvoiceFormPlugin_30", "imc-sim-formplugin");
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			// The used-car check comes first, so the Lqpt natural-person captions apply only to
			// ALL_E_VEHICLE_NORMAL_ELE. They also need the seller on an Lqpt or combined channel
			// and buyerproperty "1".
			buyerTaxNoCaption = ResManager.loadKDString("买方单位代码/身份证号码", "VehicleInvoiceFormPlugin_24","imc-sim-formplugin");
		}else if(InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType) && EnterpriseHelper.isLqptOrLqptCombineChannel((String)salerTaxNo) && "1".equals(buyerProperty)) {
			//数电机动车普票&&乐企渠道&&买方类型：自然人
			buyerTaxNoCaption = ResManager.loadKDString("购买方自然人证件号码", "VehicleInvoiceFormPlugin_31","imc-sim-formplugin");
			buyerCardTypeCaption = ResManager.loadKDString("购买方自然人证件类型", "VehicleInvoiceFormPlugin_32","imc-sim-formplugin");
			buyerTelNoCaption = ResManager.loadKDString("购买方自然人电话", "VehicleInvoiceFormPlugin_33","imc-sim-formplugin");
			buyerNationCaption = ResManager.loadKDString("购买方自然人国籍", "VehicleInvoiceFormPlugin_34","imc-sim-formplugin");
		}
		buyerTaxNoControl.setCaption(new LocaleString(buyerTaxNoCaption));
		buyerCardTypeControl.setCaption(new LocaleString(buyerCardTypeCaption));
		buyerTelNoControl.setCaption(new LocaleString(buyerTelNoCaption));
		buyerNationControl.setCaption(new LocaleString(buyerNationCaption));
	}

	/**
	 * 设置当前登录用户为默认开票人
	 * 
	 * @param orgId
	 */
	private void setDrawer(long orgId) {
		// setDrawer runs in initData before any device is bound, so jqbh holds whatever the model
		// has at that moment, usually nothing on a new bill.
		String jqbh = (String) this.getModel().getValue("jqbh");
		// 构造一个原始票据，获取开票人
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
		bill.set("drawer", RequestContext.get().getUserName());
		bill.set("orgid", orgId);
		DrawerInfo info = DrawerStrategyHelper.getOriginalBillDrawerStrategy(jqbh, bill);
		this.getModel().setValue("drawer", info.getDrawer());
	}

	@Override
	public void afterBindData(EventObject e) {
		String invoiceType = (String) this.getModel().getValue("invoicetype");
		try {
			// 从票据管理界面打印机动车票据时,单据已经全部开票成功,不需要进行设备绑定
			boolean isPrintPage = this.getView().getFormShowParameter().getCustomParams().containsKey("vechiclePrint");
			if (!isPrintPage) {
				long orgId = getOrgId();
				EquipmentUtil.bindDevNoByOrgNotDefault(this, orgId, "jqbh", null);

				// 初始化数电账号列表
				String salerTaxNo = (String) this.getModel().getValue("salertaxno");

				// 设置开票账号下拉列表
				DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(salerTaxNo);
				Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
				ViewUtil.setDropDownViewData(this, "account", accountList.getValue());

				setTotalAmountUp();

				// 如果单据已经打印、开票成功了时，不允许再编辑
				if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW
						|| IssueStatusEnum.ok.getCode().equals(this.getModel().getValue("issuestatus"))) {
					this.getView().setVisible(false, OPENINVOICE, "refresh",BTN_PREVIEW);
				} else {
					// 只有金三机动车票需要查询机器编号,金三发票
					if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType)) {
						setNextInvoiceCodeNo();
					}
				}
			}
			getView().setVisible(isPrintPage, "print","downloadtool");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			this.getView().showErrorNotification(ex.getMessage());
		}
		// Runs even when the try block failed, so captions always match the current type and issue
		// way.
		setAllCaption();
		
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			long orgId = getOrgId();
			SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

			//二手车查询数电默认账号
			DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(saleInfo.getSaleTaxNo());
			Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
			ViewUtil.setDropDownViewData(this, "account", accountList.getValue());

			Object issueWay = this.getModel().getValue("issueway");
			/*二手车机动车发票开票信息动状态变化:
			 * 二手车企业：(自己与其他二手车企业开):不可编辑（买方类型、买方单位名称/个人、买/卖方纳税人识别号）；
				二手车企业：(个人与二手车企业):可编辑（买方类型、买方单位名称/个人、买/卖方纳税人识别号）；
				二手车非企业：（个人与二手车非企业）可编辑（买方类型、买方单位名称/个人、买/卖方纳税人识别号）；*/
			if("08".equals(this.getModel().getValue("usedcarenterprisenature"))) {
				if("1".equals(issueWay)) {
					this.getView().setEnable(Boolean.FALSE,"buyerproperty","buyername","buyertaxno","salerproperty");
					this.getView().setEnable(Boolean.TRUE,"salername","salertaxno");
					this.getView().setVisible(Boolean.FALSE,"buyernation","buyercardtype");
				} else {
					this.getView().setEnable(Boolean.FALSE,"salerproperty","salername","salertaxno");
					this.getView().setEnable(Boolean.TRUE,"buyerproperty","buyername","buyertaxno");
					this.getView().setVisible(Boolean.FALSE,"nation","cardtype");
				}
			} else {
				//买方非自然人时 买方国籍和证件类型置灰且隐藏
				Object buyerProperty = this.getModel().getValue("buyerproperty");
				if ("1".equals(buyerProperty)) {
					this.getView().setVisible(Boolean.TRUE,"buyernation","buyercardtype");
					this.getView().setEnable(Boolean.TRUE,"buyernation","buyercardtype");
				} else {
					this.getView().setVisible(Boolean.FALSE,"buyernation","buyercardtype");
					this.getView().setEnable(Boolean.FALSE,"buyernation","buyercardtype");
				}
				
				Object salerProperty = this.getModel().getValue("salerproperty");
				if ("1".equals(salerProperty)) {
					this.getView().setVisible(Boolean.TRUE,"nation","cardtype");
					this.getView().setEnable(Boolean.TRUE,"nation","cardtype");
				} else {
					this.getView().setVisible(Boolean.FALSE,"nation","cardtype");
					this.getView().setEnable(Boolean.FALSE,"nation","cardtype");
				}
			}
		}

		Object issueStatus = this.getModel().getValue("issuestatus");
		// notIssueStatus is true only for the none and failed codes. Any other status hides the
		// query button and forces VIEW status below.
		boolean notIssueStatus = IssueStatusEnum.none.getCode().equals(issueStatus)
				|| IssueStatusEnum.failed.getCode().equals(issueStatus);
		if (InvoiceUtils.isAllEVehicleInv(invoiceType) && notIssueStatus) {
			this.getView().setVisible(Boolean.TRUE, QUERY_VEHICLE_IDCODE);
		} else {
			this.getView().setVisible(Boolean.FALSE, QUERY_VEHICLE_IDCODE);
		}

		if (!notIssueStatus) {
			getView().setStatus(OperationStatus.VIEW);
		}

		// All-E vehicle types get buyerproperty "0" when it is null or empty, so the Lqpt
		// visibility rules always have a value to test.
		if (InvoiceUtils.isAllEVehicleInv(invoiceType)
				&& (null == this.getModel().getValue("buyerproperty") || "".equals(this.getModel().getValue("buyerproperty")))) {
			this.getModel().setValue("buyerproperty", "0");
		}

		// 标记数据未修改
		this.getModel().setDataChanged(false);
	}

	@Override
	public void registerListener(EventObject e) {
		TextEdit buyerNameControl = this.getView().getControl("buyername");
		buyerNameControl.addClickListener(this);
		addClickListeners("goodscode","salername","buyeraddr","saleraddress","issueaddress");
		TextEdit vehicleTypeControl = this.getView().getControl("vehicletype");
		vehicleTypeControl.addClickListener(this);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// 开票方税号
		String taxNo = (String) this.getModel().getValue("issuetaxno");
		if(StringUtils.isBlank(taxNo)) {
			taxNo = (String) this.getModel().getValue("salertaxno");
		}
		QFilter qFilter = new QFilter("taxno", "=", taxNo);
		switch (key) {
		case "buyername":
			Object invoiceType = this.getModel().getValue("invoicetype");
			Object issueWay = this.getModel().getValue("issueway");
			Object nature = this.getModel().getValue("usedcarenterprisenature");
			// A used-car market ("07") bill in reverse mode needs the buyer typed by hand, so the
			// title lookup is refused with a tip.
			if(InvoiceUtils.isUsedCarInvoice(invoiceType) && "07".equals(nature) && "1".equals(issueWay)) {
				this.getView().showTipNotification(ResManager.loadKDString("二手车市场企业反向开票时请手动输入买方信息",
						"VehicleInvoiceValidator_73", "imc-sim-formplugin"));
				return;
			}
			ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(this.getOrgId()), "bdm_invice_title_strate",
					"close_call_back_buyer_name");
			break;
		case "vehicletype":
			//车辆信息
			ViewUtil.openListPage(this, new QFilter("org", "=", this.getOrgId()), "bdm_vehicle_info", "bdm_vehicle_info");
			break;
		case "goodscode":
			QFilter filter = new QFilter("sumitem", "=", false).and("enable", "=", true);
			ViewUtil.openListPage(this, filter, "er_taxclasscode", "goodscode");
			break;
		case "salername":
			Object invoiceType_n = this.getModel().getValue("invoicetype");
			Object issueWay_n = this.getModel().getValue("issueway");
			Object nature_n = this.getModel().getValue("usedcarenterprisenature");
			// The mirror rule for the seller: a used-car market bill in forward mode must type the
			// seller by hand.
			if(InvoiceUtils.isUsedCarInvoice(invoiceType_n) && "07".equals(nature_n) && "0".equals(issueWay_n)) {
				this.getView().showTipNotification(ResManager.loadKDString("二手车市场企业正向开票时请手动输入卖方信息",
						"VehicleInvoiceValidator_72", "imc-sim-formplugin"));
				return;
			}
			//卖方：自然人
			QFilter buyerType = new QFilter("buyertype", "=", "2");
			// The seller lookup opens only for used-car invoices in reverse mode and lists titles
			// with buyertype "2"; in every other case clicking does nothing.
			if (InvoiceUtils.isUsedCarInvoice(invoiceType_n) && "1".equals(issueWay_n)) {
				ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(this.getOrgId()).and(buyerType), "bdm_invice_title_strate",
						"close_call_back_seller_name");
			}
			break;
		case "buyeraddr":
			Object invoiceType_b = this.getModel().getValue("invoicetype");
			Object issueWay_b = this.getModel().getValue("issueway");
			Object nature_b = this.getModel().getValue("usedcarenterprisenature");
			if(InvoiceUtils.isUsedCarInvoice(invoiceType_b) && "07".equals(nature_b) && "1".equals(issueWay_b)) {
				this.getView().showTipNotification(ResManager.loadKDString("二手车市场企业反向开票时请手动输入买方地址等信息",
						"VehicleInvoiceValidator_75", "imc-sim-formplugin"));
				return;
			}
			// Buyer addresses are picked from the settings list only in reverse mode; in forward
			// mode the tip says they come from choosing the buyer name.
			if ("1".equals(this.getModel().getValue("issueway"))) {
				ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "buyeraddr");
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("正向开票时，请通过选择购买方名称带出地址电话等信息", "VehicleInvoiceListPlugin_18", "imc-sim-formplugin"));
			}
			break;
		case "saleraddress":
			Object invoiceType_s = this.getModel().getValue("invoicetype");
			Object issueWay_s = this.getModel().getValue("issueway");
			Object nature_s = this.getModel().getValue("usedcarenterprisenature");
			if(InvoiceUtils.isUsedCarInvoice(invoiceType_s) && "07".equals(nature_s) && "0".equals(issueWay_s)) {
				this.getView().showTipNotification(ResManager.loadKDString("二手车市场企业正向开票时请手动输入卖方地址等信息",
						"VehicleInvoiceValidator_74", "imc-sim-formplugin"));
				return;
			}
			// Seller addresses are pickable only when issueway is not "1"; in reverse mode they
			// come from choosing the seller.
			if (!"1".equals(this.getModel().getValue("issueway"))) {
				ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "saleraddress");
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("反向开票时，请通过选择卖方单位/个人带出地址电话等信息", "VehicleInvoiceListPlugin_17", "imc-sim-formplugin"));
			}
			break;
		case "issueaddress":
			ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "issueaddress");
			break;
		default:
			break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case QUERY_VEHICLE_IDCODE:
				queryVehicleInfo();
				break;
			case "downloadtool":
				getView().openUrl("https://downloads.example/etax-paper-print/etax-paper-print-com.zip");
				break;
			case "print":
				Map<String,Object> customParams = new HashMap<>(8);
				JSONArray jsonArray = new JSONArray();
				// Parses the "id" cached by the print path of afterCreateNewData; print is made
				// visible only on that path.
				jsonArray.add(Long.parseLong(this.getPageCache().get("id")));
				customParams.put("keys", jsonArray);
				customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());
				customParams.put("invoicetype",this.getModel().getValue("invoicetype"));
				customParams.put("GuestPrint", "GuestPrint");
				ViewUtil.openDialog(this, ResManager.loadKDString("机动车/二手车发票打印", "VehicleInvoiceListPlugin_12", "imc-sim-formplugin"), customParams, "sim_labelape_print", "sim_labelape_print");
				break;
			case BTN_PREVIEW:
				// Preview is limited to all-E vehicle and used-car types and reuses the issuing
				// checks; a true result from checkInvoiceOrPreview means stop, so preview runs
				// only when it returns false.
				if (!InvoiceUtils.isAllEVehicleOrAllEUsedCar((String)this.getModel().getValue("invoicetype"))) {
					this.getView().showTipNotification(ResManager.loadKDString("目前仅支持数电发票预览", "VehicleInvoiceListPlugin_20", "imc-sim-formplugin"));
					return;
				}
				if(!checkInvoiceOrPreview()){
					invoicePreview();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 查询车辆信息
	 */
	private void queryVehicleInfo() {
		String vehicleCode = (String) this.getModel().getValue("vehicleidcode");
		Map<String, Object> vehicleMap = new HashMap<>();
		vehicleMap.put("vehicleidcode", vehicleCode);

		ViewUtil.openDialog(this, ResManager.loadKDString("提示", "VehicleInvoiceFormPlugin_8", "imc-sim-formplugin"), vehicleMap,
				SIM_FILL_VIHICLE_CODE, SIM_FILL_VIHICLE_CODE);
	}

	/**
	 * 查询车辆信息
	 * 
	 * @param vehicleIdCode
	 */
	private void queryVehicleInfo(String vehicleIdCode) {
		//直连渠道从乐企平台查询车辆合格证信息
		String salerTaxNo = (String) this.getModel().getValue("salertaxno");
		if(EnterpriseHelper.isDirectLqptChannel(salerTaxNo)) {
			queryVehicleCertificateInfoFromLqpt(vehicleIdCode, salerTaxNo);
			return;
		}

		AllEleVehicleRequestDTO requestDto = new AllEleVehicleRequestDTO();
		String account = (String) this.getModel().getValue("account");
		requestDto.setAccount(account);
		requestDto.setChassisNo(vehicleIdCode);
		if (InvoiceUtils.isAllEPaperVehicleInvoice((String) this.getModel().getValue("invoicetype"))){
			requestDto.setInvoiceType("12");
		}else{
			requestDto.setInvoiceType("83");
		}
		requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
		AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(salerTaxNo, requestDto,
				AllEleVehicleResponseDTO.class);
		if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())){
			AllEleVehicleResponseDTO data = response.getData();
			//合格证可开具机动车发票标志：Y/N
			//如果为N，提示不可开具及原因
			if ("N".equals(data.getKkjjdcfpbz())){
				throw new KDBizException(String.format(ResManager.loadKDString("合格证不可开具机动车发票，原因：%s。",
						"VehicleInvoiceFormPlugin_35",
						"imc-sim-formplugin"),data.getBkkjjdcfpyyms()));
			}
			//乐企组合渠道整车信息转换：重量单位换算、出厂日期格式处理
			if(EnterpriseHelper.isLeqiCombineChannel(salerTaxNo)) {
				if(StringUtils.isNotBlank(data.getVehicleWeight())) {
					data.setVehicleWeight(new BigDecimal(data.getVehicleWeight()).divide(new BigDecimal("1000"), 4, RoundingMode.HALF_UP).toPlainString());
				}
				data.setMfgImportDate(DateUtils.handleDate(data.getManufactureDate()));
			}
			// updateViewData copies the response fields first, then updateViewFromVehicleInfo
			// matches the resulting vehicle type against the org's local vehicle records for tax
			// data.
			updateViewData(data);
			updateViewFromVehicleInfo(data);
		} else{
			throw new KDBizException(String.format(ResManager.loadKDString("车辆信息查询失败：%s。",
					"VehicleInvoiceFormPlugin_7",
					"imc-sim-formplugin"),response.getDescription()));
		}
	}
	
	/**
	 * Only the first entry of the returned list is used; a failed call, a null payload or an empty
	 * list throws. The fields are mapped into an AllEleVehicleResponseDTO so updateViewData can be
	 * shared with the other channel. The weight gets the same /1000 conversion, e.g. "2350"
	 * becomes "2.3500", and the date is parsed with the pattern "yyyy-MM-dd HH:mm:ss".
	 */
	private void queryVehicleCertificateInfoFromLqpt(String vehicleIdCode, String salerTaxNo) {
		QueryVehicleCertificateInfoRequest request = new QueryVehicleCertificateInfoRequest();
		request.setNsrsbh(salerTaxNo);
		request.setClsbdh(vehicleIdCode);
		LqptService lqptService = new LqptService();
		LqptResponse response = lqptService.send(request);
		if(!response.success()) {
			throw new KDBizException(String.format(ResManager.loadKDString("车辆合格证信息查询失败：%s。",
					"VehicleInvoiceFormPlugin_25",
					"imc-sim-formplugin"),response.getDescription()));
		}
		QueryVehicleCertificateInfoResponse responseData = (QueryVehicleCertificateInfoResponse) response.getData();
		if(responseData == null || responseData.getClsbdhList() == null || responseData.getClsbdhList().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("未查询到车辆合格证信息。",
					"VehicleInvoiceFormPlugin_26",
					"imc-sim-formplugin"));
		}
		QueryVehicleCertificateInfoResponse.VehicleCertificateInfo vehicleInfo = (QueryVehicleCertificateInfoResponse.VehicleCertificateInfo) responseData.getClsbdhList().get(0);
		
		// 合格证可开具机动车发票标志：Y/N
		if ("N".equals(vehicleInfo.getKkjjdcfpbz())) {
			throw new KDBizException(String.format(ResManager.loadKDString("合格证不可可开具机动车发票，原因：%s。",
					"VehicleInvoiceFormPlugin_27",
					"imc-sim-formplugin"), vehicleInfo.getBkkjjdcfpyyms()));
		}
		AllEleVehicleResponseDTO data = new AllEleVehicleResponseDTO();
		data.setChassisNo(vehicleInfo.getClsbdh());
		data.setModel(vehicleInfo.getCpxh1());
		data.setComplianceNo(vehicleInfo.getHgzbh());
		data.setImportNo(vehicleInfo.getJkzmsh());
		data.setEngineNo(vehicleInfo.getFdjhm());
		data.setManufacturer(vehicleInfo.getScqymc());
		data.setVehicleCapacity(vehicleInfo.getXcrs());
		data.setVehicleType(vehicleInfo.getClmc());
		data.setVehicleUuid(vehicleInfo.getJdctzclsbdhuuid());
		data.setMfgImportDate(DateUtils.stringToDate(vehicleInfo.getClzzrq(),"yyyy-MM-dd HH:mm:ss"));
		if (StringUtils.isNotBlank(vehicleInfo.getEdzzl())) {
			//单位转换
			data.setVehicleWeight(new BigDecimal(vehicleInfo.getEdzzl()).divide(new BigDecimal("1000"),4,RoundingMode.HALF_UP).toPlainString());
		}
		updateViewData(data);
		// This path has no separate vehicle name, so vehiclename is taken from the vehicle type
		// when one was returned.
		if (StringUtils.isNotBlank(data.getVehicleType())) {
			this.getModel().setValue("vehiclename", data.getVehicleType());
		}
		updateViewFromVehicleInfo(data);
	}

	/**
	 * Without a vehicle type there is nothing to match, so the method returns. Otherwise it loads
	 * the bdm_vehicle_info record with that type for the form's org and, if one exists, merges its
	 * tax data into the model.
	 */
	private void updateViewFromVehicleInfo(AllEleVehicleResponseDTO data) {
		if (StringUtils.isBlank(data.getVehicleType())) {
			return;
		}
		QFilter filter = new QFilter("vehicletype","=",data.getVehicleType())
				.and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")));
		// 加载机动车信息
		DynamicObject vehicle = BusinessDataServiceHelper.loadSingle("bdm_vehicle_info",
				PropertieUtil.getAllPropertiesSplitByComma("bdm_vehicle_info", true),
				filter.toArray());
		if (vehicle != null) {
			updateViewFromEleVehicleInfo(vehicle);
		}
	}

	/**
	 * Only non-blank response values are written, so a partial response keeps whatever the user
	 * already entered in the other fields.
	 */
	private void updateViewData(AllEleVehicleResponseDTO data) {
		if(StringUtils.isNotBlank(data.getModel())) {
			this.getModel().setValue("brandmodel", data.getModel());
		}
		if(StringUtils.isNotBlank(data.getOrigin())) {
			this.getModel().setValue("producingarea", data.getOrigin());
		}
		if(StringUtils.isNotBlank(data.getComplianceNo())) {
			this.getModel().setValue("certificatenum", data.getComplianceNo());
		}
		if(StringUtils.isNotBlank(data.getImportNo())) {
			this.getModel().setValue("importcertificate", data.getImportNo());
		}
		if(StringUtils.isNotBlank(data.getEngineNo())) {
			this.getModel().setValue("enginenum", data.getEngineNo());
		}
		if(StringUtils.isNotBlank(data.getChassisNo())) {
			this.getModel().setValue("vehicleidcode", data.getChassisNo());
		}
		if(StringUtils.isNotBlank(data.getVehicleWeight())) {
			this.getModel().setValue("totalton", data.getVehicleWeight());
		}
		if(StringUtils.isNotBlank(data.getVehicleCapacity())) {
			this.getModel().setValue("limitepeople", data.getVehicleCapacity());
		}
		if(StringUtils.isNotBlank(data.getTaxationVoucher())) {
			this.getModel().setValue("overtaxcode", data.getTaxationVoucher());
		}
		if(StringUtils.isNotBlank(data.getVehicleType())) {
			this.getModel().setValue("vehicletype", data.getVehicleType());
		}
		if(StringUtils.isNotBlank(data.getVehicleName())) {
			// When config nameOvrrideType is "1", the vehicle name also overwrites vehicletype;
			// this runs after vehicletype was set above, so the name wins.
			this.getModel().setValue("vehiclename", data.getVehicleName());
			//配置nameOvrrideType为1时，用车辆名称覆盖车辆类型
			if("1".equals(ImcConfigUtil.getValue("sim_vatinvoice_vehicles", "nameOvrrideType"))){
				this.getModel().setValue("vehicletype", data.getVehicleName());
			}
		}
		if(StringUtils.isNotBlank(data.getManufacturer())) {
			this.getModel().setValue("producingname", data.getManufacturer());
		}
		if(StringUtils.isNotBlank(data.getVehicleUuid())) {
			this.getModel().setValue("uuid", data.getVehicleUuid());
		}
		if(StringUtils.isNotBlank(data.getBusinessNo())) {
			this.getModel().setValue("commodityinspectionnum", data.getBusinessNo());
		}
		if(StringUtils.isNotBlank(data.getMfgImportDate())) {
			this.getModel().setValue("mfgImportDate", data.getMfgImportDate());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// updateVehicleInfo sets this flag while it copies vehicle data. Without the guard, its
		// own setValue calls would re-enter the handlers below, e.g. clearing vehicletype would
		// call updateVehicleInfo(null) again. The guard also skips setAllCaption.
		if(StringUtils.isNotBlank(this.getPageCache().get("doNotChangeProperty"))){
			return;
		}
		switch (e.getProperty().getName()) {
		case "jqbh":
			// A new device triggers a fresh query of the next code and number.
			setNextInvoiceCodeNo();
			break;
		// Changes to either total or tax rate recompute tax and net amount from the tax-inclusive
		// total.
		case "totalamount":
			calcTaxAndInvoiceAmount();
			break;
		case "taxrate":
			calcTaxAndInvoiceAmount();
			break;
		case "vehicletype":
			// 车辆型号清空时，清空车辆信息
			if (StringUtils.isBlank((String) this.getModel().getValue("vehicletype"))) {
				updateVehicleInfo(null);
			}
			break;
		case "invoicetype":
			// editInvoiceType may set buyerproperty to "0", which lqptVehicleInvoiceShow then
			// reads, so this order matters.
			editInvoiceType(e);
			lqptVehicleInvoiceShow();
			break;
		case "issueway":
			long orgId = getOrgId();
			SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

			//判断二手车企业、开票方：反向，不允许
			Object nature = this.getModel().getValue("usedcarenterprisenature");
			Object issueWay = this.getModel().getValue("issueway");
			// Reverse issuing is refused for a used-car market ("07"): issueway is put back to
			// "0", and the return skips changeIssueWay and setAllCaption for this event.
			if("1".equals(issueWay) && "07".equals(nature)) {
				this.getModel().setValue("issueway", "0");
				this.getView().showTipNotification(ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票",
						"VehicleInvoiceValidator_71", "imc-sim-formplugin"));
				return;
			}

			changeIssueWay(saleInfo);
			break;
		case "usedcarenterprisenature":
			//判断二手车企业、开票方：反向，不允许
			Object nature_n = this.getModel().getValue("usedcarenterprisenature");
			Object issueWay_n = this.getModel().getValue("issueway");
			// The same rule enforced from the nature side: choosing "07" while issueway is "1"
			// resets the nature to "08".
			if("1".equals(issueWay_n) && "07".equals(nature_n)) {
				this.getModel().setValue("usedcarenterprisenature", "08");
				this.getView().showTipNotification(ResManager.loadKDString("二手车市场企业只能选择正向开票，不支持反向开票",
						"VehicleInvoiceValidator_71", "imc-sim-formplugin"));
				return;
			}

			long orgId_n = getOrgId();
			SaleInfo saleInfo_n = TaxUtils.getSaleInfoByOrg(orgId_n);
			changeIssueWay(saleInfo_n);
			break;
		case "buyerproperty":
			Object buyerProperty = this.getModel().getValue("buyerproperty");
			if ("1".equals(buyerProperty)) {
				this.getView().setVisible(Boolean.TRUE,"buyernation","buyercardtype");
				this.getView().setEnable(Boolean.TRUE,"buyernation","buyercardtype");
			}
			lqptVehicleInvoiceShow();
			break;
		case "salerproperty":
			Object salerProperty = this.getModel().getValue("salerproperty");
			if ("1".equals(salerProperty)) {
				this.getView().setVisible(Boolean.TRUE,"nation","cardtype");
				this.getView().setEnable(Boolean.TRUE,"nation","cardtype");
			}
			break;
		default:
			break;
		}

		// Runs after every property change that did not return early, so captions follow the
		// current type, issue way and buyer type.
		setAllCaption();
	}

	private void editInvoiceType(PropertyChangedArgs e) {
		// 获取发票类型
		Object newValue = e.getChangeSet()[0].getNewValue();
		long orgId = getOrgId();
		// 纸质机动车发票绑定机器编号，其余类型设置数电账号
		if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(newValue)) {
			EquipmentUtil.bindDevNoByOrg(this,"jqbh",orgId,null);
			this.getModel().setValue("account", null);
			this.getModel().setValue("version", "1");
		} else {
			initAccountListAndSetDefault();
			this.getModel().setValue("jqbh", null);
		}
		// 如果是二手车,设置开票人
		Object invoiceType = this.getModel().getValue("invoicetype");
		// 设置销方信息
		SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

		setIssuerInfo(invoiceType, saleInfo);

		// Issuer and party data are rebuilt from the org after every type change, which clears any
		// buyer typed earlier.
		setBuyerAndSalerInfo(saleInfo);

		// The used-car nature is derived from the org's enterprise record. It defaults to "08"; a
		// tobaccomark of "8" keeps "08" and "9" gives "07". With no org or no enterprise record,
		// "08" stays.
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			// 判断二手车企业类型
			String usedCarEnterpriseNature = "08";
			DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
			if (null != org) {
				QFilter filter = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
				DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_info",
						PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_info", true), filter.toArray());
				// Only the first enterprise record matching the org's epinfo is used.
				if (epInfos.length > 0) {
					String tobaccoMark = epInfos[0].getString("tobaccomark");
					if ("8".equals(tobaccoMark)) {
						usedCarEnterpriseNature = "08"; //二手车 - 二手车企业
					}
					if ("9".equals(tobaccoMark)) {
						usedCarEnterpriseNature = "07"; //二手车 - 二手车市场
					}
				}
			}
			this.getModel().setValue("usedcarenterprisenature", usedCarEnterpriseNature);
			//二手车发票显示买方电话
			this.getView().setVisible(Boolean.TRUE, "buyerphone");
		}

		if (InvoiceUtils.isAllEVehicleInv((String) invoiceType)) {
			this.getView().setVisible(Boolean.TRUE, QUERY_VEHICLE_IDCODE);
		} else {
			this.getView().setVisible(Boolean.FALSE, QUERY_VEHICLE_IDCODE);
		}
		// All-E vehicle types with no buyer name yet start with buyerproperty "0".
		if(InvoiceUtils.isAllEVehicleInv((String) invoiceType) && (null == this.getModel().getValue("buyername") || "".equals(this.getModel().getValue("buyername")))) {
			this.getModel().setValue("buyerproperty", "0");
		}
	}

	/**
	 * 二手车发票填充卖方和买方信息
	 * 
	 * @param saleInfo
	 */
	private void setBuyerAndSalerInfo(SaleInfo saleInfo) {
		changeIssueWay(saleInfo);
	}

	/**
	 * Appends "整" when the uppercase text ends with "圆", so whole amounts read "…圆整" while amounts
	 * with smaller units keep their own ending.
	 */
	private String toChinese(String str) {
		String upStr = ConvertUpMoneyUtils.toChinese(str);
		if (upStr.endsWith("圆")) {
			upStr = upStr + "整";
		}
		return upStr;
	}

	/**
	 * The uppercase total is refreshed first. A null or zero total then returns and leaves
	 * totaltax and invoiceamount at their previous values. Otherwise tax comes from TaxCalcUtil,
	 * and invoiceamount is total minus tax rounded HALF_UP to 2 places; e.g. total 1130.00 with
	 * tax 130.00 gives 1000.00.
	 */
	private void calcTaxAndInvoiceAmount() {
		// 发票金额大写
		setTotalAmountUp();

		BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
		if (MathUtils.isNullOrZero(totalAmount)) {
			return;
		}
		String taxRate = (String) this.getModel().getValue("taxrate");
		BigDecimal tax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, taxRate, true);
		this.getModel().setValue("totaltax", tax);
		this.getModel().setValue("invoiceamount", totalAmount.subtract(tax).setScale(2, RoundingMode.HALF_UP));
	}

	/**
	 * A null or zero total is shown as the uppercase of "0.00"; updateView pushes the new text to
	 * the client.
	 */
	private void setTotalAmountUp() {
		BigDecimal totalAmount = (BigDecimal) this.getModel().getValue("totalamount");
		this.getModel().setValue("totalamountstr",
				toChinese(MathUtils.isNullOrZero(totalAmount) ? "0.00" : totalAmount.toString()));
		this.getView().updateView("totalamountstr");
	}

	/**
	 * 更新车辆信息
	 * 
	 * @param vehicle
	 */
	private void updateVehicleInfo(DynamicObject vehicle) {
		try {
			this.getPageCache().put("doNotChangeProperty", "doNotChangeProperty");
			//只有金三的机动车根据机动车信息更新所有的字段
			if(InvoiceUtils.isAllEVehicleInv((String) this.getModel().getValue("invoicetype"))) {
				if(vehicle == null) {
					return;
				}
				updateViewFromEleVehicleInfo(vehicle);
				return;
			}
			
			if (vehicle != null) {
				updateVehicleTypeBaseInfo(vehicle);
			} else {
				setVehicleInfoNull("vehicletype", "brandmodel", "producingarea", "producingname","taxrate", "goodscode", "zerotaxmark",
						"taxpremark", "zzstsgl");
			}
		} finally {
			this.getPageCache().remove("doNotChangeProperty");
		}
	}

	/**
	 * Tax fields are always overwritten, while descriptive fields are filled only when blank, so
	 * values from the online lookup take priority. Tax is recomputed explicitly because
	 * propertyChanged may be silenced by the flag at this point.
	 */
	private void updateViewFromEleVehicleInfo(DynamicObject vehicle) {
		this.getModel().setValue("taxrate", vehicle.get("taxrate"));
		this.getModel().setValue("goodscode", vehicle.getDynamicObject("goodscode").getString("mergecode"));
		this.getModel().setValue("zerotaxmark", vehicle.get("zerotaxmark"));
		this.getModel().setValue("taxpremark", vehicle.get("taxpremark"));
		this.getModel().setValue("zzstsgl", vehicle.get("zzstsgl"));
		if(StringUtils.isBlank((Object) this.getModel().getValue("vehicletype"))) {
			this.getModel().setValue("vehicletype", vehicle.get("vehicletype"));
		}
		if(StringUtils.isBlank((Object) this.getModel().getValue("brandmodel"))) {
			this.getModel().setValue("brandmodel", vehicle.get("brandmodel"));
		}
		if(StringUtils.isBlank((Object) this.getModel().getValue("producingarea"))) {
			this.getModel().setValue("producingarea", vehicle.get("producingarea"));
		}
		if(StringUtils.isBlank((Object) this.getModel().getValue("producingname"))) {
			this.getModel().setValue("producingname", vehicle.get("producingname"));
		}
		calcTaxAndInvoiceAmount();
	}

	/**
	 * Overwrites every vehicle field with the record's value, then recomputes tax for the same
	 * reason as above.
	 */
	private void updateVehicleTypeBaseInfo(DynamicObject vehicle) {
		this.getModel().setValue("vehicletype", vehicle.get("vehicletype"));
		this.getModel().setValue("brandmodel", vehicle.get("brandmodel"));
		this.getModel().setValue("producingarea", vehicle.get("producingarea"));
		this.getModel().setValue("producingname", vehicle.get("producingname"));
		this.getModel().setValue("taxrate", vehicle.get("taxrate"));
		this.getModel().setValue("goodscode", vehicle.getDynamicObject("goodscode").getString("mergecode"));
		this.getModel().setValue("zerotaxmark", vehicle.get("zerotaxmark"));
		this.getModel().setValue("taxpremark", vehicle.get("taxpremark"));
		this.getModel().setValue("zzstsgl", vehicle.get("zzstsgl"));
		calcTaxAndInvoiceAmount();
	}

	private void setVehicleInfoNull(String... keys) {
		for (String key : keys) {
			this.getModel().setValue(key, null);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the openinvoice operation is checked; it is cancelled when checkInvoiceOrPreview
		// reports a problem.
		super.beforeDoOperation(args);
		// 操作标识不为空，且值为开票操作，则触发开票逻辑。
		if (StringUtils.equalsIgnoreCase(OPENINVOICE, ((FormOperate) args.getSource()).getOperateKey())) {
			args.setCancel(checkInvoiceOrPreview());
		}
	}
	
	/**
	 * Returns true to block issuing or preview. The issuing tax number is the seller's, or the
	 * issuer's for used-car types. A direct Lqpt issuer returns false at once, skipping the
	 * account, login and uuid checks.
	 */
	private boolean checkInvoiceOrPreview() {
		JSONObject json = new JSONObject();
		json.put("salertaxno", this.getModel().getValue("salertaxno"));
		String invoiceType = (String) this.getModel().getValue("invoicetype");
		String issueTaxNo = (String) this.getModel().getValue("salertaxno");
		if (InvoiceUtils.isUsedCarInvoice(invoiceType)) {
			issueTaxNo = (String) this.getModel().getValue("issuetaxno");
		}
		//查询是否是直连的厂商
		if(EnterpriseHelper.isDirectLqptChannel(issueTaxNo)) {
			return false;
		}
		// 通过缓存判断是否配置模拟开票
		boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", issueTaxNo));
		// Without mock config, all-E vehicle and used-car types need an account selected first.
		if (!isVirtual && StringUtils.isBlank((Object) this.getModel().getValue("account")) && (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“数电账号”。",
					"VehicleInvoiceFormPlugin_12", "imc-sim-formplugin"), 7000);
			return true;
		}

		if(InvoiceUtils.isAllEVehicleInv(invoiceType)){
			// 数电账号 用于判断登录信息
			json.put("account", this.getModel().getValue("account"));
			// The login check receives the seller tax number and account in the JSON; when login
			// is needed the operation is blocked.
			if (AllEleServiceHelper.isNeedLogin(this, json)) {
				return true;
			}

			//查询车辆uuid
			String vehicleType = (String) this.getModel().getValue("vehicletype");
			// The uuid is fetched only when a vehicle type is set and no uuid is stored. It uses
			// the same request as queryVehicleInfo, and a failed call throws, which aborts the
			// operation.
			if(StringUtils.isNotBlank(vehicleType)){
				if(StringUtils.isBlank((Object) this.getModel().getValue("uuid"))){
					AllEleVehicleRequestDTO requestDto = new AllEleVehicleRequestDTO();
					String account = (String) this.getModel().getValue("account");
					String salerTaxNo = (String) this.getModel().getValue("salertaxno");

					requestDto.setAccount(account);
					requestDto.setChassisNo((String) this.getModel().getValue("vehicleidcode"));
					if (InvoiceUtils.isAllEPaperVehicleInvoice(invoiceType)){
						requestDto.setInvoiceType("12");
					}else{
						requestDto.setInvoiceType("83");
					}
					requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
					AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(salerTaxNo, requestDto,
							AllEleVehicleResponseDTO.class);
					if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())){
						this.getModel().setValue("uuid", response.getData().getVehicleUuid());
					} else {
						throw new KDBizException(
								String.format(ResManager.loadKDString("查询机动车uuid失败:%s",
										"VehicleInvoiceFormPlugin_6",
										"imc-sim-formplugin"), response.getDescription()));
					}
				}
			}
		}
		return false;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (OPENINVOICE.equals(operateKey)) {
			try {
				OperationResult result = afterDoOperationEventArgs.getOperationResult();
				if (result.isSuccess()) {
					this.getView().showLoading(new LocaleString(
							ResManager.loadKDString("正在开票中", "VehicleInvoiceFormPlugin_2",
									"imc-sim-formplugin")));
					// The default operation message is suppressed because this method reports the
					// outcome itself.
					result.setShowMessage(false);

					Object vehicleId = result.getSuccessPkIds().get(0);
					DynamicObject vehicle = BusinessDataServiceHelper.loadSingle(vehicleId, "sim_vatinvoice_vehicles");
					
					String invoiceType = vehicle.getString("invoicetype");
					// Computed from the saved invoice before issuing, so the paper-type print
					// branch is chosen by the stored type.
					boolean isGold3VehicleInv = InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType);
					// 开具发票
					VehicleInvoiceIssueResponseDTO response = IssueVehicleInvoiceServiceImpl.issueAllVehicleInvoice(vehicle);
					// 操作处理
					IssueInvoiceService.handleVehicleInvoiceIssueResponse(response,  vehicle);

					if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
						this.getView().invokeOperation("refresh");
						this.getView()
								.showSuccessNotification(ResManager.loadKDString("提交开票成功。",
										"VehicleInvoiceFormPlugin_9",
										"imc-sim-formplugin"));
						resetView();
					}else if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) && isGold3VehicleInv) {
						this.getView().invokeOperation("refresh");
						// 开票成功后，弹出打印窗口
						IssueInvoiceService.openPrintDialog(this, vehicle);
						resetView();
					} else if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
						this.getView().invokeOperation("refresh");
						this.getView()
								.showSuccessNotification(ResManager.loadKDString("开票成功。",
										"VehicleInvoiceFormPlugin_10",
										"imc-sim-formplugin"));
						resetView();
					} else {
						this.getView().showErrorNotification(response.getDescription());
					}

				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				this.getView().showErrorNotification(e.getMessage());
			} finally {
				this.getView().hideLoading();
			}
		}
	}

	/**
	 * 开票完成后或打印机动车发票需将界面设为不可编辑
	 */
	private void resetView() {
		// Hides the issuing controls and disables the five edit panels so an issued or printed
		// invoice cannot be changed from this form.
		this.getView().setVisible(false, "openinvoice","queryvehicleidcode","refresh");
		this.getView().setEnable(false, "flexpanelap","flexpanelap3","flexpanelap4","flexpanelap6","flexpanelap5");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 是否有返回值
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "close_call_back_buyer_name": {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			// Only the four fields read by the title update are loaded.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_invice_title_strate",
					String.join(",", "name", "buyertype", "idcode", "taxno"));

			updateBuyerTitleView(dynamicObject);
			break;
		}
		case "close_call_back_seller_name": {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_invice_title_strate",
					String.join(",", "name", "buyertype", "idcode", "taxno"));

			updateSalerTitleView(dynamicObject);
			break;
		}
		case "bdm_vehicle_info": {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			DynamicObject vehicleInfo = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bdm_vehicle_info");
			// Goes through updateVehicleInfo so the property-change guard is active while fields
			// are copied.
			updateVehicleInfo(vehicleInfo);
			break;
		}
		case "callback_sim_invoice_print_confirm":{
			// 发票打印确认之后，处理业务
			IssueInvoiceHelper.handleInvoicePrinterConfirm(this,closedCallBackEvent);
			break;
		}
		case SIM_FILL_VIHICLE_CODE: {
			String vihicleCode = (String) closedCallBackEvent.getReturnData();
			if (StringUtils.isNotBlank(vihicleCode)) {
				queryVehicleInfo(vihicleCode);
			}
			break;
		}
		case "goodscode": {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "er_taxclasscode");
			if (null != obj) {
				this.getModel().setValue("goodscode", obj.getString("mergecode"));
				BigDecimal taxRate = obj.getBigDecimal("taxrate");
				Object invoiceType = this.getModel().getValue("invoicetype");
				String standardTaxRate = TaxRate.getRateStr(taxRate);
				// The standard rate string from the tax class is applied unless
				// isAllEPapperUsedCarInvoice accepts the type, in which case the current rate
				// stays.
				if(!InvoiceUtils.isAllEPapperUsedCarInvoice((String) invoiceType)) {
					this.getModel().setValue("taxrate", standardTaxRate);
				}
			}
			break;
		}
		case "buyeraddr":{
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");

			Pair<String, String> addrPhonePair = AddressSplitHelper
					.splitAddressAndTel(object.getString("invoiceaddr"));
			this.getView().getModel().setValue("buyeraddr", addrPhonePair.getKey());
			this.getView().getModel().setValue("buyerphone", addrPhonePair.getValue());
			break;
		}
		case "saleraddress":{
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");

			Pair<String, String> bankAndAccPair = AddressSplitHelper
					.splitBankAndName(object.getString("openuserbank"));
			// Used-car invoices take only the address and phone from the setting; the seller bank
			// fields are left as they are.
			if (!InvoiceUtils.isUsedCarInvoice(this.getModel().getValue("invoicetype"))) {
				this.getView().getModel().setValue("salerbankname", bankAndAccPair.getKey());
				this.getView().getModel().setValue("saleraccount", bankAndAccPair.getValue());
			}

			Pair<String, String> addrPhonePair = AddressSplitHelper
					.splitAddressAndTel(object.getString("invoiceaddr"));
			this.getView().getModel().setValue("saleraddress", addrPhonePair.getKey());
			this.getView().getModel().setValue("salerphone", addrPhonePair.getValue());
			break;
		}
		case "issueaddress":{
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
			DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");

			Pair<String, String> bankAndAccPair = AddressSplitHelper
					.splitBankAndName(object.getString("openuserbank"));
			this.getView().getModel().setValue("issuebankname", bankAndAccPair.getKey());
			this.getView().getModel().setValue("issuebankaccount", bankAndAccPair.getValue());

			Pair<String, String> addrPhonePair = AddressSplitHelper
					.splitAddressAndTel(object.getString("invoiceaddr"));
			this.getView().getModel().setValue("issueaddress", addrPhonePair.getKey());
			this.getView().getModel().setValue("issuephone", addrPhonePair.getValue());
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * 更新卖方信息,卖方只存在二手车
	 * 
	 * @param dynamicObject
	 */
	private void updateSalerTitleView(DynamicObject dynamicObject) {
		// A title with buyertype "2" supplies its idcode as the tax number; every other type
		// supplies taxno.
		this.getModel().setValue("salername", dynamicObject.get("name"));
		// 如果是自然人，使用证件号码
		String taxNo = "2".equals(dynamicObject.getString("buyertype")) ? dynamicObject.getString("idcode")
				: dynamicObject.getString("taxno");
		this.getModel().setValue("salertaxno", taxNo);
	}
	
	/**
	 * 更新买方信息
	 * 
	 * @param dynamicObject
	 */
	private void updateBuyerTitleView(DynamicObject dynamicObject) {
		// Same tax-number choice as for the seller. With version "0" the number is copied into
		// buyercardno as well. For used-car and vehicle types, buyertype 1, 2 and 3 map to
		// buyerproperty "0", "1" and "2"; any other buyertype leaves buyerproperty unchanged.
		this.getModel().setValue("buyername", dynamicObject.get("name"));
		// 如果是自然人，使用证件号码
		String taxNo = "2".equals(dynamicObject.getString("buyertype")) ? dynamicObject.getString("idcode")
				: dynamicObject.getString("taxno");
		this.getModel().setValue("buyertaxno", taxNo);
		//版本为0时，同时设置买方证件号码
		if ("0".equals(this.getModel().getValue("version"))) {
			this.getModel().setValue("buyercardno", taxNo);
		}
		//二手车、机动车买方类型设置
		if(InvoiceUtils.isUsedCarInvoice(this.getModel().getValue("invoicetype")) || InvoiceUtils.isVehicleInvoice((String)this.getModel().getValue("invoicetype"))) {
			//抬头类型 1单位 2自然人 3其他
			if("1".equals(dynamicObject.getString("buyertype"))) {
				this.getModel().setValue("buyerproperty", "0");
			}
			if("2".equals(dynamicObject.getString("buyertype"))) {
				this.getModel().setValue("buyerproperty", "1");
			}
			if("3".equals(dynamicObject.getString("buyertype"))) {
				this.getModel().setValue("buyerproperty", "2");
			}
		}
	}

	/**
	 * Does nothing for a blank jqbh or for device type "3", which the comment says loads slowly.
	 * Otherwise it posts GETTAXDISKINFO to the device's component URL. A failed response shows its
	 * description, a returned number equal to "00000000" leaves the fields alone, and a usable one
	 * fills code, number and issue time now. Exceptions are shown, not rethrown.
	 */
	private void setNextInvoiceCodeNo() {
		// 获取当前机器编号
		String jqbh = (String) this.getModel().getValue("jqbh");
		if (StringUtils.isBlank(jqbh)) {
			return;
		}
		// 获取设备类型
		String equipmentType = DeviceUtil.getDevType(jqbh);
		try {
			if ("3".equals(equipmentType)) { // 税盘需要频繁插拔,加载慢
				return;
			}

			ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETTAXDISKINFO.getCzlx(), null, null, null);
			ComponentResponse<MoudleDataDTO> response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(jqbh), JSON.toJSONString(request),
					MoudleDataDTO.class);

			if (!response.isSucess()) {
				this.getView().showErrorNotification(response.getDescription());
				return;
			}
			if ("00000000".equals(response.getResponse().getJdcfphm())) {
				return;
			}
			String invoiceCode = response.getResponse().getJdcfpdm();
			String invoiceNo = response.getResponse().getJdcfphm();
			this.getModel().setValue("invoicecode", invoiceCode);
			this.getModel().setValue("invoiceno", invoiceNo);
			this.getModel().setValue("issuetime", new Date());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			this.getView().showErrorNotification(
					String.format(ResManager.loadKDString("查询下一张发票代码号码失败：%s。",
							"VehicleInvoiceFormPlugin_5",
							"imc-sim-formplugin"), e.getMessage()));
		}
	}
	
	/**
	 * 发票预览
	 */
	private void invoicePreview() {
		// The preview uses an unsaved copy of the form data, so nothing is stored.
		DynamicObject invoiceDynamicObject = buildInvoice();
		IssueInvoiceHelper issueInvoiceHelper = new IssueInvoiceHelper();
		// 发票预览
		issueInvoiceHelper.invoicePreview(this, invoiceDynamicObject);
	}
	
	/**
	 * 构建发票对象
	 *
	 * @return invoiceDynamicObject
	 */
	private DynamicObject buildInvoice() {
		// Copies every property that has a control on this form and is not an entry. orderno is
		// set explicitly afterwards; code, number and issue time are blanked because a preview has
		// not been issued.
		DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
		IFormView view = this.getView();
		IDataEntityType entityType = invoiceDynamicObject.getDataEntityType();
		DataEntityPropertyCollection collect = entityType.getProperties();
		for (IDataEntityProperty property : collect) {
			String field = property.getName();
			Control control = this.getControl(field);
			if (control == null || (property instanceof EntryProp)) {
				continue;
			}
			invoiceDynamicObject.set(field, view.getModel().getValue(field));
		}
		invoiceDynamicObject.set("orderno", view.getModel().getValue("orderno"));
		invoiceDynamicObject.set("invoicecode", "");
		invoiceDynamicObject.set("invoiceno", "");
		invoiceDynamicObject.set("issuetime", null);
		return invoiceDynamicObject;
	}

	/**
	 * 数电机动车普票时，乐企渠道按买方类型控制买方国籍、证件号码、电话的显示<br>
	 */
	private void lqptVehicleInvoiceShow() {
		String salerTaxNo = (String) this.getModel().getValue("salertaxno");
		String invoiceType = (String) this.getModel().getValue("invoicetype");
		if(InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(invoiceType)) {
			if(EnterpriseHelper.isLqptOrLqptCombineChannel(salerTaxNo)) {
				Object buyerProperty = this.getModel().getValue("buyerproperty");
				if ("1".equals(buyerProperty)) {
					this.getView().setVisible(Boolean.TRUE,"buyernation", "buyercardno", "buyerphone");
				}else {
					this.getView().setVisible(Boolean.FALSE,"buyernation", "buyercardno", "buyerphone");
				}
			}else {
				this.getView().setVisible(Boolean.FALSE,"buyernation", "buyercardno", "buyerphone");
			}
		}
	}
}
