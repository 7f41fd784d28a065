/*
 * Backs a dialog that collects an organization, the applicant side, the original invoice type and
 * one or more original invoice numbers and codes, plus a red reason, before a red confirmation
 * bill is created. The invoice number can be prefilled from the "data" custom parameter.
 * Otherwise, clicking the number or code field opens a list page chosen by applicant and invoice
 * type, and closedCallBack writes the picked numbers and codes back. On confirm,
 * goAddRedConfirmBill calls checkOriInvoice, which looks up each number, collects per-invoice
 * error text and puts the matched primary keys and bill form id into the page cache under "id" and
 * "billKey". goAddRedConfirmBill then reads those cache entries and returns them to the parent
 * view, so checkOriInvoice must run first.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 编辑原发票号码界面
 */
public class RedConfirmBillAddDialogPlugin extends AbstractFormPlugin {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillAddDialogPlugin.class);

    /**
     * Values of the "applicant" field: "1" is buyer, "2" is seller, "3" is third party. They are
     * compared against the field value in the validation, visibility and list-opening logic below.
     */
    private static final String BUYER_APPLY = "1";

    private static final String SALER_APPLY = "2";

    private static final String THIRD_APPLY = "3";

    /**
     * Form ids of the input invoice pool bills. getRimBillFormId picks one of them by invoice
     * type, and closedCallBack matches the special, ordinary and electric ones, with or without a
     * "_layout" suffix, as callback action ids.
     */
    private final static String electric_billKey = "rim_inv_electric";

    private final static String special_billKey = "rim_inv_special";

    private final static String ordinary_billKey = "rim_inv_ordinary";

    private final static String rim_inv_usedcar_ele = "rim_inv_usedcar_ele";

    private final static String rim_inv_motor_ele = "rim_inv_motor_ele";

    private final static String rim_inv_motor = "rim_inv_motor";

    private final static String rim_inv_usedcar = "rim_inv_usedcar";

    /**
     * Maps an invoice type code to a fixed Long value. getInvoiceTypeFilter uses that value for
     * the "invoice_type" filter when the buyer opens the input pool list. Types not in the map add
     * no type filter.
     */
    private final static Map<String, Long> INVOICE_TYPE_CODE_MAP;

    static {
        INVOICE_TYPE_CODE_MAP = new HashMap<>();
        INVOICE_TYPE_CODE_MAP.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), 1376129501813207040L);
        INVOICE_TYPE_CODE_MAP.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), 1376129725579325440L);
        INVOICE_TYPE_CODE_MAP.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), 96163433825754112L);
        INVOICE_TYPE_CODE_MAP.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), 961639304377984000L);
        INVOICE_TYPE_CODE_MAP.put(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), 961639799666521088L);
        INVOICE_TYPE_CODE_MAP.put(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), 961640097369875456L);
    }

    /**
     * Prefills the dialog from the custom parameters "data", "billKey" and "org". When invoice
     * data is passed, the dialog locks the prefilled fields so that only the red reason and
     * account remain to be chosen.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object data = formShowParameter.getCustomParam("data");
        Object billKey = formShowParameter.getCustomParam("billKey");
        // The cached billKey is read back in checkOriInvoice. A value of "sim_vatinvoice" makes a
        // buyer request skip the input-pool lookup and use the sales invoice path instead.
        if (null != billKey) {
            this.getPageCache().put("billKey", (String) billKey);
        }
        // 默认不可见
        this.getView().setVisible(Boolean.FALSE, "accountflex");
        // With no preselected invoice, only the org is set from the parameters and all fields stay
        // editable for manual picking.
        if (data == null) {
            this.getModel().setValue("org", formShowParameter.getCustomParam("org"));
            // 初始化第三方申请是否可见
            visibleThirdButton();
            return;
        }
        List<JSONObject> invoices = new ArrayList<>();
        // "data" may be a JSONArray of invoices or a single JSONObject. Each entry must carry
        // "invoiceno", "invoicetype", "specialtype" and optionally "orgid".
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.size(); i++) {
                invoices.add(array.getJSONObject(i));
            }
        } else if (data instanceof JSONObject) {
            invoices.add((JSONObject) data);
        }

        // Joins the numbers with commas, e.g. invoices "001" and "002" give "001,002".
        // goAddRedConfirmBill later splits this on "," to count invoiceNum = 2.
        StringBuilder invoiceNo = new StringBuilder();
        for (JSONObject invoice : invoices) {
            if (invoiceNo.length() > 0) {
                invoiceNo.append(",");
            }
            invoiceNo.append(invoice.getString("invoiceno"));
        }

        this.getModel().setValue("originalinvoiceno", invoiceNo.toString());
        // The original invoice type comes from the first invoice only. All passed invoices are
        // treated as sharing that type.
        this.getModel().setValue("originalinvoicetype", invoices.get(0).getString("invoicetype"));
        this.getView().setVisible(Boolean.FALSE, "originalinvoicetype", "originalinvoicecode");
        // The fields are locked because a change to type or applicant would make propertyChanged
        // clear the prefilled numbers.
        this.getView().setEnable(Boolean.FALSE, "originalinvoiceno", "applicant", "originalinvoicetype", "org");
        JSONObject org = (JSONObject) invoices.get(0).get("orgid");
        if (Objects.nonNull(org)) {
            this.getModel().setValue("org", org.get("id"));
        }
        // A purchase-side special type forces the applicant to buyer ("1"). Otherwise the
        // applicant keeps its default.
        if (InvoiceSpecialType.isPurchaseType(invoices.get(0).getString("specialtype"))) {
            this.getModel().setValue("applicant", "1");
        }
        // 初始化第三方申请是否可见
        visibleThirdButton();
    }

    /**
     * 设置第三方申请是否可见
     */
    private void visibleThirdButton() {
        // Resolves the selected org to a long id, loads its enterprise base info, and then loads
        // the enterprise info linked to that base info's primary key.
        Object orgObj = this.getModel().getValue("org");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObj);
        DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "",
                new QFilter("org", "=", orgId).toArray());
        // If either record is missing, the visibility of "third" and the current applicant are
        // left as they are.
        if (null != baseInfo) {
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_info", "tobaccomark",
                    new QFilter("epinfo", "=", baseInfo.getPkValue()).toArray());
            if (null != epInfo) {
                // tobaccomark 为 9 或 8 时视为二手车企业
                boolean isUsedCarEp = "9".equals(epInfo.getString("tobaccomark"))
                        || "8".equals(epInfo.getString("tobaccomark"));
                this.getView().setVisible(isUsedCarEp, "third");
                // 如果有选择第三方申请的，但是当前企业非二手车企业，初始化为销方申请
                String applicant = (String) this.getModel().getValue("applicant");
                // This keeps a third-party choice from surviving a switch to an org that is not a
                // used-car enterprise.
                if (THIRD_APPLY.equals(applicant) && !isUsedCarEp) {
                    this.getModel().setValue("applicant", SALER_APPLY);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The account choices depend on the org's sale tax number, so they are only filled once an
        // org is present. After that, the "account" control is refreshed.
        if (this.getModel().getValue("org") != null) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(
                    DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
            SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo(), "", "");
            this.getView().updateView("account");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        // Registering click listeners on the text fields lets a click open a picker list. click()
        // routes both fields to openVatInvoiceListView.
        TextEdit invoiceNoEdit = this.getView().getControl("originalinvoiceno");
        invoiceNoEdit.addClickListener(this);
        TextEdit invoiceCodeEdit = this.getView().getControl("originalinvoicecode");
        invoiceCodeEdit.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Every property change, including "org", ends with visibleThirdButton, so third-party
        // visibility follows the current org.
        String name = e.getProperty().getName();
        switch (name) {
            // 监听原发票类型或申请方选择改变的事件
            case "originalinvoicetype":
            // Numbers picked earlier were filtered by the old type and applicant, so both the
            // number and code fields are cleared.
            case "applicant":
                //在改变了原发票类型或申请方后，应该将原发票号码和原发票代码置为空
                this.getModel().setValue("originalinvoiceno", null);
                this.getModel().setValue("originalinvoicecode", null);
                break;
            default:
                break;
        }
        // 根据组织动态设置是否显示第三方申请
        visibleThirdButton();
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches by control key. The number and code fields open a picker, and "btnok" runs
        // validation and returns the data.
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "originalinvoiceno":
            case "originalinvoicecode":
                openVatInvoiceListView();
                break;
            case "btnok":
                goAddRedConfirmBill();
                break;
            default:
                break;
        }
    }

    /**
     * 点击确定按钮后，校验并返回数据
     */
    private void goAddRedConfirmBill() {
        // A missing org throws a business exception. A blank invoice number or red reason only
        // shows a notification and keeps the dialog open.
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "RedConfirmBillAddDialogPlugin_0", "imc-sim-formplugin"));
        }
        String originalInvoiceNo = (String) this.getModel().getValue("originalinvoiceno");
        if (StringUtils.isBlank(originalInvoiceNo)) {
            //“对应蓝票号码”不能为空。
            this.getView().showErrorNotification(ResManager.loadKDString("“对应蓝票号码”不能为空。", "RedConfirmBillAddDialogPlugin_1", "imc-sim-formplugin"));
            return;
        }
        String originalInvoiceCode = (String) this.getModel().getValue("originalinvoicecode");
        //存在不支持新建的情况会返回对应错误提示
        String errorMessage = checkOriInvoice(originalInvoiceCode, originalInvoiceNo);
        String pk = this.getPageCache().get("id");
        String redReason = (String) this.getModel().getValue("redreason");
        if (StringUtils.isBlank(redReason)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“红冲原因”。", "RedConfirmBillAddDialogPlugin_2", "imc-sim-formplugin"));
            return;
        }
        Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
        String applicant = (String) this.getModel().getValue("applicant");
        // Rejects a third-party applicant unless the original invoice type is a used-car invoice.
        // The same check runs when the picker opens.
        checkThirdApplicant(applicant, originalInvoiceType);

        // 原发票种类为二手车时红冲原因只能是开票有误或者销货退回
        if (InvoiceUtils.isUsedCarInvoice(originalInvoiceType)
                && (!RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason)
                &&
                !RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason))) {
            throw new KDBizException(
                   ResManager.loadKDString("原发票种类为二手车时红冲原因只能是开票有误或者销货退回","RedConfirmBillAddDialogPlugin_34",
                           "imc-sim-formplugin")
            );
        }
        // 原发票种类为机动车时红冲原因只能是开票有误或者销货退回或者销售折让
        if (InvoiceUtils.isVehicleInvoice((String) originalInvoiceType)
                && (!RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason)
                && !RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)
                && !RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason))) {
            throw new KDBizException(ResManager.loadKDString("原发票种类为机动车时红冲原因只能是开票有误或者销货退回或者销售折让",
                    "RedConfirmBillAddDialogPlugin_35",
                    "imc-sim-formplugin"));
        }

        // Checks the "new" permission on the red confirmation bill for the chosen org. A failure
        // stops the return to the parent.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("applicant", this.getModel().getValue("applicant"));
        returnData.put("org", String.valueOf(orgId));
        // When checkOriInvoice matched no invoice, "id" is blank and the parent receives "0".
        if (StringUtils.isBlank(pk)) {
            returnData.put("id", "0");
        } else {
            returnData.put("id", pk);
        }
        returnData.put("billKey", this.getPageCache().get("billKey"));
        // Counts the entered numbers, not the matched ones. For example, "A,B,C" gives 3 even if
        // "B" produced an error line.
        returnData.put("invoiceNum", originalInvoiceNo.split(",").length);
        // Per-invoice problems reach the parent as newline-separated text instead of being thrown.
        // The value is an empty string when every invoice passed.
        returnData.put("errorMessage", errorMessage);
        returnData.put("redreason", this.getModel().getValue("redreason"));
        returnData.put("account", this.getModel().getValue("account"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Validates each entered number against either the input invoice pool (buyer path) or the
     * issued sales or vehicle invoices. The method appends one error line per failing invoice and
     * skips to the next. Comma-joined primary keys of the invoices that passed go into the page
     * cache "id", and the queried form id goes into "billKey". Vehicle and used-car types throw
     * instead of collecting errors.
     */
    private String checkOriInvoice(String originalInvoiceCode, String oriInvoiceNo) {
        Object applicant = this.getModel().getValue("applicant");
        String errorMessage = "";
        String pkId = "";
        // Codes are padded with "" up to the number count. For example, numbers "1,2,3" with code
        // "C1" give codes ["C1","",""], so invoiceCodes[i] never goes out of range in the loop.
        String[] invoiceNos = oriInvoiceNo.split(",");
        String[] codes = originalInvoiceCode == null ? new String[0] : originalInvoiceCode.split(",");
        String[] invoiceCodes = Arrays.copyOf(codes, Math.max(codes.length, invoiceNos.length));
        Arrays.fill(invoiceCodes, codes.length, invoiceCodes.length, "");
        String billKey = "sim_vatinvoice";
        String specifyBillKey = this.getPageCache().get("billKey");
        // The buyer path is used unless the dialog was opened with billKey "sim_vatinvoice", in
        // which case buyer requests also go through the sales invoice checks below.
        if (BUYER_APPLY.equals(applicant) && (!"sim_vatinvoice".equals(specifyBillKey))) {
            // 从进项发票池选择来的
            billKey = getRimBillFormId().replace("_layout", "");
            for (int i = 0; i < invoiceNos.length; i++) {
                QFilter filter = new QFilter("invoice_no", "=", invoiceNos[i]);
                // Only the paper special, paper ordinary and paper motor pool forms are also
                // matched on invoice code. The other forms match on number alone.
                if (billKey.equals(special_billKey) || billKey.equals(ordinary_billKey) || billKey.equals(rim_inv_motor)) {
                    filter.and("invoice_code", "=", invoiceCodes[i]);
                }
                DynamicObject rimInvoice = BusinessDataServiceHelper.loadSingle(
                        billKey, PropertieUtil.getAllPropertiesSplitByComma(billKey), filter.toArray());
                if (rimInvoice == null) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票代码[%1$s]号码[%2$s]：“进项票池”未查询到该“发票”。", "RedConfirmBillAddDialogPlugin_3", "imc-sim-formplugin"),
                                    invoiceCodes[i], invoiceNos[i]),
                            System.lineSeparator());
                    continue;
                }
                Object type = rimInvoice.get("type");
                // In the pool, a "type" of "0" is required (blue invoice), and an "invoice_status"
                // of "0" is required (normal). Each failure produces its own message.
                if (!("0".equals(type))) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票代码[%1$s]号码[%2$s]：“进项票池”中该发票非“蓝字发票”。", "RedConfirmBillAddDialogPlugin_4", "imc-sim-formplugin"),
                                    invoiceCodes[i], invoiceNos[i]),
                            System.lineSeparator());
                    continue;
                }
                if (!(("0".equals(rimInvoice.get("invoice_status"))))) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票代码[%1$s]号码[%2$s]：“进项票池”中该发票状态不是正常状态。", "RedConfirmBillAddDialogPlugin_5", "imc-sim-formplugin"),
                                    invoiceCodes[i], invoiceNos[i]),
                            System.lineSeparator());
                    continue;
                }
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
                String taxNo = saleInfo.getSaleTaxNo();
                // The pool invoice's buyer tax number must equal the org's sale tax number. This
                // confirms the org is the buyer on that invoice.
                if (!taxNo.equals(rimInvoice.get("buyer_tax_no"))) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票代码[%1$s]号码[%2$s]：进项票池中该发票购方税号和所选组织税号不一致。", "RedConfirmBillAddDialogPlugin_6", "imc-sim-formplugin"),
                                    invoiceCodes[i], invoiceNos[i]),
                            System.lineSeparator());
                    continue;
                }
                // Only invoices passing every check add their primary key. For example, if two of
                // three pass, "id" becomes "k1,k2".
                pkId = addString(pkId, rimInvoice.getPkValue().toString(), ",");
            }
            // The cache is written even when pkId is empty. In that case goAddRedConfirmBill
            // returns id "0".
            this.getPageCache().put("id", pkId);
            this.getPageCache().put("billKey", billKey);
            return errorMessage;
        } else {
            String originalInvoiceType = (String) this.getModel().getValue("originalinvoicetype");
            // Vehicle and used-car invoices are looked up with the whole number field as a single
            // "invoiceno" value. A miss throws rather than adding an error line.
            if (InvoiceUtils.isVehicleInvoice(originalInvoiceType) || InvoiceUtils.isUsedCarInvoice(originalInvoiceType)) {
                billKey = "sim_vatinvoice_vehicles";
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(billKey,
                        PropertieUtil.getAllPropertiesSplitByComma(billKey, true),
                        new QFilter("invoiceno", "=", oriInvoiceNo).toArray());
                if (invoice == null) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("未找到“发票”，发票号码[%s]。", "RedConfirmBillAddDialogPlugin_7", "imc-sim-formplugin"), oriInvoiceNo));
                }
                // 购销双方均非开票方且销方为企业时，不支持第三方录入红字确认单
                String salerProperty = invoice.getString("salerproperty");
                String buyerTaxNo = invoice.getString("buyertaxno");
                String sellerTaxNo = invoice.getString("salertaxno");
                String issueTaxNo = invoice.getString("issuetaxno");
                // True when the issuer tax number equals neither the buyer's nor the seller's.
                // Together with salerproperty "0" or "2" and a third-party applicant, this blocks
                // the request.
                boolean isBuyerSellerDiffer = !Objects.equals(issueTaxNo, buyerTaxNo) && !Objects.equals(sellerTaxNo, issueTaxNo);
                boolean isEp = "0".equals(salerProperty) || "2".equals(salerProperty);
                if (isBuyerSellerDiffer && THIRD_APPLY.equals(applicant) && isEp) {
                    throw new KDBizException(
                            String.format(
                                    ResManager.loadKDString("发票号码[%s]应通过销方或购方录入红字确认单，不支持第三方录入红字确认单。", "RedConfirmBillAddDialogPlugin_68", "imc-sim-formplugin"), oriInvoiceNo));
                }
                this.getPageCache().put("id", invoice.getPkValue().toString());
                this.getPageCache().put("billKey", billKey);
                // A successful vehicle lookup caches that single primary key and returns an empty
                // error string.
                return "";
            }
            // 从销项发票选择来的
            for (String invoiceNo : invoiceNos) {
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle(billKey,
                        PropertieUtil.getAllPropertiesSplitByComma(billKey, true),
                        new QFilter("invoiceno", "=", invoiceNo).toArray());
                if (invoice == null) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("未找到“发票”，发票号码[%s]。", "RedConfirmBillAddDialogPlugin_7", "imc-sim-formplugin"), invoiceNo),
                            System.lineSeparator());
                    continue;
                }
                if (!Objects.equals(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")), DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")))) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票号码[%s]，不在所选“组织”下。", "RedConfirmBillAddDialogPlugin_8", "imc-sim-formplugin"), invoiceNo),
                            System.lineSeparator());
                    continue;
                }
                if (!(InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus")))) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票号码[%s]，非正常状态。", "RedConfirmBillAddDialogPlugin_9", "imc-sim-formplugin"), invoiceNo),
                            System.lineSeparator());
                    continue;
                }
                if (!(IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype")))) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("发票号码[%s]，非“蓝字发票”。", "RedConfirmBillAddDialogPlugin_10", "imc-sim-formplugin"), invoiceNo),
                            System.lineSeparator());
                    continue;
                }
                BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount");
                // An invoice whose remaining red amount is judged zero by compareZero cannot be
                // reversed any further.
                if (BigDecimalUtil.compareZero(remainRedAmount)) {
                    errorMessage = addString(errorMessage,
                            String.format(
                                    ResManager.loadKDString("所选发票号码[%s]“可红冲金额”为0。", "RedConfirmBillAddDialogPlugin_11", "imc-sim-formplugin"), invoiceNo),
                            System.lineSeparator());
                    continue;
                }
                String redReason = (String) this.getModel().getValue("redreason");
                BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount");
                // The invoice-error reason requires an untouched invoice. For example,
                // invoiceamount 100 with remainredamount 60 means it was already partly reversed,
                // so it is rejected.
                if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason)
                        && (invoiceAmount.compareTo(remainRedAmount) != 0)) {
                    errorMessage = addString(errorMessage,
                            String.format(ResManager.loadKDString("所选号码[%s]已进行部分红冲，不支持红冲原因：开票有误。", "RedConfirmBillAddDialogPlugin_24", "imc-sim-formplugin"), invoiceNo),
                            System.lineSeparator());
                    continue;
                }
                // 选中的发票号码“征税方式”=减按计征时，不支持选择红冲原因为【销货退回】
                if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)) {
                    if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(invoice.getString("taxedtype"))) {
                        errorMessage = addString(errorMessage,
                                String.format(
                                        ResManager.loadKDString("所选号码[%s]征税方式为减按计征，不支持红冲原因为【销货退回】！", "RedConfirmBillAddDialogPlugin_23", "imc-sim-formplugin"), invoiceNo),
                                System.lineSeparator());
                        continue;
                    }
                    // 选中的发票号码“专票类型”= 数电通行费发票时，不支持选择红冲原因为【销货退回】。
                    if ("E08".equals(invoice.getString("specialtype"))) {
                        errorMessage = addString(errorMessage,
                                String.format(
                                        ResManager.loadKDString("所选号码[%s]为数电通行费发票,不支持红冲原因：销货退回。", "RedConfirmBillAddDialogPlugin_81", "imc-sim-formplugin"), invoiceNo),
                                System.lineSeparator());
                        continue;
                    }
                }
                // 可红冲金额等于开票金额时，重新设置并保存可红冲金额
                if (invoiceAmount.compareTo(remainRedAmount) == 0) {
                    IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
                    SaveServiceHelper.update(invoice);
                }
                pkId = addString(pkId, invoice.getPkValue().toString(), ",");
            }
            // Same cache contract as the buyer path: comma-joined keys of the passing invoices,
            // plus the queried form id.
            this.getPageCache().put("id", pkId);
            this.getPageCache().put("billKey", billKey);
        }
        return errorMessage;
    }

    /**
     * Opens the picker that matches the applicant and invoice type. Buyers go to the input invoice
     * pool. Everyone else goes to the sales invoice list, or to the vehicle list for motor and
     * used-car types.
     */
    private void openVatInvoiceListView() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“组织”。", "RedConfirmBillAddDialogPlugin_15", "imc-sim-formplugin"));
        }
        // 第三方申请只支持二手车发票
        Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
        Object applicant = this.getModel().getValue("applicant");
        checkThirdApplicant(applicant, originalInvoiceType);

        // The buyer path needs an original invoice type because the pool form and type filter are
        // derived from it. Motor and used-car pool invoices are rejected here.
        if (BUYER_APPLY.equals(applicant)) {
            if (Objects.isNull(originalInvoiceType)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先选择“原发票类型”。", "RedConfirmBillAddDialogPlugin_19", "imc-sim-formplugin"));
            }
            // 机动车和二手车发票，暂时不支持选择进项发票作为红冲原发票
            if (InvoiceUtils.isUsedCarInvoice(originalInvoiceType) || InvoiceUtils.isVehicleInvoice((String) originalInvoiceType)) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "暂不支持选择进项机动车或者二手车发票新增红字确认单，如果发票为本组织在本系统内开具的，可切换购销身份为我是销方来选择该发票进行新增红字确认单",
                                "RedConfirmBillAddDialogPlugin_79", "imc-sim-formplugin"));
            }
            String billKey = getRimBillFormId();
            try {
                // The pool form id is also the callback action id, so closedCallBack's pool cases
                // receive the selection.
                QFilter qFilter = getRimCommonFilter(billKey);
                QFilter invoiceTypeFilter = getInvoiceTypeFilter();
                if (invoiceTypeFilter != null) {
                    qFilter.and(invoiceTypeFilter);
                }
                Map<String, Object> customParams = new HashMap<>(4);
                // billKey 同时作为回调标识
                RedConfirmBillHelper.openListPage(this, qFilter, billKey, billKey,
                        customParams,
                        ResManager.loadKDString("进项发票池", "RedConfirmBillAddDialogPlugin_20", "imc-sim-formplugin"), true);
            } catch (Exception ex) {
                // Any exception while building the filter or opening the list is reported only as
                // a "no data" tip.
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据选择。", "RedConfirmBillAddDialogPlugin_17", "imc-sim-formplugin"));
            }
        } else if (!InvoiceUtils.isVehicleInvoice((String) originalInvoiceType) && !InvoiceUtils.isUsedCarInvoice(originalInvoiceType)) {
            openVatInvoiceListView(originalInvoiceType);
        } else {
            openVehicleInvoiceListView(originalInvoiceType);
        }
    }

    /**
     * Returns null when the selected type has no entry in INVOICE_TYPE_CODE_MAP, in which case the
     * buyer list is filtered by the common filter alone.
     */
    private QFilter getInvoiceTypeFilter() {
        String invoicetypecode = "";
        String originalInvoiceType = (String) getModel().getValue("originalinvoicetype");
        Long invoiceTypeCode = INVOICE_TYPE_CODE_MAP.get(originalInvoiceType);
        if (StringUtils.isBlank(invoiceTypeCode)) {
            return null;
        }
        return new QFilter("invoice_type", "=", invoiceTypeCode);
    }

    /**
     * Static check shared by the confirm and picker paths. A third-party applicant is allowed only
     * with a used-car original invoice type.
     */
    private static void checkThirdApplicant(Object applicant, Object originalInvoiceType) {
        if (THIRD_APPLY.equals(applicant) && !InvoiceUtils.isUsedCarInvoice(originalInvoiceType)) {
            throw new KDBizException(
                    ResManager.loadKDString("当购销身份为“我是第三方”时，请选择“二手车销售统一发票（数电纸票）”或“二手车销售统一发票（数电电票）”",
                            "RedConfirmBillAddDialogPlugin_36", "imc-sim-formplugin"));
        }
    }

    /**
     * Lists sales invoices of the selected type that are in a normal status, belong to the chosen
     * org and have a remaining red amount above zero. The action id "originalinvoiceno" routes the
     * selection to closedCallBack.
     */
    private void openVatInvoiceListView(Object originalInvoiceType) {
        QFilter baseFilter = new QFilter("invoicetype", "=", originalInvoiceType);
        QFilter qFilter = baseFilter
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")))
                // 可红冲金额大于0
                .and("remainredamount", ">", BigDecimal.ZERO);
        RedConfirmBillHelper.openListPage(this, qFilter, "sim_choose_vatinvoice", "originalinvoiceno",
                null, ResManager.loadKDString("销项开票列表", "RedConfirmBillAddDialogPlugin_21", "imc-sim-formplugin"), true);
    }

    /**
     * Lists normal-status ("0") blue vehicle invoices of the chosen org and type. For used-car
     * types, it further restricts which side the org's tax number appears on.
     */
    private void openVehicleInvoiceListView(Object originalInvoiceType) {
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        QFilter baseFilter = new QFilter("invoicetype", "=", originalInvoiceType);
        // 正常状态、本组织的蓝字发票
        QFilter qFilter = baseFilter
                .and("invoicestatus", "=", "0").and("orgid", "=", orgId)
                .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        String applicant =
                (String) this.getModel().getValue("applicant");
        if (InvoiceUtils.isUsedCarInvoice((String) originalInvoiceType)) {
            // 二手车发票：第三方显示购销双方均非本组织的发票，否则显示销售方或购买方为本组织的发票
            if (THIRD_APPLY.equals(applicant)) {
                // A third party sees only invoices where the org's tax number is neither the
                // seller's nor the buyer's, on top of the org filter above.
                QFilter filter =
                        new QFilter("salertaxno", "!=", saleInfo.getSaleTaxNo())
                                .and("buyertaxno", "!=", saleInfo.getSaleTaxNo());
                qFilter = qFilter.and(filter);
            } else {
                // The buyer or seller sees only invoices where the org's tax number is on either
                // side. Motor invoices get no such side filter.
                QFilter filter =
                        new QFilter("salertaxno", "=", saleInfo.getSaleTaxNo())
                        .or("buyertaxno", "=", saleInfo.getSaleTaxNo());
                qFilter = qFilter.and(filter);
            }
        }
        RedConfirmBillHelper.openListPage(this, qFilter, "sim_vatinvoice_vehicles", "originalinvoiceno",
                null, ResManager.loadKDString("发票列表", "RedConfirmBillAddDialogPlugin_65", "imc-sim-formplugin"));
    }

    /**
     * Picks the input pool form id from the original invoice type, falling back to the electric
     * pool form when no branch matches. The branches are checked in order, so a type matching the
     * special check never reaches the later ones.
     */
    private String getRimBillFormId() {
        // 根据 原发票类型来判断使用哪个key
        String originalInvoiceType = (String) this.getModel().getValue("originalinvoicetype");
        // 通过原发票类型决定查询的单据
        String billKey = electric_billKey;
        if (InvoiceUtils.isSpecialInvoice(originalInvoiceType)) {
            billKey = special_billKey;
        } else if (InvoiceUtils.isNormalInvoice(originalInvoiceType)) {
            billKey = ordinary_billKey;
        } else if (InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode().equals(originalInvoiceType)) {
            billKey = rim_inv_usedcar_ele;
        } else if (InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(originalInvoiceType)) {
            billKey = rim_inv_motor_ele;
        } else if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(originalInvoiceType)) {
            billKey = rim_inv_motor;
        } else if (InvoiceUtils.isAllEPapperUsedCarInvoice(originalInvoiceType)) {
            billKey = rim_inv_usedcar;
        }
        // Prefers a registered "<form>_layout" form. For example, "rim_inv_special" becomes
        // "rim_inv_special_layout" when that form's metadata id exists. Callers strip the suffix
        // when they need the base bill.
        String id = MetadataDao.getIdByNumber(billKey + "_layout", MetaCategory.Form);
        if (id != null) {
            return billKey + "_layout";
        }
        return billKey;
    }


    /**
     * Every pool list requires invoice_status "0" and a buyer tax number equal to the org's sale
     * tax number. The paper motor form filters on invoice_amount > 0, while the others filter on
     * type "0".
     */
    private QFilter getRimCommonFilter(String billKey) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        if (RedConfirmBillAddDialogPlugin.rim_inv_motor.equals(billKey)) {
            return new QFilter("invoice_amount", ">", BigDecimal.ZERO).and("invoice_status", "=", "0")
                    .and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
        }
        return new QFilter("type", "=", "0").and("invoice_status", "=", "0")
                .and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is the key passed when the list was opened. It is a pool form id, with or
        // without "_layout", for buyer picks, and "originalinvoiceno" for sales and vehicle picks.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case electric_billKey:
            case ordinary_billKey:
            case special_billKey:
            case electric_billKey + "_layout":
            case ordinary_billKey + "_layout":
            case special_billKey + "_layout":
                // A null return means the list closed without a selection, so the current field
                // values are kept.
                if (closedCallBackEvent.getReturnData() != null) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    String formId = actionId.replace("_layout", "");
                    StringJoiner invoiceCodeJoiner = new StringJoiner(",");
                    StringJoiner invoiceNoJoiner = new StringJoiner(",");
                    // The paper special and ordinary pool forms carry invoice codes, so both
                    // fields are rewritten. The other pool forms rewrite only the numbers and
                    // leave the code field as it was.
                    if (formId.equals(ordinary_billKey) || formId.equals(special_billKey)) {
                        // 用户选择了一个或多个选项
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId,
                                "invoice_code,invoice_no", new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues()).toArray());
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            String invoiceCode = dynamicObject.getString("invoice_code");
                            String invoiceNo = dynamicObject.getString("invoice_no");
                            // Empty codes and numbers are skipped, so the code list can be shorter
                            // than the number list. checkOriInvoice pads a shorter code list with
                            // empty strings at its end.
                            if (invoiceCode != null && !invoiceCode.isEmpty()) {
                                invoiceCodeJoiner.add(invoiceCode);
                            }
                            if (invoiceNo != null && !invoiceNo.isEmpty()) {
                                invoiceNoJoiner.add(invoiceNo);
                            }
                        }
                        this.getView().getModel().setValue("originalinvoicecode", invoiceCodeJoiner.toString());
                        this.getView().getModel().setValue("originalinvoiceno", invoiceNoJoiner.toString());
                    } else {
                        // 用户选择了一个或多个选项
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId,
                                "invoice_no", new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues()).toArray());
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            String invoiceNo = dynamicObject.getString("invoice_no");
                            if (invoiceNo != null && !invoiceNo.isEmpty()) {
                                invoiceNoJoiner.add(invoiceNo);
                            }
                        }
                        this.getView().getModel().setValue("originalinvoiceno", invoiceNoJoiner.toString());
                    }
                }
                break;
            case "originalinvoiceno":
                if (closedCallBackEvent.getReturnData() != null) {
                    // The form to reload the selection from follows the current original invoice
                    // type: vehicle and used-car types use "sim_vatinvoice_vehicles", all others
                    // use "sim_vatinvoice".
                    Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
                    String billKey = "sim_vatinvoice";
                    if (InvoiceUtils.isVehicleInvoice((String) originalInvoiceType) || InvoiceUtils.isUsedCarInvoice(originalInvoiceType)) {
                        billKey = "sim_vatinvoice_vehicles";
                    }
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billKey,
                            "invoicecode,invoiceno", new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues()).toArray());
                    StringJoiner invoiceCodeJoiner = new StringJoiner(",");
                    StringJoiner invoiceNoJoiner = new StringJoiner(",");
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        String invoiceCode = dynamicObject.getString("invoicecode");
                        String invoiceNo = dynamicObject.getString("invoiceno");
                        if (invoiceCode != null && !invoiceCode.isEmpty()) {
                            invoiceCodeJoiner.add(invoiceCode);
                        }
                        if (invoiceNo != null && !invoiceNo.isEmpty()) {
                            invoiceNoJoiner.add(invoiceNo);
                        }
                    }
                    this.getView().getModel().setValue("originalinvoicecode", invoiceCodeJoiner.toString());
                    this.getView().getModel().setValue("originalinvoiceno", invoiceNoJoiner.toString());
                }
                break;
            default:
                break;

        }
    }

    /**
     * @param strings      所有需要添加的元素
     * @param string       新元素
     * @param segmentation 分隔符
     * @return java.lang.String
     * @description 给strings添加string字符串，使用segmentation分隔, ""和null特殊判断
     */
    public static String addString(String strings, String string, String segmentation) {
        // An empty or null accumulator returns the new element alone. For example, addString("",
        // "5", ",") gives "5", and addString("5", "6", ",") gives "5,6".
        if (strings == null || strings.isEmpty()) {
            return string;
        }
        return strings + segmentation + string;
    }
}
