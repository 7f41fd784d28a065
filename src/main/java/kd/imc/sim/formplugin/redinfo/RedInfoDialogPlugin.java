/*
 * Dialog that collects the organization, applicant side, information table type and original blue
 * invoice before a red information table is created. The form is prefilled from an optional "data"
 * parameter or from the current organization, and changing the applicant resets the invoice fields
 * and their required state. Clicking the invoice number opens either the sales invoice list or the
 * input special invoice pool, both filtered by organization. The confirm button validates the
 * input and looks up the blue invoice. It then returns a parameter map to the parent page and
 * closes.
 */
package kd.imc.sim.formplugin.redinfo;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.plugin.AbstractCheckInvoicePlugin;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

public class RedInfoDialogPlugin extends AbstractCheckInvoicePlugin {

    /**
     * With a "data" parameter, the blue invoice fields come from it and are locked together with
     * applicant and org; the org id is taken from the nested "orgid" object. Without it, the org
     * defaults to the request's organization and the required state is set up for the seller.
     * Either way, applicant ends as the seller code.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONObject jsonObject = (JSONObject) formShowParameter.getCustomParam("data");
        if (null != jsonObject) {
            this.getModel().setValue("originalinvoicecode", jsonObject.getString("invoicecode"));
            this.getModel().setValue("originalinvoiceno", jsonObject.getString("invoiceno"));
            this.getModel().setValue("originalissuetime", jsonObject.get("issuetime"));
            this.getView().setEnable(Boolean.FALSE, "originalinvoicecode", "originalinvoiceno", "originalissuetime", "applicant", "org");
            JSONObject org = (JSONObject) jsonObject.get("orgid");
            if (Objects.nonNull(org)) {
                this.getModel().setValue("org", org.get("id"));
            }
        } else {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
            changeApplicant(RedInfoConstant.ApplicantEnum.SALER.getCode());
        }
        this.getModel().setValue("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());

    }

    /**
     * Clears the three blue invoice fields. For the buyer-deducted applicant, none of them is
     * required, and the code and date are disabled. The number stays enabled so it can still be
     * clicked to pick an invoice. Every other applicant gets all three fields required and
     * enabled.
     */
    private void changeApplicant(String applicant) {
        this.getModel().setValue("originalinvoicecode", null);
        this.getModel().setValue("originalinvoiceno", null);
        this.getModel().setValue("originalissuetime", null);
        TextEdit codeEdit = this.getControl("originalinvoicecode");
        TextEdit noEdit = this.getControl("originalinvoiceno");
        DateEdit dateEdit = this.getControl("originalissuetime");
        if (applicant.equals(RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode())) {
            codeEdit.setMustInput(false);
            noEdit.setMustInput(false);
            dateEdit.setMustInput(false);
            codeEdit.setEnable(null, false, 0);
            dateEdit.setEnable(null, false, 0);
        } else {
            codeEdit.setMustInput(true);
            noEdit.setMustInput(true);
            dateEdit.setMustInput(true);
            codeEdit.setEnable(null, true, 0);
            dateEdit.setEnable(null, true, 0);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //变更发起方时，重置蓝票信息及必录状态
        if ("applicant".equals(e.getProperty().getName())) {
            // The new applicant code is taken from the first entry of the change set.
            changeApplicant((String) e.getChangeSet()[0].getNewValue());
        }
    }


    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_ok");
        TextEdit invoiceNoEdit = this.getView().getControl("originalinvoiceno");
        // The invoice number text field acts as a picker: clicking it opens an invoice list
        // instead of only accepting typed input.
        invoiceNoEdit.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "originalinvoiceno":
                //选择蓝票号码
                openVatInvoiceListView();
                break;
            case "btn_ok":
                //确认
                editRedInfo();
                break;
        }
    }

    /**
     * 开票列表
     */
    private void openVatInvoiceListView() {
        Object org = getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择组织", "RedInfoDialogPlugin_0", "imc-sim-formplugin", new Object[0]));
        }
        //判断是选择销项发票还是进项发票
        String applicant = (String) this.getModel().getValue("applicant");
        // Seller applicants pick from issued special invoices of the selected org. Eligible
        // invoices have a normal status, a positive total amount and iselepaper other than "1".
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            QFilter qFilter = new QFilter("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
            qFilter.and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
            qFilter.and("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")));
            qFilter.and("totalamount", ">", BigDecimal.ZERO);
            qFilter.and("iselepaper", "!=", "1");
            RedConfirmBillHelper.openListPage(this, qFilter, "sim_choose_vatinvoice", "originalinvoiceno", null, ResManager.loadKDString("销项开票列表", "RedInfoDialogPlugin_1", "imc-sim-formplugin", new Object[0]));
        } else {
            //选择进项发票
            try {
                // Any exception while building the filter or querying the pool is turned into a
                // "no data to select" tip, and no list is opened. The missing-org check above
                // still throws, because it runs before this block.
                QFilter qFilter = getRimCommonFilter(applicant);
                QueryServiceHelper.exists("rim_inv_special", qFilter.toArray());
                Map<String, Object> customParams = new HashMap<>(4);
                RedConfirmBillHelper.openListPage(this, qFilter, "rim_inv_special",
                        "rim_inv_special", customParams, ResManager.loadKDString("进项发票池",
                                "RedInfoDialogPlugin_2", "imc-sim-formplugin", new Object[0]));
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据选择", "RedInfoDialogPlugin_3", "imc-sim-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Builds the input invoice pool filter shared by the picker and the confirm lookup, so both
     * apply the same rules. It requires type "0" and invoice_status "0", and matches buyer_tax_no
     * against the tax number that TaxUtils returns for the org. The buyer-deducted applicant
     * accepts authenticate_flag "2" or "3"; any other applicant accepts "0", "1" or "4".
     */
    private QFilter getRimCommonFilter(String applicant) {
        Object org = getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择组织", "RedInfoDialogPlugin_0", "imc-sim-formplugin", new Object[0]));
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        QFilter qFilter = new QFilter("type", "=", "0");
        qFilter.and("invoice_status", "=", "0");
        qFilter.and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
        qFilter.and("org", "=", orgId);
        //按发起方筛选认证状态
        if (RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {
            qFilter.and("authenticate_flag", "in", new String[]{"2", "3"});
        } else {
            qFilter.and("authenticate_flag", "in", new String[]{"0", "1", "4"});
        }
        return qFilter;
    }


    /**
     * Validates the dialog in order: org, permission to create sim_red_info for that org, seller
     * info, and information table type. Any applicant other than buyer-deducted then goes through
     * checkRedInvoice and needs an issue date no later than now. Each failure throws
     * KDBizException and leaves the dialog open.
     */
    private void editRedInfo() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "RedInfoDialogPlugin_4", "imc-sim-formplugin", new Object[0]));
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        PermissionHelper.checkPermission("sim", "sim_red_info", orgId,
                ImcPermItemEnum.ITEM_NEW);
        //查询销方信息，并校验是否存在
        TaxUtils.getSaleInfoByOrg(orgId);
        String applicant = (String) this.getModel().getValue("applicant");
        String originalInvoiceCode = (String) this.getModel().getValue("originalinvoicecode");
        String originalInvoiceNo = (String) this.getModel().getValue("originalinvoiceno");
        String infoType = (String) this.getModel().getValue("infotype");
        if (StringUtils.isBlank(infoType)) {
            throw new KDBizException(ResManager.loadKDString("“信息表类型”不能为空。", "RedInfoDialogPlugin_5", "imc-sim-formplugin", new Object[0]));
        }
        //申请人不为受票方时，需要校验发票代码、号码和蓝票开票日期
        if (!RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applicant)) {
            checkRedInvoice();
            Date originalIssueTime = (Date) this.getModel().getValue("originalissuetime");
            if (originalIssueTime == null) {
                throw new KDBizException(ResManager.loadKDString("请输入蓝票“开票日期”。", "RedInfoDialogPlugin_6", "imc-sim-formplugin", new Object[0]));
            }
            if (originalIssueTime.after(new Date())) {
                throw new KDBizException(ResManager.loadKDString("蓝票“开票日期”应晚于“今天”。", "RedInfoDialogPlugin_7", "imc-sim-formplugin", new Object[0]));
            }
        }
        //校验通过，进入下一个页面
        DynamicObject obj = null;
        // For a seller, the blue invoice is looked up in sim_vatinvoice by code and number,
        // limited to special invoice types and the org. Only the fields checked below are loaded.
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, originalInvoiceNo);
            qFilter.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
            qFilter.and("orgid", "=", orgId);
            obj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",",
                            "id", "remainredamount", "canredtaxamount", "issuetime", "buyertype", "billno", "systemsource", "specialtype"), qFilter.toArray());
        } else {
            // Other applicants keep a number only together with a code: a number without a code is
            // cleared, and no pool lookup is made without a code.
            if (StringUtils.isNotBlank(originalInvoiceNo)
                    && StringUtils.isBlank(originalInvoiceCode)) {
                this.getModel().setValue("originalinvoiceno", null);
            }
            if (StringUtils.isNotBlank(originalInvoiceCode)) {
                QFilter qFilter = getRimCommonFilter(applicant).and("invoice_code", "=", originalInvoiceCode).and("invoice_no", "=", originalInvoiceNo);
                obj = BusinessDataServiceHelper.loadSingle("rim_inv_special", "id", qFilter.toArray());
            }

        }
        // The map reads the model again, so a number cleared above is returned as null. infotype
        // defaults to "0" and is replaced by the chosen type only for a seller whose blue invoice
        // was found. For every other applicant, "0" is returned whatever was selected.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);
        map.put("applicant", this.getModel().getValue("applicant"));
        map.put("originalinvoicecode", this.getModel().getValue("originalinvoicecode"));
        map.put("originalinvoiceno", this.getModel().getValue("originalinvoiceno"));
        map.put("originalissuetime", this.getModel().getValue("originalissuetime"));
        map.put("org", orgId);
        map.put("infotype", "0");
        map.put("pageId", this.getView().getPageId());
        if (obj != null) {
            // A blue invoice found by either lookup passes its id to the parent; when none is
            // found, no id is sent and the seller checks below are skipped.
            map.put("id", obj.get("id"));
            if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applicant)) {
                // Buyer type "9" skips the amount checks. Otherwise both the remaining red amount
                // and the red-able tax amount must be positive: a remaining amount of 0 stops the
                // dialog even if tax remains.
                if (!"9".equals(obj.getString("buyertype"))) {
                    BigDecimal remainRedAmount = obj.getBigDecimal("remainredamount");
                    if (remainRedAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException(ResManager.loadKDString("已达到最大可红冲金额。", "RedInfoDialogPlugin_8", "imc-sim-formplugin", new Object[0]));
                    }
                    BigDecimal canRedTaxAmount = obj.getBigDecimal("canredtaxamount");
                    if (canRedTaxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new KDBizException(ResManager.loadKDString("已达到最大可红冲税额。", "RedInfoDialogPlugin_9", "imc-sim-formplugin", new Object[0]));
                    }
                }
                String issueTime = DateUtils.format(obj.getDate("issuetime"));
                Date originalIssueTime = (Date) this.getModel().getValue("originalissuetime");
                // Dates are compared as DateUtils-formatted strings, and the error reports the
                // stored issue date the user should enter.
                if (!issueTime.equals(DateUtils.format(originalIssueTime))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("蓝票“开票日期”不正确，日期应为%s。", "RedInfoDialogPlugin_13", "imc-sim-formplugin", new Object[0]), issueTime));
                }
                if ("4".equals(obj.get("buyertype"))) {
                    map.put("billno", obj.get("billno"));
                }
                map.put("systemsource", obj.get("systemsource"));
                String specialType = obj.getString("specialtype");
                // Special type "18" cannot use information table type "0". Any other special type
                // cannot use types "2" or "3", so it must use a remaining type such as "0".
                if ("18".equals(specialType) && "0".equals(infoType)) {
                    throw new KDBizException(ResManager.loadKDString("机动车发票的信息表类型有误，请修改。", "RedInfoDialogPlugin_11", "imc-sim-formplugin", new Object[0]));
                }
                if (!"18".equals(specialType) && ("2".equals(infoType) || "3".equals(infoType))) {
                    throw new KDBizException(ResManager.loadKDString("非特殊票种发票的“信息表类型”请选择“非特殊票种”，请修改。", "RedInfoDialogPlugin_12", "imc-sim-formplugin", new Object[0]));
                }
                map.put("infotype", infoType);
            }
        }
        // The data is returned before the close, so the parent receives the map when this dialog
        // closes.
        this.getView().returnDataToParent(map);
        //关闭当前界面
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Close events of pages opened from this dialog are passed to SimCallBackHelper together
        // with this plugin.
        SimCallBackHelper.callBack(this, closedCallBackEvent);
    }
}
