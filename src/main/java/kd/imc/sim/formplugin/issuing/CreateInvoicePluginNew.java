/*
 * Runs the single-invoice issuing form. On creation it fills the model from whichever sources the
 * show parameters name (a waiting-invoice record, an issue to copy, a blue invoice to reverse or a
 * scan-code record), or else sets up a fresh blue invoice, and then applies shared button and
 * display-field setup. Field edits reach propertyChanged, which hands them to helper controls and
 * then queues a client callback; that callback recomputes the header totals and the amount in
 * words. Dialogs opened from click and itemClick return through closedCallBack, keyed by action
 * id, and confirmations return through confirmCallBack. The page cache carries state between these
 * events: the waiting-invoice id, the scan id, the red source id and a flag that mutes
 * property-change handling.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.QueryTitleHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewChangeZSFSControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceNewScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePluginNewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeNewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

/**
 * @Description 单张开票插件
 */
public class CreateInvoicePluginNew extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {


    /**
     * Public list of fourteen item-entry field keys: goods identity, tax rate, tax, quantity, both
     * unit prices and both amounts. Guava's newArrayList builds an ordinary mutable ArrayList.
     */
    public static final List<String> FIELDS = Lists.newArrayList("goodsname", "goodsid", "spbm", "materialtype", "goodssimplename", "specification", "unit",
            "taxrate", "tax", "num", "unitprice", "taxunitprice", "amount", "taxamount");
    public static final String BILL_EDIT = "billEdit";
    public static final String FROM_COPY = "fromCopy";
    // 日志对象
    private static Log LOGGER = LogFactory.getLog(CreateInvoicePluginNew.class);

    /**
     * Page-cache key. While any non-blank value is stored under it, propertyChanged returns at
     * once. copy2ViewField sets it around its bulk writes to the display fields and removes it
     * afterwards.
     */
    public static final String DOES_NOT_CHANGE = "DOES_NOT_CHANGE";
    /**
     * Client callback name queued after every edit that can change item amounts. clientCallBack
     * answers it by summing the item rows into the header totals and disabling the tax cell on
     * every row again.
     */
    public static final String UPDATE_INVOICE_TOTAL_AMOUNT = "updateBillTotalAmount";
    /**
     * Key of the HTML custom control that takes the place of the plain buyer-name field on new
     * invoices. Its bound data always carries an input style, an event key and the buyer name.
     */
    private static final String CUSTOM_CONTROL_KEY = "epnamequery";
    private static final String REMAIN_INVOICE_NUM = "remaininvoicenum";
    private static final String CREDIT_QUOTA_VIEW = "creditquotaview";
    /**
     * Prefix of the confirmation callback id used by risk control. confirmCallBack matches it with
     * startsWith, so any suffix added by the risk service still reaches the unlock-and-issue path.
     */
    private static final String RISK_CONTROL_CHECK_CALLBACK = "risk_control_check_callback";
    /**
     * Used both as the toolbar item key and as the confirm-dialog callback id, so itemClick and
     * confirmCallBack both reach the save path with the same string.
     */
    private static final String FILL_AND_SAVE = "fillandsave";
    private static final String EDIT = "edit";
    /**
     * Form ids of the input-invoice lists searched for deduction evidence. getRimFormId picks one
     * of them, or the same id with the suffix _layout when that layout form exists.
     */
    private static final String rim_inv_electric = "rim_inv_electric";
    private static final String rim_inv_special = "rim_inv_special";
    private static final String rim_inv_ordinary = "rim_inv_ordinary";
    private static final String rim_inv_train_ele = "rim_inv_train_ele";
    private static final String rim_inv_custom = "rim_inv_custom";
    private static final String rim_inv_air_ele = "rim_inv_air_ele";
    /**
     * Field names inside those input-invoice forms. Customs declarations (evidence type 12) use
     * the tax-inclusive total and declaration number; the other forms use invoice_no, invoice_code
     * and total_amount.
     */
    private static final String rim_invoice_no = "invoice_no";
    private static final String rim_invoice_code = "invoice_code";
    private static final String rim_custom_total_amount = "total_tax_amount";
    private static final String rim_totalamount = "total_amount";
    private static final String rim_custom_invoice_no = "custom_declaration_no";

    /**
     * The four init paths are not exclusive. Each present parameter runs its own setup in the
     * fixed order batch, copy, red, scan, and only when none is present does the fresh
     * blue-invoice setup run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //批号默认值
        getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        //从开票批次显示联查待开流水页面
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object invoiceBatchFid = formShowParameter.getCustomParam("invoiceBatchShowFid");
        Object copyIssueId = formShowParameter.getCustomParam("copyissueid");
        Object redInvoiceFid = formShowParameter.getCustomParam("redInvoiceFid");
        Object scanPk = formShowParameter.getCustomParam("scan_pk");
        // Stays true only if all four custom parameters are blank.
        boolean newInitView = true;
        if (StringUtils.isNotBlank(invoiceBatchFid)) {
            newInitView = false;
            initWaitInv(invoiceBatchFid, formShowParameter);
        }
        if (StringUtils.isNotBlank(copyIssueId)) {
            newInitView = false;
            getView().setEnable(true, "inventorymark");
            CreateInvoiceNewCopyControl.initCopyIssueView(this, copyIssueId, getModel());
        }
        if (StringUtils.isNotBlank(redInvoiceFid)) {
            newInitView = false;
            initRedInvoiceFromBlueInvoice(redInvoiceFid);
        }
        // 扫码开票
        if (StringUtils.isNotBlank(scanPk)) {
            newInitView = false;
            initScanInvoiceView(scanPk);
        }
        if (newInitView) {
            initNewSingleIssue();
        }
        // Runs after every path, so the red/issue button choice and the card-type visibility
        // follow whatever issuetype and invoicetype the earlier steps left in the model.
        commonInit();

        // Copies the stored Y/N omission flags and row codes into their display fields while
        // property-change handling is muted.
        copy2ViewField(this);

        //数据重置
        getModel().setDataChanged(false);
    }

    /**
     * Prepares an invoice from a scan-code record. The record's fields are copied into the model
     * and then adjusted: organisation, buyer address and bank lines, seller data, then fresh
     * identifiers and cleared status fields.
     */
    private void initScanInvoiceView(Object scanPk) {

        //扫码开票入参
        getPageCache().put("scan_pk", String.valueOf(scanPk));
        //查询扫码实体
        DynamicObject scanDynamicObject = BusinessDataServiceHelper.loadSingle(scanPk, "sim_scan_invoice");

        //扫描项目默认值
        ModelUtil.setModelAndEntryValueFromDynamicObject(scanDynamicObject, this, false);
        IFormView view = getView();

        view.getModel().setValue("orgid", scanDynamicObject.getDynamicObject("org"));

        view.getModel().setValue("remark", "");

        // Address and phone are joined with one space into the single buyer address line; the bank
        // name and account are joined the same way.
        view.getModel().setValue("buyeraddr", scanDynamicObject.get("address") + " " + scanDynamicObject.get("invoicephone"));
        view.getModel().setValue("buyerbank", scanDynamicObject.get("bank") + " " + scanDynamicObject.get("bankaccount"));

        view.getModel().setValue("buyertype", "7");
        //单位信息
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue((scanDynamicObject).getDynamicObject("org"));
        // Seller name, tax number and related data come from the organisation on the scan record.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        CreateInvoiceNewBaseControl.initSellerData(this, saleInfo, false);
        CreateInvoiceNewBaseControl.setElePaperLable(this);
        CreateInvoiceNewBaseControl.initSpecialType(this);
        CreateInvoiceNewBaseControl.initJqbhAccount(this);
        CreateInvoiceNewControl.initDrawer(this);
        // Must follow the copy above, because the taxation style choices depend on the invoicetype
        // taken from the scan record.
        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(this, (String) getModel().getValue("invoicetype"));

        // 是否为全电
        boolean isPreview = InvoiceUtils.isAllEInvoice(getView().getModel().getValue("invoicetype"));
        // 全电发票提供合票预览按钮
        this.getView().setVisible(isPreview, "btnpreview");

        // A new order number is drawn every time the form is prepared, so reopening the page never
        // reuses one.
        String orderNo = UUID.next();
        LOGGER.info("单张开票预制orderNo_" + orderNo);
        getModel().setValue("orderno", orderNo);
        getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");

        CreateInvoiceNewControl.normalBlueInvoiceInitData(this);

        // Resets the issue metadata left by the copied record, so the new invoice starts with no
        // copy, source, download, print or void information.
        getModel().setValue("issuetime", new Date());
        getModel().setValue("buyertype", "0");
        getModel().setValue("billdate", new Date());
        getModel().setValue("invoicecopy", "");
        getModel().setValue("issuesource", "");
        getModel().setValue("downloadflag", "");
        getModel().setValue("printflag", "");
        getModel().setValue("abolishreason", "");
        getModel().setValue("buyertype", "0");
        getModel().setValue("cancelredlable", "0");
        getModel().setValue("batchbelong", UUID.getBatchNumber());
        getView().setVisible(Boolean.FALSE, "edit", "cancel");
        // Reads the organisation set above from orgid; with no organisation it returns without
        // changing the omission flags.
        showBankInPlugin(this);

    }

    /**
     * Prepares a red invoice that reverses the blue invoice with the given id. Its data is loaded
     * from sim_vatinvoice, the purchase-invoice parties are swapped, the type fields are locked,
     * and only the red button is left to issue it.
     */
    private void initRedInvoiceFromBlueInvoice(Object redInvoiceFid) {

        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle(redInvoiceFid, "sim_vatinvoice");

        // Purchase invoices offer only the electronic and paper ordinary types for the red
        // invoice; other special types use the shared red-type list.
        if (TaxUtils.isPurchaseInvoice(blueInvoiceDO.getString("specialtype"))) {
            Map<String, String> invTypeSelectMap = new HashMap<>();
            invTypeSelectMap.put(ResManager.loadKDString("电子普通发票", "CreateInvoiceRedControl_0", "imc-sim-service", new Object[0]),
                    "026");
            invTypeSelectMap.put(ResManager.loadKDString("纸质普通发票", "CreateInvoiceRedControl_1", "imc-sim-service", new Object[0]),
                    "007");
            ViewUtil.setDropDownViewData(this, "invoicetype", invTypeSelectMap);
        } else {
            ViewUtil.setDropDownViewData(this, "invoicetype", InvoiceUtils.getRedInvoiceType());
        }
        // Set before newRedInvoiceInitData so that helper sees the blue invoice's special type.
        getView().getModel().setValue("specialtype", blueInvoiceDO.getString("specialtype"));
        CreateInvoiceRedControl.newRedInvoiceInitData(blueInvoiceDO, this);
        //行类型为2的明细行重置为普通行
        DynamicObjectCollection items = getView().getModel().getEntryEntity("items");
        for (int i = 0; i < items.size(); i++) {
            if ("2".equals(items.get(i).getString("rowtype"))) {
                getView().getModel().setValue("rowtype", "0", i);
            }
        }
        CreateInvoicePropertyChangeNewControl.setPurchaseInvoiceCaption(this, getView());
        // 收购发票购销方互换
        if (InvoiceSpecialType.isPurchaseType(blueInvoiceDO.getString("specialtype"))) {
            getView().getModel().setValue("buyername", blueInvoiceDO.get("salername"));
            getView().getModel().setValue("buyertaxno", blueInvoiceDO.get("salertaxno"));
            getView().getModel().setValue("buyeraddr", blueInvoiceDO.get("saleraddr"));
            getView().getModel().setValue("buyerbank", blueInvoiceDO.get("salerbank"));

            getView().getModel().setValue("salername", blueInvoiceDO.get("buyername"));
            getView().getModel().setValue("salertaxno", blueInvoiceDO.get("buyertaxno"));
            getView().getModel().setValue("saleraddr", blueInvoiceDO.get("buyeraddr"));
            getView().getModel().setValue("salerbank", blueInvoiceDO.get("buyerbank"));

            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
            showDataMap.put("eventkey", "enable_title");
            showDataMap.put("buyername", getView().getModel().getValue("buyername"));
            //设置headhtml模拟输入框
            ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
        }
        //设置为红票
        getView().getModel().setValue("issuetype", IssueType.RED_INVOICE.getTypeCode());
        getView().setEnable(false, "specialtype", "taxedtype", "issuetype");
        getView().getModel().setValue("invoicetype", blueInvoiceDO.getString("invoicetype"));
        getView().getModel().setValue("orgid", blueInvoiceDO.getDynamicObject("orgid"));
        getView().getModel().setValue("buyerproperty", blueInvoiceDO.getString("buyerproperty"));
        // Equipment number and terminal number are taken from the blue invoice, in both the stored
        // fields and their display copies.
        CreateInvoiceNewBaseControl.setEquipmentAndTerminalNoByInvoiceDynamicObject(this, blueInvoiceDO);
        getView().getModel().setValue("jqbh", blueInvoiceDO.getString("jqbh"));
        getView().getModel().setValue("jqbhshow", blueInvoiceDO.getString("jqbh"));
        getView().getModel().setValue("terminalno", blueInvoiceDO.getString("terminalno"));
        getView().getModel().setValue("terminalnoshow", blueInvoiceDO.getString("terminalno"));
        getView().getModel().setValue("taxedtype", blueInvoiceDO.getString("taxedtype"));

        String orderNo = UUID.next();
        LOGGER.info("单张开票预制orderNo_" + orderNo);
        getModel().setValue("orderno", orderNo);
        getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        getModel().setValue("billdate", new Date());

        getModel().setValue("buyertype", "0");
        getModel().setValue("cancelredlable", "0");
        getModel().setValue("batchbelong", UUID.getBatchNumber());

        CreateInvoiceNewControl.initDrawer(this);

        getModel().setValue("issuetime", new Date());

        //隐藏按钮
        getView().setVisible(Boolean.FALSE, "cardtype", "btnflush", "cancel", "edit", "issueinv", "btnpreview");
        //暂存原始发票
        getView().getPageCache().put("redInvoiceFid", String.valueOf(redInvoiceFid));
        //显示红冲按钮
        getView().setVisible(Boolean.TRUE, "red");

    }

    /**
     * Shared setup run after every init path: locks the seller fields, locks every item tax cell,
     * switches to read-only when the lockButton cache is set, and picks which buttons are visible
     * from the current model.
     */
    private void commonInit() {
        getView().setEnable(false, "salername", "salertaxno");
        lockItemTax();
        String cache = getView().getPageCache().get("lockButton");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(cache)) {
            // A non-blank lockButton entry means read-only mode: issuing, preview, save, red and
            // insert are disabled, and so is the split container.
            getView().setEnable(false, "issueinv", "btnpreview", FILL_AND_SAVE, "red", "btninsert");
            getView().setEnable(false, "splitcontainerap");
        }
        Object issueType = getModel().getValue("issuetype");
        Object invoiceType = getModel().getValue("invoicetype");
        // Exactly one of red and issueinv is visible: red for a red invoice, issueinv for anything
        // else.
        boolean isShowRed = IssueType.RED_INVOICE.getTypeCode().equals(issueType);
        CreateInvoiceNewBaseControl.initSpecialType(this);
        getView().setVisible(isShowRed, "red");
        getView().setVisible(!isShowRed, "issueinv");
        // 是否为全电个人发票
        boolean isShowCardType = InvoiceUtils.isAllEInvoice(invoiceType) &&
                "02".equals(getModel().getValue("specialtype")) &&
                "1".equals(getModel().getValue("buyerproperty"));
        getView().setVisible(isShowCardType, "cardtype");
        // 是否扫码开票
        boolean isScanIssue = org.apache.commons.lang3.StringUtils.isNotBlank(getView().getPageCache().get("scan_pk"));
        getView().setVisible(isScanIssue, "btninsert");
    }

    /**
     * Disables the tax cell on every current item row. Rows added later start enabled, so addRow
     * and the UPDATE_INVOICE_TOTAL_AMOUNT callback lock them again.
     */
    private void lockItemTax() {
        DynamicObjectCollection items = getModel().getEntryEntity("items");
        for (int i = 0; i < items.size(); i++) {
            getView().setEnable(false, i, "tax");
        }
    }

    /**
     * Fresh blue-invoice setup. It shows the HTML buyer-name control, reuses the last cached
     * invoice type, falls back to the session organisation, and loads seller, device and drawer
     * defaults.
     */
    private void initNewSingleIssue() {
        getView().setVisible(Boolean.FALSE, "buyername");
        getView().setVisible(Boolean.TRUE, "epnamequery");
        // Marker in the page cache recording that this path ran.
        getView().getPageCache().put("initNewSingleIssue", "initNewSingleIssue");
        getView().setEnable(true, "taxedtype", "specialtype", "buyertaxno", "buyeraddr", "buyerbank", "buyername", "buyerproperty");
        // If the page cache already holds the last invoice type chosen, that type is preselected.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(getView().getPageCache().get("CACHE_KEY_LATEST_INVOICETYPE"))) {
            getModel().setValue("invoicetype", getView().getPageCache().get("CACHE_KEY_LATEST_INVOICETYPE"));
        }
        String orderNo = UUID.next();
        LOGGER.info("单张开票预制orderNo_" + orderNo);
        getModel().setValue("orderno", orderNo);
        getView().getModel().setValue("billno", "200_" + UUID.getBatchNumber() + "_0001");
        CreateInvoiceNewControl.normalBlueInvoiceInitData(this);
        // The organisation id comes from orgid when it is set and otherwise from the request
        // context. The same context id is written back into orgid so later reads find a value.
        long orgId = null == getModel().getValue("orgid") ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid"));
        if (null == getModel().getValue("orgid")) {
            getModel().setValue("orgid", RequestContext.get().getOrgId());
        }
        getModel().setValue("issuetime", new Date());
        getModel().setValue("buyertype", "0");
        getModel().setValue("billdate", new Date());
        getModel().setValue("invoicecopy", "");
        getModel().setValue("issuesource", "");
        getModel().setValue("downloadflag", "");
        getModel().setValue("printflag", "");
        getModel().setValue("abolishreason", "");
        getModel().setValue("batchbelong", UUID.getBatchNumber());

        // Must follow the orgid fallback, because seller data is looked up by that organisation.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        CreateInvoiceNewBaseControl.initSellerData(this, saleInfo, false);
        CreateInvoiceNewBaseControl.setElePaperLable(this);
        CreateInvoiceNewBaseControl.initSpecialType(this);
        CreateInvoiceNewBaseControl.initJqbhAccount(this);
        CreateInvoiceNewControl.initDrawer(this);
        CreateInvoiceNewBaseControl.initInvoiceTaxationStyle(this, (String) getModel().getValue("invoicetype"));
        //隐藏按钮
        getView().setVisible(Boolean.FALSE, "edit", "cancel", "btnflush");
        showBankInPlugin(this);
    }

    /**
     * 从开票批次显示联查待开流水页面
     *
     * @param invoiceBatchFid
     * @param formShowParameter
     */
    private void initWaitInv(Object invoiceBatchFid, FormShowParameter formShowParameter) {
        // Caches the waiting-invoice id. setNextInvoiceCodeNo skips number generation while it is
        // set, deleteRow keeps at least one row, and antiReplayControl checks the waiting-invoice
        // form.
        getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchFid));
        String waitFromBill = (String) formShowParameter.getCustomParam("waitFromBill");
        if (!StringUtils.isEmpty(waitFromBill)) {
            getPageCache().put("waitFromBill", waitFromBill);
        }
        // Loads the waiting invoice from sim_vatinvoice and copies its header and entries into the
        // model.
        DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(invoiceBatchFid, "sim_vatinvoice");

        ModelUtil.setModelAndEntryValueFromDynamicObject(waitInvoice, this, false);
        IFormView view = getView();

        CreateInvoiceNewBaseControl.setEquipmentAndTerminalNoByInvoiceDynamicObject(this, waitInvoice);
        String waitInvType = (String) getModel().getValue("invoicetype");
        // For all-electronic or electronic-paper invoices, initJqbhAccount may replace the
        // account. The account copied from the waiting invoice is saved first and put back if it
        // was non-blank.
        if (InvoiceUtils.isAllEInvoice(waitInvType) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
            String account = (String) getModel().getValue("account");
            CreateInvoiceNewBaseControl.initJqbhAccount(this);
            // 恢复原账户
            if (org.apache.commons.lang3.StringUtils.isNotBlank(account)) {
                getModel().setValue("account", account);
            }
        }
        // Makes the form read-only: every header property is disabled, and every property of every
        // item row is disabled per row, because the items entry is disabled cell by cell.
        DynamicObject viewEntity = view.getModel().getDataEntity();
        DataEntityPropertyCollection allProperty = viewEntity.getDataEntityType().getProperties();
        for (IDataEntityProperty property : allProperty) {
            if ("items".equals(property.getName())) {
                DynamicObjectCollection items = view.getModel().getEntryEntity("items");
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    IDataEntityType dataEntityType = item.getDataEntityType();
                    DataEntityPropertyCollection properties = dataEntityType.getProperties();
                    for (IDataEntityProperty itemProperty : properties) {
                        getView().setEnable(false, i, itemProperty.getName());
                    }
                }
            } else {
                getView().setEnable(false, property.getName());
            }
        }
        // Row editing, discount, copy, extra-info and the listed advanced-bar items are disabled
        // too, so the item list cannot be changed.
        getView().setEnable(false, "addrow", "itemdel", "newdiscountrow", "copyrow",
                "addextrainfo", "advconbaritemap10", "advconbaritemap7", "advconbaritemap8",
                "advconbaritemap2111", "advconbaritemap311", "advconbaritemap21",
                "advconbaritemap31", "advconbaritemap211", "advconbaritemap312",
                "advconbaritemap2", "advconbaritemap3", "advconbaritemap", "advconbaritemap1");
        getView().setVisible(false, "btnflush", "cancel", FILL_AND_SAVE);
        // Red waiting invoices show only the red button, and blue ones only the issue button.
        boolean isRed = InvoiceUtils.isRed(waitInvoice.getString("issuetype"));
        getView().setVisible(isRed, "red");
        getView().setVisible(!isRed, "issueinv");
        // 是否为全电
        boolean isPreview = InvoiceUtils.isAllEInvoice(getView().getModel().getValue("invoicetype"));
        // 全电票提供合票预览按钮
        this.getView().setVisible(isPreview, "btnpreview");

        //是否为卡票
        Object buyerProperty = getModel().getValue("buyerproperty");
        // Buyer property 0 always hides the card-type selector; other values leave its visibility
        // unchanged here.
        if ("0".equals(buyerProperty)) {
            getView().setVisible(Boolean.FALSE, "cardtype");
        }
        // Waiting invoices in status C or B also have their four omission checkboxes disabled.
        Object issueBillStatus = getModel().getValue("issuebillstatus");
        if ("C".equals(issueBillStatus) || "B".equals(issueBillStatus)) {
            // 待开流水状态为C或B时不展示编辑按钮
            getView().setVisible(Boolean.FALSE, "edit");
            getView().setEnable(false, "buyeraddresstelshow", "buyerbankshow", "saleraddresstelshow", "salerbankshow");
        }

        CreateInvoicePropertyChangeNewControl.setPurchaseInvoiceCaption(this, getView());

    }

    /**
     * 弹性域显示控制
     *
     * @param plugin
     */
    private void copy2ViewField(AbstractFormPlugin plugin) {
        // Mirrors stored values into display-only fields. Each Y/N omission flag becomes a boolean
        // checkbox (only Y gives true), and device numbers and per-row codes are copied across.
        // The DOES_NOT_CHANGE guard keeps these writes from running the change handlers.
        IDataModel model = plugin.getView().getModel();
        // 是否省略付款方开户行及账号：Y-是，取默认值付款方开户行及账号；N-否，取实际值付款方开户行及账号
        boolean buyerBankShow = "Y".equals(model.getValue("showbuyerbank"));
        model.setValue("buyerbankshow", buyerBankShow);
        // 是否省略付款方地址及电话：Y-是，取默认值付款方地址及电话；N-否，取实际值付款方地址及电话
        boolean buyerAddresTelShow = "Y".equals(model.getValue("showbuyeraddresstel"));
        model.setValue("buyeraddresstelshow", buyerAddresTelShow);
        // 是否省略销售方地址及电话：Y-是，取默认值销售方地址及电话；N-否，取实际值销售方地址及电话
        boolean showSalerAddresTel = "Y".equals(model.getValue("showsaleraddresstel"));
        model.setValue("saleraddresstelshow", showSalerAddresTel);
        // 是否省略销售方开户行及账号：Y-是，取默认值销售方开户行及账号；N-否，取实际值销售方开户行及账号
        boolean showSalerBank = "Y".equals(model.getValue("showsalerbank"));
        model.setValue("salerbankshow", showSalerBank);
        model.setValue("terminalnoshow", model.getValue("terminalno"));
        model.setValue("jqbhshow", model.getValue("jqbh"));

        DynamicObjectCollection items = model.getEntryEntity("items");
        // While this key is set, propertyChanged ignores every write, so copying into show fields
        // such as zzstsglshow or taxpremarkshow does not run their edit handlers.
        getView().getPageCache().put("DOES_NOT_CHANGE", "DOES_NOT_CHANGE");
        for (int i = 0; i < items.size(); i++) {
            // 增值税特殊管理 商品和服务
            model.setValue("zzstsglshow", model.getValue("zzstsgl", i), i);
            model.setValue("taxpremarkshow", model.getValue("taxpremark", i), i);
        }
        // 不动产销售
        DynamicObjectCollection estateItems = model.getEntryEntity("estatesales");
        // Each real-estate sale row's area unit has its inner space removed before it is shown.
        for (int i = 0; i < estateItems.size(); i++) {
            Object saletUnit = model.getValue("saleunit", i);
            saletUnit = convertsaleUnit(saletUnit);
            model.setValue("saleunitshow", saletUnit, i);
        }
        // 差旅
        DynamicObjectCollection travelItems = model.getEntryEntity("travelers");
        for (int i = 0; i < travelItems.size(); i++) {
            model.setValue("travelerseatclassshow", model.getValue("travelerseatclass", i), i);
        }
        getView().getPageCache().remove("DOES_NOT_CHANGE");
    }

    /**
     * Removes the inner space from the two spaced area units: "h ㎡" becomes "h㎡" and "k ㎡" becomes
     * "k㎡". Any other value, null included, is returned unchanged.
     */
    private static Object convertsaleUnit(Object saletUnit) {
        // 不动产销售面积单位去除空格
        if ("h ㎡".equals(saletUnit)) {
            saletUnit = "h㎡";
        }
        if ("k ㎡".equals(saletUnit)) {
            saletUnit = "k㎡";
        }
        return saletUnit;
    }

    /**
     * 页面数据绑定完成
     *
     * @param e
     */

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the model is bound to the page. It asks the client to call back
        // setNextInvoiceCodeNo, binds the HTML buyer control, refreshes the amount in words and
        // clears the changed flag.
        super.afterBindData(e);
        // Invoice number handling is deferred to clientCallBack so it runs after the page has
        // finished binding.
        this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
        initCustomControl();
        refreshBigTotalAmount(this);
        //数据重置
        getModel().setDataChanged(false);
    }

    /**
     * Toolbar dispatch. Row-changing items queue the totals callback, the issue and red items pass
     * risk control first, and preview and save follow their own checks.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {

            case "addrow":
                EntryGrid grid = this.getControl("items");
                // The grid's row count is used as the new row index. beforeAddRowCheck then
                // validates the row before it, index rowcount minus one.
                Object rowcount = grid.getEntryData().getData().get("rowcount");
                addRow(getView(), (Integer) rowcount);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);
                break;
            case "itemdel":
                deleteRow();
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);
                break;
            case "newdiscountrow":
                CreateInvoicePluginNewControl.addDiscountRow(this, getView());
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序;
                break;

            case "copyrow"://复制行
                CreateInvoicePluginNewControl.copyRow(this, getView());
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);
                break;
            // Issue and red share one path: risk control first, then vehicle unit prices, then
            // newSingleIssue with the issueinv key.
            case "issueinv":
            case "red":
                // A true result means risk control has stopped the issue, usually with its own
                // confirmation. A Yes answer re-enters through confirmCallBack.
                if (antiReplayControl()) {
                    return;
                }
                calcVehicleUnitPrice();
                new IssueInvoiceHelper().newSingleIssue(this, "issueinv");
                break;
            // Preview checks buyer field lengths and buyer property first. If a check fails, the
            // error is shown and no preview is built.
            case "btnpreview":
                // 计算车辆单价
                calcVehicleUnitPrice();
                // 合票预览
                ApiResult errorResult = dealCheckBuyerSellerInfoBySingleIssue(this);
                if (errorResult != null) {
                    this.getView().showErrorNotification(errorResult.getMessage());
                    break;
                }
                new IssueInvoiceHelper().newSingleIssue(this, "btnpreview");
                break;
            // Save: a form opened from an invoice batch saves at once; otherwise the user must
            // confirm first, and confirmCallBack performs the save on Yes.
            case FILL_AND_SAVE:
                // 计算车辆单价
                calcVehicleUnitPrice();
                // 从开票批次显示联查待开流水页面
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                Object invoiceBatchFid = formShowParameter.getCustomParam("invoiceBatchShowFid");
                if (StringUtils.isNotBlank(invoiceBatchFid)) {
                    IssueInvoiceHelper issueInvoiceHelper = new IssueInvoiceHelper();
                    issueInvoiceHelper.newSingleIssue(this, FILL_AND_SAVE);
                    break;
                }
                ViewUtil.openNormalConfirm(this,
                        ResManager.loadKDString("保存后，发票数据将提交至开票过程监控页面，可进入开票过程监控页面继续开票。是否保存?", "IssueInvoiceHelper_18", "imc-sim-formplugin",
                        new Object[0]), FILL_AND_SAVE);
                break;
            case EDIT:
                CreateInvoiceNewEditControl.clickEdit(this);
                break;
            case "btninsert":
                CreateInvoiceNewScanControl.insertDefaultItems(this);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);
                break;
            default:
                break;
        }
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Handles click events on fields. Each key opens a selection list or dialog whose action
        // id returns through closedCallBack.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 当前组织
        Object orgId = getOrgId();
        switch (key) {
            case "goodscode":
                // Only tax classification codes with sumitem equal to 0 are offered.
                QFilter taxClassQilter = new QFilter("sumitem", "=", "0");
                ViewUtil.openListPage(this, taxClassQilter, "er_taxclasscode", "choose_er_taxclasscode");
                break;
            case "goodsname":
                // Goods list filtered by the organisation in orgid.
                QFilter goodsInfoFilter = ImcBaseDataHelper.getGoodsInfoFilter(DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")));
                ViewUtil.openListPage(this, goodsInfoFilter, "bdm_goods_info", "choose_bdm_goodsInfo");
                break;
            case "saleraddr":
                // Seller address and bank choices are invoice settings whose tax number matches
                // the current seller tax number.
                QFilter qFilter = new QFilter("taxno", "=", getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            case "buyeraddr":
                // 自定义参数
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", orgId);
                customParams.put("name", getModel().getValue("buyername"));
                ViewUtil.openDialog(this, ResManager.loadKDString("购方抬头信息列表", "InvoiceOriginalFormPlugin_53", "imc-sim-formplugin", new Object[0]),
                        customParams, "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
                break;
            // Start and end place share one branch. The clicked key doubles as the close-callback
            // action id, so closedCallBack knows which freight column to fill.
            case "startplace":
                //出发地
            case "endplace": {
                // 目的地
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(showParameter);
                break;
            }
            // Same division picker for traveler rows; closedCallBack writes the result into the
            // travelers entry instead of freights.
            case "travelerstartplace":
                //出发地
            case "travelerendplace": {
                // 目的地
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                this.getView().showForm(showParameter);
                break;
            }
            // The electronic invoice number goes through openAlleInvoiceList, which can add an
            // invoice-type filter. The code and number fields and evidence numbers use
            // openInvoiceList, which does not.
            case "etaxinvoiceno":
                openAlleInvoiceList(key, control);
                break;
            case "deductioninvoicecode":
            case "deductioninvoiceno":
            case "evidenceno":
                openInvoiceList(key, control);
                break;
            case "extrainfoname":
                //自定义数据项
                ViewUtil.openListPage(this, ImcBaseDataHelper.getExtraInfoFilter(getOrgId()), "bdm_extra_info", "extrainfoname", true, true, null);
                break;
            default:
                break;
        }

    }

    /**
     * Opens the input-invoice list for the selected deduction row's evidence type, for the
     * electronic invoice number field. If the evidence type has no mapped form, a tip is shown
     * instead.
     */
    private void openAlleInvoiceList(String key, Control control) {
        QFilter invoiceFilter = getEvidenceInvoiceFilter(key);
        int selectRows = getSelectRows("deductions");
        String evidenceType = (String) getModel().getValue("evidencetype", selectRows);
        String rimFormId = getRimFormId(evidenceType, key);
        if (StringUtils.isBlank(rimFormId)) {
            getView().showTipNotification(ResManager.loadKDString("当前凭证类型暂不支持 F7 查询，请手工录入相关信息。", "InvoiceOriginalAllEDeductionPlugin_5", "imc-sim-formplugin", new Object[0]));
            LOGGER.error("未查到对应的进项表");
            return;
        }
        // Types 02 and 03 each add a filter on one fixed invoice_type id, so the list keeps only
        // that type of electronic invoice.
        if ("02".equals(evidenceType)) {
            invoiceFilter.and("invoice_type", "=", Long.valueOf(1376129725579325440L));
        } else if ("03".equals(evidenceType)) {
            invoiceFilter.and("invoice_type", "=", Long.valueOf(1376129501813207040L));
        }
        ViewUtil.openListPage(this, invoiceFilter, rimFormId, control.getKey(),
                true, false, null, null,
                ResManager.loadKDString("进项发票池", "RedConfirmBillAddDialogPlugin_20", "imc-sim-formplugin", new Object[0]));
    }

    /**
     * Same as openAlleInvoiceList but without the invoice_type filter, for the code and number
     * fields and evidence numbers.
     */
    private void openInvoiceList(String key, Control control) {
        QFilter invoiceFilter = getEvidenceInvoiceFilter(key);
        int selectRows = getSelectRows("deductions");
        String evidenceType = (String) getModel().getValue("evidencetype", selectRows);
        String rimFormId = getRimFormId(evidenceType, key);
        if (StringUtils.isBlank(rimFormId)) {
            getView().showTipNotification(ResManager.loadKDString("当前凭证类型暂不支持 F7 查询，请手工录入相关信息。", "InvoiceOriginalAllEDeductionPlugin_5", "imc-sim-formplugin", new Object[0]));
            LOGGER.error("未查到对应的进项表");
            return;
        }
        ViewUtil.openListPage(this, invoiceFilter, rimFormId, control.getKey(),
                true, false, null, null,
                ResManager.loadKDString("进项发票池", "RedConfirmBillAddDialogPlugin_20", "imc-sim-formplugin", new Object[0]));
    }

    /**
     * Builds the list filter: same organisation, the buyer-side identifier equal to this seller's
     * tax number (field chosen by evidence type), and amount sign by issue type. Example: a red
     * invoice with evidence 03 gives org_id = org, buyer_tax_no = seller tax number and
     * total_amount < 0.
     */
    private QFilter getEvidenceInvoiceFilter(String clickKey) {
        int selectRows = getSelectRows("deductions");
        String evidenceType = (String) getModel().getValue("evidencetype", selectRows);
        Object orgId = getOrgId();
        QFilter qFilter = new QFilter("org_id", "=", orgId);
        // getOrgId always yields a boxed long, so the cast to Long matches both its branches.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg((Long) orgId);
        if ("02".equals(evidenceType) || "03".equals(evidenceType)) {
            qFilter.and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
        } else if ("13".equals(evidenceType)) {
            qFilter.and("pur_unified_cre_code", "=", saleInfo.getSaleTaxNo());
        } else if ("14".equals(evidenceType)) {
            qFilter.and("purch_unifie_soc_cre_code", "=", saleInfo.getSaleTaxNo());
        }
        Object issueType = getModel().getValue("issuetype");
        if ("12".equals(evidenceType)) {
            // Blue invoices look for positive amounts and all other issue types for negative ones.
            // Customs declarations (type 12) compare total_tax_amount and the rest compare
            // total_amount.
            qFilter.and(rim_custom_total_amount, IssueType.BLUE_INVOICE.getTypeCode().equals(issueType) ? ">" : "<", BigDecimal.ZERO);
        } else {
            qFilter.and(rim_totalamount, IssueType.BLUE_INVOICE.getTypeCode().equals(issueType) ? ">" : "<", BigDecimal.ZERO);
        }
        return qFilter;
    }

    /**
     * Returns the first selected row index of the given entry grid. At least one row must be
     * selected, or reading index 0 of the empty array throws.
     */
    private int getSelectRows(String entryKey) {
        EntryGrid grid = this.getControl(entryKey);
        return grid.getSelectRows()[0];
    }

    /**
     * Maps evidence type and clicked field to an input-invoice form id. Example: 02 with
     * deductioninvoiceno gives rim_inv_special, or rim_inv_special_layout when that layout form is
     * registered. Pairs with no mapping leave the key empty.
     */
    private String getRimFormId(String evidenceType, String keyType) {
        String billKey = "";
        if (("02".equals(evidenceType) || "03".equals(evidenceType))
                && "etaxinvoiceno".equals(keyType)) {
            billKey = rim_inv_electric;
        } else if ("02".equals(evidenceType) && (
                "deductioninvoicecode".equals(keyType) || "deductioninvoiceno".equals(keyType))) {
            billKey = rim_inv_special;
        } else if ("03".equals(evidenceType) && (
                "deductioninvoicecode".equals(keyType) || "deductioninvoiceno".equals(keyType))) {
            billKey = rim_inv_ordinary;
        } else if ("12".equals(evidenceType) && "evidenceno".equals(keyType)) {
            billKey = rim_inv_custom;
        } else if ("13".equals(evidenceType) && "etaxinvoiceno".equals(keyType)) {
            billKey = rim_inv_air_ele;
        } else if ("14".equals(evidenceType) && "etaxinvoiceno".equals(keyType)) {
            billKey = rim_inv_train_ele;
        }
        // Prefers the layout form when metadata has one; callers that query data strip the suffix
        // again.
        String id = MetadataDao.getIdByNumber(billKey + "_layout", MetaCategory.Form);
        if (id != null) {
            return billKey + "_layout";
        }
        return billKey;
    }

    /**
     * 自定义控件回调
     *
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Handles callbacks queued by this plugin or the page. Every branch ends by clearing the
        // changed flag, so recalculated values do not count as user edits.
        super.clientCallBack(e);
        switch (e.getName()) {
            case UPDATE_INVOICE_TOTAL_AMOUNT:
                // Totals are rebuilt from the rows, and tax cells are locked again because new or
                // copied rows start with the tax cell enabled.
                updateBillTotalAmount(this);
                lockItemTax();
                break;
            case "queryTitle":
                String name = (String) getModel().getValue("buyername");
                // Runs after customEvent has stored the typed buyer name, so the title search sees
                // the new text.
                QueryTitleHelper.queryBuyerTitle(name, CUSTOM_CONTROL_KEY, this);
                break;
            case "setNextInvoiceCodeNo":
                // All-electronic and electronic-paper invoices get no pre-assigned code and
                // number; the credit quota is shown instead. Other types get the next code and
                // number, except when the form shows a waiting invoice.
                if (InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                    CreateInvoiceControl.setNextInvoiceCodeNoNull(getView(), true);
                    CreateInvoiceNewControl.setCreditQuota(this);
                } else {
                    // 开票流水id不存在，为新增待开流水，不生成发票号码
                    if (org.apache.commons.lang3.StringUtils.isEmpty(getPageCache().get("invoiceBatchFid"))) {
                        CreateInvoiceControl.setNextInvoiceCodeNo(getView(), true);
                    }
                }
                getModel().setDataChanged(false);
                return;
            default:
                break;
        }
        getModel().setDataChanged(false);

    }

    /**
     * Routes each field change to its handler. Amount-related handlers queue the totals callback
     * afterwards. Date-pair fields validate their order, and deduction-evidence fields look up the
     * matching input invoice.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 页面加载时不触发属性变更逻辑
        if (org.apache.commons.lang3.StringUtils.isNotBlank(getPageCache().get(DOES_NOT_CHANGE))) {
            return;
        }
        // Only the first change in the set is handled, so a batch write that changes several rows
        // is treated as one change on its first row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int rowIndex = changeData.getRowIndex();
        String name = e.getProperty().getName();
        switch (name) {
            case "num":
                // If the value had too many digits, relateCalculateStop writes a shortened value
                // back and this pass stops. That write fires this handler again, and the
                // recalculation runs then.
                if (relateCalculateStop(newValue, "num", rowIndex)) {
                    return;
                }
                CreateInvoicePropertyChangeNewControl.modifyNum(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序
                break;
            // 单价变化，其他项随着变化
            case "unitprice":
                if (relateCalculateStop(newValue, "unitprice", rowIndex)) {
                    return;
                }
                CreateInvoicePropertyChangeNewControl.modifyUnitPrice(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序;
                break;
            case "taxunitprice":
                if (relateCalculateStop(newValue, "taxunitprice", rowIndex)) {
                    return;
                }
                CreateInvoicePropertyChangeNewControl.modifyTaxUnitPrice(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序
                break;
            // Amount, tax-inclusive amount, tax and tax rate have no length check and go straight
            // to their recalculation helpers.
            case "amount":
                CreateInvoicePropertyChangeNewControl.modifyAmount(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序;
                break;
            case "taxamount":
                CreateInvoicePropertyChangeNewControl.modifyTaxAmount(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序;
                break;
            case "tax":
                CreateInvoicePropertyChangeNewControl.modifyTax(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序
                break;
            case "taxrate":
                CreateInvoicePropertyChangeNewControl.modifyTaxRate(this, oldValue, newValue, rowIndex);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序;
                break;
            // Changes to show fields such as zzstsglshow, taxpremarkshow and travelerseatclassshow
            // are passed through to their stored counterparts by the helpers here.
            case "zzstsglshow":
                CreateInvoicePropertyChangeNewControl.changeZzstsgl(this, (String) newValue, oldValue, rowIndex);
                break;
            case "invoicetype":
                CreateInvoicePropertyChangeNewControl.changeInvoiceType((String) oldValue, (String) newValue, this);
                break;
            case "taxedtype":
                CreateInvoicePropertyChangeNewControl.changeZsfs(this, (String) newValue, oldValue, rowIndex);
                break;
            // Date-type extra info is stored as text: the chosen date is formatted as yyyy-MM-dd
            // into extrainfovalue on the same row. Clearing the date leaves the old text
            // unchanged.
            case "extrainfotime":
                // 处理自定义扩展项的日期类型的数据转换和赋值
                if (null != newValue) {
                    String timeStr = DateUtils.format((Date) newValue, "yyyy-MM-dd");
                    getModel().setValue("extrainfovalue", timeStr, changeData.getRowIndex());
                }
                break;
            case "jqbhshow":
                CreateInvoiceNewBaseControl.changeJqbh((String) newValue, this);
                break;
            case "goodsname":
                CreateInvoicePropertyChangeNewControl.changeGoodsName(this, oldValue, newValue, rowIndex);
                break;
            case "goodscode":
                CreateInvoicePropertyChangeNewControl.changeGoodsCode(this, oldValue, newValue, rowIndex);
                break;
            case "simplegoodsname":
                CreateInvoicePropertyChangeNewControl.changeSimpleGoodsName(this, oldValue, newValue, rowIndex);
                break;
            case "taxpremarkshow":
                CreateInvoicePropertyChangeNewControl.changeTaxPremark(this, oldValue, newValue, rowIndex);
                break;
            case "issuetype":
                CreateInvoicePropertyChangeNewControl.changeIssueType(this, oldValue, newValue);
                break;
            case "specialtype":
                CreateInvoicePropertyChangeNewControl.changeSpecialType(this, oldValue, newValue);
                break;
            // The seat class display field is the editable one, and its value is copied straight
            // into the stored seat class.
            case "travelerseatclassshow":
                getModel().setValue("travelerseatclass", newValue, rowIndex);
                break;
            // When both dates are set and the end is before the start, comparePeriodDate puts the
            // old value back and the error is shown. Otherwise perioddate becomes the two dates as
            // yyyy-MM, separated by a space.
            case "periodstartdate":
                // 获取结束日期
                Date endDate = (Date) getModel().getValue("periodenddate", rowIndex);
                if (!comparePeriodDate((Date) newValue, endDate, name, oldValue, rowIndex)) {
                    getView().showErrorNotification(ResManager.loadKDString("结束税期不能小于开始税期", "CreateInvoicePluginNew_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                modifyPeriodDate((Date) newValue, endDate, rowIndex);
                break;
            case "periodenddate":
                // 获取开始日期
                Date startDate = (Date) getModel().getValue("periodstartdate", rowIndex);
                if (!comparePeriodDate(startDate, (Date) newValue, name, oldValue, rowIndex)) {
                    getView().showErrorNotification(ResManager.loadKDString("结束税期不能小于开始税期", "CreateInvoicePluginNew_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                modifyPeriodDate(startDate, (Date) newValue, rowIndex);
                break;
            // Lease dates only get the order check and have no derived field.
            case "leasestartdate":
                // 获取结束日期
                Date endLeaseDate = (Date) getModel().getValue("leaseenddate", rowIndex);
                if (!comparePeriodDate((Date) newValue, endLeaseDate, name, oldValue, rowIndex)) {
                    getView().showErrorNotification(ResManager.loadKDString("租赁截止日期不能小于租赁开始日期", "CreateInvoicePluginNew_109", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                break;
            case "leaseenddate":
                // 获取开始日期
                Date startLeaseDate = (Date) getModel().getValue("leasestartdate", rowIndex);
                if (!comparePeriodDate(startLeaseDate, (Date) newValue, name, oldValue, rowIndex)) {
                    getView().showErrorNotification(ResManager.loadKDString("租赁截止日期不能小于租赁开始日期", "CreateInvoicePluginNew_109", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                break;
            // Choosing a value here and choosing it through the F7 list both end in fillBuildInfo
            // or fillItemBuildInfo, so the fields fill whichever way the value is set.
            case "specialindustrynumber":
                long pk = DynamicObjectUtil.getDynamicObjectLongValue((DynamicObject) newValue);
                fillBuildInfo(pk);
                break;
            case "salebasedata":
                pk = DynamicObjectUtil.getDynamicObjectLongValue((DynamicObject) newValue);
                fillItemBuildInfo(pk, rowIndex);
                break;
            // All three invoice-number fields share one lookup, which decides from the field name
            // whether to search by electronic number or by code and number.
            case "etaxinvoiceno":
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                invoiceCodeNoChange(changeData, e.getProperty().getName());
                break;
            case "evidenceno":
                evidenceNoChange(changeData);
                break;
            case "deductionamount":
                CreateInvoicePropertyChangeNewControl.editItemDeductionAmount(this, rowIndex, changeData);
                break;
            case "evidenceamount":
                CreateInvoicePropertyChangeNewControl.editEvidenceAmount(this, rowIndex, changeData);
                break;
            case "evidencetype":
                CreateInvoicePropertyChangeNewControl.editEvidenceType(this, changeData);
                break;
            // The totals are recalculated only when editDeduction reports that the items changed.
            case "deduction":
                boolean needChange = CreateInvoiceNewChangeZSFSControl.editDeduction(this, getView(), (BigDecimal) newValue, (BigDecimal) oldValue);
                if (needChange) {
                    getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序
                }
                break;
            // Any of the three medical fields recomputes that row's tax amount.
            case "medicaltaxflag":
            case "medicalamount":
            case "medicaltaxrate":
                // 计算医疗费税额（行级监听，取当前行的值）
                calcMedicalChargeTaxAmount(rowIndex);
                break;
            default:
                break;
        }
    }

    // 计算医疗费税额
    private void calcMedicalChargeTaxAmount(int rowIndex) {
        IDataModel model = this.getModel();
        String taxFlagStr = (String) model.getValue("medicaltaxflag", rowIndex); // 含税标识
        BigDecimal amount = (BigDecimal) model.getValue("medicalamount", rowIndex); // 医疗费金额
        String taxRateStr = (String) model.getValue("medicaltaxrate", rowIndex); // 税率
        // The calculation needs all three values; a missing one leaves medicaltaxamount as it was.
        if (amount == null
                || org.apache.commons.lang3.StringUtils.isBlank(taxRateStr)
                || org.apache.commons.lang3.StringUtils.isBlank(taxFlagStr)) {
            return;
        }
        try {
            BigDecimal taxRate = new BigDecimal(taxRateStr);
            BigDecimal taxAmount;
            // Example with rate string 0.06: tax included, 106 gives 6.36 / 1.06 = 6.00; tax
            // excluded, 100 gives 6.00. A rate that is not a plain number makes the BigDecimal
            // constructor throw, and the catch leaves the tax unchanged.
            if ("1".equals(taxFlagStr)) {
                taxAmount = amount.multiply(taxRate)
                        .divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
            } else {
                taxAmount = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            }
            model.setValue("medicaltaxamount", taxAmount, rowIndex);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Looks up the customs declaration matching a typed evidence number and fills that row's
     * amounts and date, or clears them when none is found.
     */
    private void evidenceNoChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        IDataModel model = getModel();
        String evidenceType = (String) model.getValue("evidencetype", rowIndex);
        boolean iscustom = "12".equals(evidenceType);
        QFilter qFilter = new QFilter("org_id", "=", DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")));
        // Only evidence type 12 adds the number condition; getRimFormId maps the evidenceno field
        // only for that type.
        if ("12".equals(evidenceType)) {
            qFilter.and(rim_custom_invoice_no, "=", changeData.getNewValue());
        }
        String rimFormId = getRimFormId(evidenceType, "evidenceno");
        // The data query needs the base form id, so any _layout suffix is removed.
        String formId = rimFormId.replace("_layout", "");
        if (StringUtils.isBlank(formId)) {
            LOGGER.error("未查到对应的进项表");
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId,
                qFilter.toArray());
        if (invoice == null) {
            // If no record matches, the row's evidence amounts are zeroed and its invoice date
            // cleared.
            setInvoiceNotExist(model, rowIndex);
            return;
        }
        setInvoiceExist(model, invoice, rowIndex, iscustom);
    }

    /**
     * 比较税期
     *
     * @param startDate           开始税期
     * @param endDate             结束税期
     * @param fieldKey
     * @param oldValue
     * @param editIIndex
     * @return 结束税期早于开始税期时 false（并还原旧值）；否则 true
     */
    private boolean comparePeriodDate(Date startDate, Date endDate, String fieldKey, Object oldValue, int editIIndex) {
        if (null != startDate && null != endDate) {
            // 结束日期小于开始日期
            if (endDate.before(startDate)) {
                // The rollback write fires propertyChanged again with the old, valid value, so the
                // pair stays ordered.
                getModel().setValue(fieldKey, oldValue, editIIndex);
                getView().updateView(fieldKey, editIIndex);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * 修改税期
     *
     * @param startDate
     * @param endDate
     * @param rowIndex
     */
    private void modifyPeriodDate(Date startDate, Date endDate, int rowIndex) {
        // Example of the result: two dates in March and June of one year give that year's yyyy-03
        // and yyyy-06 joined by a space. A missing date clears perioddate.
        if (null != startDate && null != endDate) {
            getModel().setValue("perioddate", DateUtils.format(startDate, "yyyy-MM") + " " + DateUtils.format(endDate, "yyyy-MM"), rowIndex);
        } else {
            getModel().setValue("perioddate", null, rowIndex);
        }
    }

    /**
     * Fills a deduction row from the input invoice that matches its typed numbers. It searches the
     * electronic invoice number for that field and code plus number for the others; when the row
     * lacks enough numbers, its amounts are zeroed.
     */
    private void invoiceCodeNoChange(ChangeData changeData, String actionType) {
        int rowIndex = changeData.getRowIndex();
        IDataModel model = getModel();
        String evidenceType = (String) model.getValue("evidencetype", rowIndex);
        boolean iscustom = "12".equals(evidenceType);
        String eTaxInvoiceNo = (String) model.getValue("etaxinvoiceno", rowIndex);
        String invoiceCode = (String) model.getValue("deductioninvoicecode", rowIndex);
        String invoiceNo = (String) model.getValue("deductioninvoiceno", rowIndex);
        // 判断是否需要查询发票
        if (!needQueryInvoice(evidenceType, eTaxInvoiceNo, invoiceCode, invoiceNo)) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }

        QFilter qFilter = new QFilter("org_id", "=", DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")));
        // 凭证类型转进项表名称
        String rimFormId = getRimFormId(evidenceType, actionType);
        String formId = rimFormId.replace("_layout", "");
        if (StringUtils.isBlank(formId)) {
            LOGGER.error("未查到对应的进项表");
            return;
        }
        // The electronic number is matched against invoice_no alone; passing an empty code makes
        // getInvoiceByCodeAndNo skip the code condition.
        if ("etaxinvoiceno".equals(actionType)) {
            // 全电凭证，凭证类型为 02 或 03 时增加发票类型过滤
            if ("02".equals(evidenceType)) {
                qFilter.and("invoice_type", "=", Long.valueOf(1376129725579325440L));
            } else if ("03".equals(evidenceType)) {
                qFilter.and("invoice_type", "=", Long.valueOf(1376129501813207040L));
            }
            qFilter.and(getInvoiceByCodeAndNo("", eTaxInvoiceNo));
        } else {
            qFilter.and(getInvoiceByCodeAndNo(invoiceCode, invoiceNo));
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId, qFilter.toArray());
        if (invoice == null) {
            setInvoiceNotExist(model, rowIndex);
            return;
        }
        setInvoiceExist(model, invoice, rowIndex, iscustom);
    }

    /**
     * 是否需要查询发票
     *
     * @param evidenceType
     * @param eTaxInvoiceNo
     * @param invoiceCode
     * @param invoiceNo
     */
    private boolean needQueryInvoice(String evidenceType, String eTaxInvoiceNo, String invoiceCode, String invoiceNo) {
        boolean eTaxInvoiceNoEmpty = StringUtils.isBlank(eTaxInvoiceNo);
        boolean invoiceCodeEmpty = StringUtils.isBlank(invoiceCode);
        boolean invoiceNoEmpty = StringUtils.isBlank(invoiceNo);
        if ("01".equals(evidenceType) ||
                "14".equals(evidenceType) ||
                "13".equals(evidenceType)) {
            return !eTaxInvoiceNoEmpty;
            // 凭证类型为 02 或 03 时
        } else if ("03".equals(evidenceType) ||
                "02".equals(evidenceType)) {
            return (!eTaxInvoiceNoEmpty) || (!invoiceCodeEmpty && !invoiceNoEmpty);
        }
        return false;
    }

    /**
     * 设置进项发票不存在的情况
     *
     * @param model
     * @param rowIndex
     */
    private void setInvoiceNotExist(IDataModel model, int rowIndex) {
        model.setValue("orievidenceamount", BigDecimal.ZERO, rowIndex);
        model.setValue("invoicedate", null, rowIndex);
        model.setValue("evidenceamount", BigDecimal.ZERO, rowIndex);
        model.setValue("deductionamount", BigDecimal.ZERO, rowIndex);
    }

    /**
     * 按发票代码、发票号码查询发票
     *
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @return 查询条件
     */
    private static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter qFilter = new QFilter(rim_invoice_no, "=", invoiceNo);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(invoiceCode)) {
            qFilter.and(rim_invoice_code, "=", org.apache.commons.lang3.StringUtils.trimToEmpty(invoiceCode));
        }
        return qFilter;
    }

    /**
     * 关闭回调
     *
     * @param event 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (null == returnData) {
            if (actionId.equals("callback_sim_input_red_invoice")) {
                CreateInvoicePropertyChangeNewControl.updateViewFiledValue(getView(), "issuetype", IssueType.BLUE_INVOICE.getTypeCode());
                getView().setVisible(false, "originalissuetime", "originalinvoiceno", "originalinvoicetype", "originalinvoicecode");
                getView().setVisible(Boolean.FALSE, "red");
                getView().setVisible(Boolean.TRUE, "issueinv");
            }
            return;
        }
        // The action id is the tag given when the dialog was opened, and it chooses how the
        // returned rows are applied.
        switch (actionId) {
            case "close_call_back_buyer_name":
                setBuyerTitleData(returnData);
                break;
            case "choose_er_taxclasscode":
                setTaxClassCode(returnData);
                // A new tax code can change rates and amounts, so totals are rebuilt in a
                // callback.
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序
                break;
            case "choose_bdm_goodsInfo":
                CreateInvoiceNewCloseCallBackControl.selectGoodsId((ListSelectedRowCollection) event.getReturnData(), this);
                getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);// 手动调用客户端回调保证执行顺序
                break;
            case "close_call_back_buyer_bank_addr":
                chooseBuyerAddrBankInfo(event);
                break;
            case "close_call_back_seller_bank_addr":
                handleChooseSaleAddress(event, getView());
                break;
            case "travelerstartplace":
                //出发地
            case "travelerendplace":
                //目的地
                ListSelectedRowCollection travelerPlaceRows = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(travelerPlaceRows)) {
                    return;
                }
                DynamicObject travelerPlace = BusinessDataServiceHelper.loadSingleFromCache(travelerPlaceRows.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                EntryGrid entryGrid = this.getControl("travelers");
                getModel().setValue(actionId, travelerPlace.getString("name"), entryGrid.getSelectRows()[0]);
                break;
            case "startplace":
                //出发地
            case "endplace":
                //目的地
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                EntryGrid grid = this.getControl("freights");
                getModel().setValue(actionId, admindivision.getString("name"), grid.getSelectRows()[0]);
                break;
            // Picks from the input-invoice lists copy the chosen invoice's numbers and amounts
            // into the selected deduction row.
            case "etaxinvoiceno":
            case "evidenceno":
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                setDeductionInfo(returnData, event);
                break;
            case "callback_sim_input_red_invoice":
                CreateInvoiceRedControl.confirmInputRedInvoice(event, this, getView(), true);
                break;
            // Fills extra-info rows from the selection, starting at the selected row. Example:
            // selection starts at row 2, three records chosen, four rows exist, so 2 + 3 − 4 = 1
            // row is added and rows 2, 3 and 4 are filled.
            case "extrainfoname":
                //查询自定义数据项列表数据行
                ListSelectedRowCollection extraInfoRows = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(extraInfoRows)) {
                    return;
                }
                DynamicObject[] extras = BusinessDataServiceHelper.load("bdm_extra_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_extra_info", true),
                        new QFilter("id", "in", extraInfoRows.getPrimaryKeyValues()).toArray());
                EntryGrid extra = this.getControl("extra");
                DynamicObjectCollection extraItems = getModel().getEntryEntity("extra");
                int selectRow = extra.getSelectRows()[0];
                if (selectRow + extras.length > extraItems.size()) {
                    getModel().batchCreateNewEntryRow("extra", selectRow + extras.length - extraItems.size());
                }
                for (DynamicObject dynamicObject : extras) {
                    getModel().setValue("extrainfoname", dynamicObject.get("name"), selectRow);
                    getModel().setValue("extrainfotype", dynamicObject.get("extrainfotype"), selectRow);
                    getModel().setValue("extrainfovalue", dynamicObject.get("extrainfovalue"), selectRow);
                    // Extra-info type 2 also carries a date, which fills extrainfotime;
                    // propertyChanged then turns it into the text value.
                    if ("2".equals(dynamicObject.get("extrainfotype"))) {
                        getModel().setValue("extrainfotime", dynamicObject.get("extrainfotime"), selectRow);
                    }
                    selectRow++;
                }

            default:
                break;
        }
    }

    /**
     * Applies a chosen input invoice to the first selected deduction row. Amounts and date are set
     * first with change events on, then the number fields are set in init mode and pushed to the
     * client by hand.
     */
    private void setDeductionInfo(Object returnData, ClosedCallBackEvent event) {
        IDataModel model = getModel();
        EntryGrid grid = this.getControl("deductions");
        int selectRows = grid.getSelectRows()[0];
        // 凭证类型
        String evidenceType = (String) getModel().getValue("evidencetype", selectRows);
        String actionId = event.getActionId();
        boolean iscustom = "12".equals(evidenceType);
        // 凭证类型转进项表名称
        String rimFormId = getRimFormId(evidenceType, actionId);
        String formId = rimFormId.replace("_layout", "");
        ListSelectedRowCollection list = ((ListSelectedRowCollection) returnData);

        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(formId, new QFilter("id", "=", list.get(0).getPrimaryKeyValue()).toArray());
        // Written outside init mode, so the evidenceamount handler runs and can update the
        // deduction figures.
        setInvoiceExist(model, invoice, selectRows, iscustom);
        // In init mode the number writes below do not start invoiceCodeNoChange or
        // evidenceNoChange again for numbers that came from the chosen invoice.
        model.beginInit();
        switch (actionId) {
            // An electronic number clears the code and number pair, and choosing by code or number
            // clears the electronic number, so a row keeps one kind of reference only.
            case "etaxinvoiceno":
                model.setValue("etaxinvoiceno", invoice.getString(rim_invoice_no), selectRows);
                getModel().setValue("deductioninvoicecode", null, selectRows);
                getModel().setValue("deductioninvoiceno", null, selectRows);
                break;
            case "deductioninvoicecode":
            case "deductioninvoiceno":
                getModel().setValue("etaxinvoiceno", null, selectRows);
                model.setValue("deductioninvoicecode", invoice.getString(rim_invoice_code), selectRows);
                model.setValue("deductioninvoiceno", invoice.getString(rim_invoice_no), selectRows);
                break;
            case "evidenceno":
                if (iscustom) {
                    model.setValue("evidenceno", invoice.getString(rim_custom_invoice_no), selectRows);
                }
                break;
            default:
                break;
        }
        model.endInit();
        // Values written during init are not pushed to the client, so these four number fields
        // are refreshed by hand.
        getView().updateView("etaxinvoiceno", selectRows);
        getView().updateView("deductioninvoicecode", selectRows);
        getView().updateView("deductioninvoiceno", selectRows);
        getView().updateView("evidenceno", selectRows);

    }

    /**
     * Copies the invoice amount into both the original and the current evidence amount, plus the
     * invoice date. The deduction amount is left for the change handlers.
     */
    private void setInvoiceExist(IDataModel model, DynamicObject invoice, int rowIndex, boolean iscustom) {
        // 凭证类型12的金额字段为 total_tax_amount， 其他凭证金额字段为 total_amount
        if (iscustom) {
            model.setValue("orievidenceamount", invoice.getBigDecimal(rim_custom_total_amount), rowIndex);
            model.setValue("invoicedate", invoice.get("invoice_date"), rowIndex);
            model.setValue("evidenceamount", invoice.getBigDecimal(rim_custom_total_amount), rowIndex);
        } else {
            model.setValue("orievidenceamount", invoice.getBigDecimal(rim_totalamount), rowIndex);
            model.setValue("invoicedate", invoice.get("invoice_date"), rowIndex);
            model.setValue("evidenceamount", invoice.getBigDecimal(rim_totalamount), rowIndex);
        }
    }

    private static DynamicObject getInvoice(ListSelectedRowCollection returnData) {
        ListSelectedRowCollection list = returnData;
        // 据id获取完整信息
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "invoicecode", "invoiceno", "issuetime", "totalamount"),
                new QFilter("id", "=", list.get(0).getPrimaryKeyValue()).toArray());
        return invoice;
    }

    /**
     * 金额联动计算停止标识，超长时按标准位数重新赋值
     *
     * @param newValue 当前值
     */
    private boolean relateCalculateStop(Object newValue, String key, int editIndex) {
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            return false;
        }
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype")) || "1".equals(getModel().getValue("iselepaper"));
        BigDecimal inputValue = ((BigDecimal) newValue).stripTrailingZeros();
        int length = inputValue.toPlainString().replace("-", "").length();
        // Electronic paper counts as all-electronic here by comparing iselepaper with "1".
        if (!isAllEle || "num".equals(key)) {
            if (length > 16) {
                BigDecimal standardValue = UnitPriceHelper.getNumValue(inputValue, null);
                getModel().setValue(key, standardValue, editIndex);
                return true;
            }
        } else {
            if (length > 25) {
                BigDecimal standardValue = PriceHelper.getValue(inputValue, isAllEle);
                getModel().setValue(key, standardValue, editIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * 回调方法
     *
     * @param event
     */
    private void chooseBuyerAddrBankInfo(ClosedCallBackEvent event) {
        Map<String, Object> customParams = (Map<String, Object>) event.getReturnData();
        if (customParams != null) {
            getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
            getModel().setValue("buyerbank", customParams.get("buyerbank"));
            String email = (String) getModel().getValue("buyeremail");
            String phone = (String) getModel().getValue("buyerphone");
            if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
                getModel().setValue("buyeremail", customParams.get("buyeremail"));
                getModel().setValue("buyerphone", customParams.get("buyerphone"));
            }
        }
    }

    /**
     * 销方地址选取关闭回调
     *
     * @param event 事件回调
     * @param view  当前页面视图
     */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData != null) {
            for (ListSelectedRow row : returnData) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_invoice_setting");
                updateSaleAddressView(object, view);
            }
        }
    }

    /**
     * 赋值开户行和地址
     *
     * @param object 待赋值动态对象
     * @param view   当前页面视图
     */
    public static void updateSaleAddressView(DynamicObject object, IFormView view) {
        // Address comes from invoiceaddr and bank from openuserbank on the invoice setting.
        view.getModel().setValue("saleraddr", object.getString("invoiceaddr"));
        view.getModel().setValue("salerbank", object.getString("openuserbank"));
    }

    /**
     * 更新税收分类编码
     *
     * @param returnData 关闭回调返回值
     */
    private void setTaxClassCode(Object returnData) {
        if (null == returnData || ((ListSelectedRowCollection) returnData).size() == 0) {
            return;
        }
        QFilter filter = new QFilter("id", "=", ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue());
        DynamicObjectCollection array = QueryServiceHelper.query("er_taxclasscode", "mergecode", filter.toArray());
        EntryGrid entry = this.getControl("items");
        int[] selectRows = entry.getSelectRows();
        // 获取税收分类综合编码
        getModel().setValue("goodscode", array.get(0).get("mergecode"), selectRows[0]);
    }

    /**
     * 自定义事件
     *
     * @param e 事件参数
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String args = e.getEventArgs();
        switch (e.getEventName()) {
            case "queryTitle":
                // The typed name is stored before the callback, because clientCallBack reads
                // buyername for the search.
                getModel().setValue("buyername", args);
                getView().addClientCallBack("queryTitle");
                break;
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;
            case "chooseTitle":
                chooseBuyerTitle();
                break;
            default:
                break;
        }
    }

    /**
     * 注册Listener
     *
     * @param e 事件抽象类
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("advcontoolbarap2", "invocietool");
        this.addClickListeners("goodscode", "goodsname", "buyeraddr",
                "saleraddr", "travelerstartplace", "travelerendplace", "startplace", "endplace");
        addF7SelectListener("specialindustrynumber", "salebasedata");
        addTextEditClickListener(this, "etaxinvoiceno", "deductioninvoicecode", "deductioninvoiceno", "evidenceno", "extrainfoname");
    }

    /**
     * 设置文本框的点击事件监听器。
     *
     * @param plugin 表单插件
     * @param keys   文本框的键名列表
     */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            TextEdit textEdit = plugin.getView().getControl(key);
            if (textEdit != null) {
                textEdit.addClickListener(plugin);
            }
        }
    }

    /**
     * 为给定的基础数据编辑控件添加 F7 选择监听器。
     * F7 选择监听器用于在用户选择基础数据时触发相应的事件处理
     *
     * @param keys 基础数据编辑控件的键名列表
     */
    private void addF7SelectListener(String... keys) {
        // Both before- and after-F7 listeners are needed: before adds the estate-type filter and
        // after fills the project details.
        for (String key : keys) {
            BasedataEdit basedataEdit = getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * 回调
     *
     * @param e 回调对话框
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = StringUtils.defaultString(e.getCallBackId());
        // 风险控制
        if (MessageBoxResult.Yes == e.getResult() && callBackId.startsWith(RISK_CONTROL_CHECK_CALLBACK)) {
            BillRiskControlService.unlockRiskRecord(this);
            new IssueInvoiceHelper().newSingleIssue(this, "issueinv");
            return;
        }
        switch (callBackId) {
            case "taxedtype":
                // Old and new taxation types were cached when the change was requested. A Yes
                // clears items and deduction; leaving difference taxation also clears its remark.
                String oldValue = getView().getPageCache().get("changeZsfsOldValue");
                String newValue = getView().getPageCache().get("changeZsfsNewValue");
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 差额征税切换为非差额征税
                    if (CreateInvoicePropertyChangeNewControl.isCEZS(String.valueOf(oldValue)) && !CreateInvoicePropertyChangeNewControl.isCEZS(newValue)) {
                        CreateInvoiceNewChangeZSFSControl.clearDeductionRemarkOnZsfsChange(getView());
                    }
                    getModel().deleteEntryData("items");
                    getView().getModel().setValue("deduction", null);
                    getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);
                } else {
                    // 记录发票已经做过征收方式切换
                    getPageCache().put("has_change_zsfs", "yes");
                    CreateInvoicePropertyChangeNewControl.updateViewFiledValue(getView(), "taxedtype", oldValue);
                }
                break;
            case FILL_AND_SAVE:
                if (e.getResult() == MessageBoxResult.Yes) {
                    IssueInvoiceHelper issueInvoiceHelper = new IssueInvoiceHelper();
                    issueInvoiceHelper.newSingleIssue(this, FILL_AND_SAVE);
                }
                break;
            case "changeIssueTypeCallBack":
                //切换开票类型
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Yes applies the new issue type. No puts back the old one, setting
                    // changeOriginalIssueType first so that change is recognised as a rollback.
                    String newIssueType = getPageCache().get("changeIssueTypeCallBackNewIssueType");
                    confirmChangeIssueType(newIssueType);
                } else {
                    String oldIssueType = getPageCache().get("changeIssueTypeCallBackOldIssueType");
                    getView().getPageCache().put("changeOriginalIssueType", "changeOriginalIssueType");
                    getModel().setValue("issuetype", oldIssueType);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认变更开票类型
     *
     * @param newValueIssueType
     */
    private void confirmChangeIssueType(String newValueIssueType) {
        getModel().getValue("invoicetype");
        //清除发票明细
        getView().getModel().deleteEntryData("items");
        getModel().setValue("deduction", BigDecimal.ZERO);
        getModel().setValue("remark", null);
        getView().addClientCallBack(UPDATE_INVOICE_TOTAL_AMOUNT, 100);
        // 如果变更为红票
        if (IssueType.RED_INVOICE.getTypeCode().equals(newValueIssueType)) {
            HashMap<String, Object> params = new HashMap<>();
            // 如果之前已有选中发票种类，控制红票绑定蓝票的种类
            params.put("invoicetype", getModel().getValue("invoicetype"));
            //设置orgID作为过滤条件
            Long orgIdByView = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid"));
            params.put("orgId", String.valueOf(orgIdByView));
            // The chosen blue invoice comes back through closedCallBack under
            // callback_sim_input_red_invoice; cancelling returns the form to blue there.
            ViewUtil.openDialog(this, params, "sim_input_red_invoice", "callback_sim_input_red_invoice");

        } else {
            getView().setEnable(true, "taxedtype", "specialtype", "buyertaxno", "buyeraddr", "buyerbank", "buyername", "buyerproperty");
            getView().setVisible(Boolean.TRUE, "issueinv");
            getView().setVisible(Boolean.FALSE, "red");
            getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
        }
        //清除原发票信息
        CreateInvoicePropertyChangeNewControl.clearOriginalInfo(getView());
    }

    /**
     * After deleting a difference-taxation entry row, the deduction is recalculated from the rows
     * left.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("deletecezsentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            getModel().setValue("deduction", CreateInvoicePropertyChangeNewControl.calaDeductionAmount(getView()));
        }
    }

    /**
     * 删除数据
     */
    private void deleteRow() {
        EntryGrid grid = this.getControl("items");
        DynamicObjectCollection items = getModel().getEntryEntity("items");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行记录再进行操作!", "InvoiceOriginalFormPlugin_20", "imc-sim-formplugin", new Object[0]), 2000);
            return;
        }
        HashSet<Integer> indexSet = new HashSet<>();
        for (int rowIndex : selectRows) {
            indexSet.add(rowIndex);
            // 若下一行为折扣行，则将下一行加入到待删除行中
            if (items.size() > rowIndex + 1 && "1".equals(getModel().getValue("rowtype", rowIndex + 1))) {
                indexSet.add(rowIndex + 1);
            }
        }
        //待开数据删除全部明细行时，提示至少保留一行
        if (indexSet.size() == items.size() && StringUtils.isNotBlank(getView().getPageCache().get("invoiceBatchFid"))) {
            getView().showTipNotification(ResManager.loadKDString("待开数据至少需要保留一行", "CreateInvoicePluginNew_110", "imc-sim-formplugin", new Object[0]), 2000);
            return;
        }

        int[] deleteRows = indexSet.stream().mapToInt(Integer::intValue).toArray();
        getModel().deleteEntryRows("items", deleteRows);
        // 删除行后更新明细行类型
        CreateInvoicePluginNewControl.updateItemsRowType(getView());
    }

    /**
     * 弹性域及自定义控件
     */
    private void initCustomControl() {
        setBuyerNameFlex();
        // 使用自定义控件作为按钮
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
        // 输入框为可输入状态
        showDataMap.put("eventkey", "enable_title");
        showDataMap.put("buyername", getModel().getValue("buyername"));
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    /**
     * The custom control shows only when the form has neither a batch id nor a red-invoice id in
     * its parameters and is not read-only; the plain buyer-name field shows otherwise.
     */
    private void setBuyerNameFlex() {
        // 显示自定义控件时不显示购方名称字段
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object invoiceBatchFid = formShowParameter.getCustomParam("invoiceBatchShowFid");
        Object redInvoiceFid = formShowParameter.getCustomParam("redInvoiceFid");
        boolean isShowCustomControl = (invoiceBatchFid == null) && (redInvoiceFid == null);
        String cache = getView().getPageCache().get("lockButton");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(cache)) {
            // 只读模式不显示自定义控件
            isShowCustomControl = false;
        }
        getView().setVisible(isShowCustomControl, CUSTOM_CONTROL_KEY);
        getView().setVisible(!isShowCustomControl, "buyername");
    }

    /**
     * 选择购方抬头
     */
    private void chooseBuyerTitle() {
        ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()), "bdm_invice_title_strate", "close_call_back_buyer_name");
    }


    /**
     * The event text is JSON with tax and name keys, copied into buyer tax number and name.
     */
    private void confirmEnterprise(String args) {
        JSONObject jsonObject = JSONObject.parseObject(args);
        getView().getModel().setValue("buyertaxno", jsonObject.get("tax"));
        getView().getModel().setValue("buyername", jsonObject.get("name"));
    }

    /**
     * 获取开票组织
     *
     * @return
     */
    private Object getOrgId() {
        Object orgId = getModel().getValue("orgid");
        // 当前组织为空，取默认组织
        orgId = orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        return orgId;
    }

    /**
     * 获取F7选择的购方抬头信息
     *
     * @param returnData 回调返回值
     */
    private void setBuyerTitleData(Object returnData) {
        if (null == returnData || ((ListSelectedRowCollection) returnData).size() == 0) {
            return;
        }
        Object buyerTitlePk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
        String filed = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(buyerTitlePk, "bdm_invice_title_strate", filed);
        String epName = dynamicObject.getString("name");
        getModel().setValue("buyername", epName);
        updateBuyerName(epName);
        // 购方类型：0-企业，1-个人，2-非企业非个人
        String buyer_property_invTitle = dynamicObject.getString("buyertype");
        String buyerProperty = "";
        // An unknown buyer type leaves property empty, and the tax number is then taken from
        // idcode as for individuals.
        if (InvoiceBuyerTypeEnum.company.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "0";
        } else if (InvoiceBuyerTypeEnum.person.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "1";
        } else if (InvoiceBuyerTypeEnum.NO_COMPANY_PERSON.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "2";
        }
        getModel().setValue("buyerproperty", buyerProperty);
        // 纳税人识别号：企业-税号；其他-证件号
        String taxNo = buyerProperty.equals("0") ? dynamicObject.getString("taxno") : dynamicObject.getString("idcode");
        getModel().setValue("buyertaxno", taxNo);
        initMobileAndEmail(dynamicObject);
    }

    /**
     * Always clears address, bank, phone and email first. With no title entries they stay empty;
     * otherwise BillMatchHelper fills them in the data entity directly, so each field is refreshed
     * by hand.
     */
    private void initMobileAndEmail(DynamicObject dynamicObject) {
        IDataModel model = getModel();
        // 重置清空地址、开户行、手机号和邮箱
        model.setValue("buyeraddr", "");
        model.setValue("buyerbank", "");
        model.setValue("buyerphone", "");
        model.setValue("buyeremail", "");
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        if (items.isEmpty()) {
            return;
        }
        // 设置对应文本框数据
        new BillMatchHelper().matchBuyerAddrAndBank(model.getDataEntity(), items);
        IFormView view = getView();
        view.updateView("buyerphone");
        view.updateView("buyeremail");
        view.updateView("buyeraddr");
        view.updateView("buyerbank");
    }

    /**
     * Rebinds the HTML control with updateTitle as event key, unlike enable_title used at first
     * binding.
     */
    private void updateBuyerName(Object epname) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("buyername", epname);
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
        showDataMap.put("eventkey", "updateTitle");
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    /**
     * 新增明细行
     *
     * @param view 当前页面视图
     */
    public static void addRow(IFormView view, int newRowIndex) {
        // 行级校验
        if (!beforeAddRowCheck(view, newRowIndex, 0)) {
            return;
        }
        // The index actually created replaces the one passed in, which only served the check.
        newRowIndex = view.getModel().createNewEntryRow("items");
        view.setEnable(false, newRowIndex, "tax");
        view.getModel().setValue("rowtype", "0", newRowIndex);
        // 收购发票
        if (TaxUtils.isPurchaseInvoice((String) view.getModel().getValue("specialtype"))) {
            updatePurchaseInvoiceItem(view, newRowIndex, "2");
        }
    }

    /**
     * 更新发票合计金额、合计税额及价税合计
     *
     * @param formPlugin
     */
    public static void updateBillTotalAmount(AbstractFormPlugin formPlugin) {
        IDataModel model = formPlugin.getView().getModel();
        BigDecimal totalAmount = BigDecimal.ZERO; // 价税合计
        BigDecimal invoiceAmount = BigDecimal.ZERO; // 合计不含税金额
        BigDecimal totalTax = BigDecimal.ZERO; // 合计税额
        // 更新单据的总金额
        DynamicObjectCollection items = model.getEntryEntity("items");
        for (DynamicObject item : items) {
            totalAmount = totalAmount.add(item.getBigDecimal("taxamount"));
            invoiceAmount = invoiceAmount.add(item.getBigDecimal("amount"));
            totalTax = totalTax.add(item.getBigDecimal("tax"));

        }
        model.beginInit();
        model.setValue("invoiceamount", invoiceAmount);
        model.setValue("totaltax", totalTax);
        model.setValue("totalamount", totalAmount);
        model.endInit();
        formPlugin.getView().updateView("totalamount");
        formPlugin.getView().updateView("totaltax");
        formPlugin.getView().updateView("invoiceamount");
        refreshBigTotalAmount(formPlugin);
    }


    /**
     * 更新大写总金额
     *
     * @param formPlugin 当前页面视图
     */
    public static void refreshBigTotalAmount(AbstractFormPlugin formPlugin) {
        IDataModel model = formPlugin.getView().getModel();
        BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount");
        String bigTotalAmount = "";
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal scaled = totalAmount.setScale(2, RoundingMode.HALF_UP);
            String plain = scaled.toPlainString();
            bigTotalAmount = ConvertUpMoneyUtils.toChinese(plain);
            if (plain.endsWith("0")) {
                bigTotalAmount = bigTotalAmount + "整";
            }
        }
        model.beginInit();
        model.setValue("bigtotalamount", bigTotalAmount);
        model.endInit();

        formPlugin.getView().updateView("bigtotalamount");
    }

    /**
     * 行级校验
     *
     * @param view        页面视图
     * @param newRowIndex 新的行索引
     * @param type        新增行的类型（0新增行/拆行，1复制行）
     */
    public static boolean beforeAddRowCheck(IFormView view, int newRowIndex, int type) {
        IDataModel model = view.getModel();
        if (StringUtils.isEmpty(model.getValue("goodscode", newRowIndex - 1) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("请填写第%1$s行“税收分类编码”。", "OriginalBillPluginBaseControl_1", "imc-sim-service", new Object[0]), newRowIndex),
                    3000);
            return false;
        }
        String taxRate = (String) model.getValue("taxrate", newRowIndex - 1);
        if (StringUtils.isEmpty(taxRate) && newRowIndex > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%1$s行“税率”不能为空。", "OriginalBillPluginBaseControl_2", "imc-sim-service", new Object[0]), newRowIndex), 3000);
            return false;
        }
        String taxationStyle = (String) model.getValue("taxedtype");
        if (TaxedTypeEnum.deduction.getValue().equals(taxationStyle) || TaxedTypeEnum.alleTaxedTypeDeduction(taxationStyle)) {
            // 获取明细金额字段
            BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", newRowIndex - 1);
            // 判断明细金额是否为 0
            if (amount != null && MathUtils.isZero(amount)) {
                view.showTipNotification(String.format(ResManager.loadKDString("“差额征税”，第%1$s行“明细金额”不能为0。", "OriginalBillPluginBaseControl_3", "imc-sim-service", new Object[0]), newRowIndex), 3000);
                return false;
            }
            if (MathUtils.isZero((BigDecimal) model.getValue("deduction")) && !TaxedTypeEnum.all_e_deduction_full.getValue().equals(taxationStyle)) {
                // 差额征税-差额开票时提示先录入差额明细
                if (TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
                    view.showTipNotification(ResManager.loadKDString("差额征税-差额开票时，请先录入差额明细，并输入本次扣除金额。", "OriginalBillPluginBaseControl_4", "imc-sim-service", new Object[0]));
                } else {
                    view.showTipNotification(ResManager.loadKDString("“差额征税”，扣除额不能为0。", "OriginalBillPluginBaseControl_5", "imc-sim-service", new Object[0]));
                }
                return false;
            }
            // The single-row rule depends on the row type: a new row is refused once any row
            // exists, and a copied row once more than one exists. Example: type 0 with index 1 is
            // refused.
            if ((type == 0 && newRowIndex > 0) || (type == 1 && newRowIndex > 1)) {
                view.showTipNotification(ResManager.loadKDString("差额征税只支持维护一行商品明细。", "OriginalBillPluginBaseControl_6", "imc-sim-service", new Object[0]));
                return false;
            }

        }
        return true;
    }


    /**
     * 收购发票明细行设置为免税、零税率
     *
     * @param view     当前页面视图
     * @param rowIndex 更新行索引
     * @param rowType  行类型
     */
    public static void updatePurchaseInvoiceItem(IFormView view, int rowIndex, String rowType) {
        view.getModel().setValue("taxpremark", "1", rowIndex);
        view.getModel().setValue("taxpremarkshow", "1", rowIndex);
        view.getModel().setValue("zzstsgl", "免税", rowIndex);
        view.getModel().setValue("zzstsglshow", "免税", rowIndex);
        view.getModel().setValue("taxrate", TaxRate.ZERO_PERCENT.getRateValue(), rowIndex);
    }

    /**
     * 按组织参数设置是否省略购销方开户行及账号、地址及电话
     *
     * @param plugin
     */
    private void showBankInPlugin(AbstractFormPlugin plugin) {
        DynamicObject org = (DynamicObject) plugin.getView().getModel().getValue("orgid");
        if (org == null) {
            return;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        boolean showBuyerBank = SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank");
        getModel().setValue("showbuyerbank", showBuyerBank ? "Y" : "N");
        getModel().setValue("buyerbankshow", showBuyerBank);
        boolean showSalerBank = SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank");
        getModel().setValue("showsalerbank", showSalerBank ? "Y" : "N");
        getModel().setValue("salerbankshow", showSalerBank);
        // 是否省略销售方地址及电话：Y-是，取默认值销售方地址及电话；N-否，取实际值销售方地址及电话
        boolean showSalerAddr = SystemParameterHelper.getBdmParameterBoolean(orgId, "showsaleraddresstel");
        getModel().setValue("saleraddresstelshow", showSalerAddr);
        getModel().setValue("showsaleraddresstel", showSalerAddr ? "Y" : "N");
        // 是否省略付款方地址及电话：Y-是，取默认值付款方地址及电话；N-否，取实际值付款方地址及电话
        boolean showBuyerAddr = SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyeraddresstel");
        getModel().setValue("buyeraddresstelshow", showBuyerAddr);
        getModel().setValue("showbuyeraddresstel", showBuyerAddr ? "Y" : "N");
    }

    /**
     * 单张开票购销方信息校验
     *
     * @param formPlugin
     * @return
     */
    private ApiResult dealCheckBuyerSellerInfoBySingleIssue(AbstractFormPlugin formPlugin) {
        String invoiceType = (String) formPlugin.getView().getModel().getValue("invoicetype");
        //若为全电
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 全电抬头长度校验
            String buyerName = (String) formPlugin.getView().getModel().getValue("buyername");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg());
            }

            // 全电纳税人识别号长度校验
            String buyerTaxNo = (String) formPlugin.getView().getModel().getValue("buyertaxno");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
            }

            // 全电购方开户行及账号长度校验
            String buyerBank = (String) formPlugin.getView().getModel().getValue("buyerbank");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerBank) && buyerBank.length() > 150) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTINFO_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNTINFO_CHECK.getMsg());
            }

            // 全电购方地址及电话长度校验
            String buyerAddress = (String) formPlugin.getView().getModel().getValue("buyeraddr");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerAddress) && buyerAddress.length() > 120) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERTELADD_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERTELADD_CHECK.getMsg());
            }
        }
        // 个人性质不能开专票
        String buyerProperty = (String) formPlugin.getView().getModel().getValue("buyerproperty");
        if ((InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) && "1".equals(buyerProperty)) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY_CHECK.getMsg());
        }
        return null;
    }


    /**
     * 防重放校验
     */
    private boolean antiReplayControl() {
        String batchFid = getPageCache().get("invoiceBatchFid");
        Long invalidPrimaryKey = (Long) getView().getFormShowParameter().getCustomParam("invalidPrimaryKey");
        try {
            // 风控校验
            DynamicObject dynamicObject = new IssueInvoiceHelper().buildVatInvoiceNew(this);
            List<DynamicObject> list = Collections.singletonList(dynamicObject);
            String formId = StringUtils.isEmpty(batchFid) ? "sim_vatinvoice" : "sim_invoice_wait";
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(list, formId,
                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE,
                    this, RISK_CONTROL_CHECK_CALLBACK);
            return antiReplayControlFlag;
        } catch (Exception ex) {
            LOGGER.error("antiReplayControlError:" + ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * F7回调
     *
     * @param e AfterF7SelectEvent
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        ListSelectedRowCollection collection = e.getListSelectedRowCollection();

        if (collection.size() == 0) {
            return;
        }

        switch (key) {
            case "specialindustrynumber":
                ListSelectedRow listSelectedRow = collection.get(0);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                fillBuildInfo(primaryKeyValue);
                break;
            case "salebasedata":
                EntryGrid grid = this.getControl("estatesales");
                int i = grid.getSelectRows()[0];
                listSelectedRow = collection.get(0);
                primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                fillItemBuildInfo(primaryKeyValue, i);
                break;
            default:
                break;
        }


    }

    /**
     * Fills one real-estate sale row from the chosen project. The project's short address is split
     * into province, city and detail, and the detail is joined with the detailed address. The area
     * unit is normalised and written to both unit fields.
     */
    private void fillItemBuildInfo(Object primaryKeyValue, int i) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", true),
                new QFilter("id", "=", primaryKeyValue).toArray());
        if (objs.length > 0) {
            DynamicObject saleInfo = objs[0];
            if (saleInfo != null) {

                String simpleaddress = saleInfo.getDynamicObject("simpleaddress").getString("name");
                //拆分出省市县
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleaddress);
                // 房地产项目编号
                getView().getModel().setValue("saleestatecode", saleInfo.getString("estatecode"), i);
                // 销售方省份
                getView().getModel().setValue("saleprincename", adrressMap.get("province"), i);
                // 销售方城市
                getView().getModel().setValue("salecityname", adrressMap.get("city"), i);
                // 销售方详细地址
                getView().getModel().setValue("saledetailaddress", adrressMap.get("detail")
                        + saleInfo.getString("detailaddress"), i);
                // 合同编号
                getView().getModel().setValue("onlinecontracteno", saleInfo.getString("onlinecontracteno"), i);
                // 土地增值税纳税人识别号
                getView().getModel().setValue("salelandtaxno", saleInfo.getString("landtaxno"), i);
                // 跨地（市）标志
                getView().getModel().setValue("salecrosscitysign", saleInfo.getString("crosscitysign"), i);
                // 核定计税价格
                getView().getModel().setValue("assessmenttaxamount", saleInfo.getString("approvedprice"), i);
                // 实际成交含税金额
                getView().getModel().setValue("actualtotalamount", saleInfo.getString("actualturnover"), i);
                // 房地产项目ID
                getView().getModel().setValue("saleestateid", saleInfo.getString("estateid"), i);
                // 面积单位
                Object unit = convertsaleUnit(saleInfo.getString("areaunit"));
                getView().getModel().setValue("saleunit", unit, i);
                getView().getModel().setValue("saleunitshow", unit, i);
            }


        }
    }

    /**
     * 带出不动产项目信息
     *
     * @param primaryKeyValue 不动产项目主键
     */
    private void fillBuildInfo(Object primaryKeyValue) {
        DynamicObjectCollection objs = QueryServiceHelper.query("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", true),
                new QFilter("id", "=", primaryKeyValue).toArray());
        if (objs.size() > 0) {
            getModel().setValue("landtaxno", objs.get(0).get("landtaxno"));
            // 项目地址简要描述
            getModel().setValue("simpleaddress", objs.get(0).get("simpleaddress"));
            // 项目地址详细描述
            getModel().setValue("detailaddress", objs.get(0).get("detailaddress"));
            // 项目楼栋信息
            getModel().setValue("buildingname", objs.get(0).get("buildingname"));
            // 跨地（市）标志
            getModel().setValue("crosscitysign", objs.get(0).get("crosscitysign"));
            // 跨地区涉税事项报验管理编号
            getModel().setValue("crosscitytaxverifyno", objs.get(0).get("crosscitytaxverifyno"));
        }
    }

    /**
     * Limits the project list to the estate type matching the special type: E03 building, E05
     * sale, E06 lease. Other special types get no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        List<QFilter> list = e.getCustomQFilters();
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "salebasedata":
            case "specialindustrynumber":
                String specialType = (String) getModel().getValue("specialtype");

                switch (specialType) {

                    case "E03":
                        list.add(new QFilter("estatetype", "=", "buildInfo"));
                        break;
                    case "E05":
                        list.add(new QFilter("estatetype", "=", "estateSaleInfo"));
                        break;
                    case "E06":
                        list.add(new QFilter("estatetype", "=", "estateLeaseInfo"));
                        break;
                    default:
                        break;

                }
            default:
                break;

        }
    }

    // 机动车销售：数量为1的明细行以金额作为单价
    private void calcVehicleUnitPrice() {
        String specialType = (String) getView().getModel().getValue("specialtype");
        if (!"E14".equals(specialType)) {
            return;
        }
        DynamicObjectCollection items = getModel().getEntryEntity("items");
        if (items == null || items.isEmpty()) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal num = item.getBigDecimal("num");
            if (num == null || num.compareTo(BigDecimal.ONE) != 0) {
                continue;
            }
            BigDecimal amount = item.getBigDecimal("amount");
            if (amount == null) {
                continue;
            }
            // This write fires the unit-price change handler, so dependent fields follow the new
            // price.
            getModel().setValue("unitprice", amount, i);
        }
    }


}
