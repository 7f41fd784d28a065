/*
 * Issues a red-letter invoice from one red confirmation bill whose id arrives as a custom show
 * parameter. afterCreateNewData loads that bill, copies it into the model, fills the header,
 * amount text and remark, and caches the creating org. A click on btn_openinvoice first passes
 * beforeItemClick, which checks permission and, when linked receivable bills exist, cancels the
 * click and asks for confirmation; otherwise itemClick chooses the login tax number and issues if
 * no login is needed. Issuing also resumes from the confirm box and from the tax login dialog, and
 * the page closes when the result dialog closes.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillIssuePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        //如果申请单id不存在
        Object redConfirmBillId = getView().getFormShowParameter().getCustomParam("id");
        // Without an id there is no bill to load and no createorg is cached, so the button
        // handlers later return early on the blank org.
        if (redConfirmBillId == null) {
            return;
        }
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBillId,
                "sim_red_confirm_bill");
        //缓存信息
        getPageCache().put("createorg", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBill.get("createorg"))));


        // Runs before the remark and account are set below, so those later values are the ones
        // left in the model.
        ModelUtil.setModelAndEntryValueFromDynamicObject(redConfirmBill, this);

        Label invoiceTypeLabel = getControl("label_head");
        String invoiceType = redConfirmBill.getString("invoicetype");
        invoiceTypeLabel.setText(InvoiceType.getInvoiceDescription(invoiceType));

        // Rounds half-up to two decimals so the upper-case Chinese amount and the figure show the
        // same cents, e.g. 123.455 becomes 123.46 for both.
        BigDecimal totalAmount = redConfirmBill.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP);
        getModel().setValue("text_total_amount", String.format(ResManager.loadKDString("（大写） %1$s （小写） %2$s", "RedConfirmBillIssuePlugin_2", "imc-sim-formplugin"),
                ConvertUpMoneyUtils.toChinese(totalAmount.toString()), totalAmount));
        // 开票备注与原备注拼接
        String remark = redConfirmBill.getString("remark");
        // The generated remark is built from the bill number and original invoice number and is
        // appended after the bill's own remark.
        String autoRemark = RemarkTemplateHelper.generateRedAllEleRemark(redConfirmBill.getString("number"), redConfirmBill.getString("originalinvoiceno"));
        getModel().setValue("remark", remark + autoRemark);
        SelectDeviceUtil.setAccount(this, redConfirmBill.getString("salertaxno"), "",redConfirmBill.getString("specialtype"));
        // The account passed by the opener is written last, so it replaces any account value set
        // by the call above.
        getModel().setValue("account",getView().getFormShowParameter().getCustomParam("account"));
    }


    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar so both beforeItemClick and itemClick receive its item clicks.
        addItemClickListeners("toolbar_opt");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("btn_openinvoice".equals(evt.getItemKey())) {
            // 冲红含有应收单，则先对应收单进行核销
            String orgStr = getPageCache().get("createorg");
            // With no cached org the permission check is skipped and the click goes on to
            // itemClick, which returns on the same blank value.
            if (StringUtils.isBlank(orgStr)) {
                return;
            }
            // 校验权限
            PermissionHelper.checkPermission("sim",
                    "sim_red_confirm_bill",Long.parseLong(orgStr),ImcPermItemEnum.SIM_RED);
            Object redConfirmBillId = getView().getFormShowParameter().getCustomParam("id");
            if (redConfirmBillId == null) {
                return;
            }
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBillId,
                    "sim_red_confirm_bill");

            // 处理关联单据
            JSONObject param = BotpHelper.cancelOrRedArInvoice(new DynamicObject[]{redConfirmBill},
                    CancelRedEum.ISSUE_RED_CONFIRM);
            Integer billPksSize = param.getInteger("billPksSize");
            // A positive count of linked receivable bills cancels this click so itemClick does not
            // issue now; confirmCallBack writes off those bills and issues once the user answers
            // Yes.
            if (billPksSize > 0) {
                // The whole JSON payload is cached because confirmCallBack hands it unchanged to
                // the write-off helper.
                getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
                //弹出提示信息
                ViewUtil.openNormalConfirm(this,
                        ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedConfirmBillIssuePlugin_0", "imc-sim-formplugin"),
                        "cancelOrRedArInvoice");
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("btn_openinvoice".equals(evt.getItemKey())) {
            String orgStr = getPageCache().get("createorg");
            if (StringUtils.isBlank(orgStr)) {
                return;
            }
            // 查询红字确认单，确定登录税号
            Object pk = getView().getFormShowParameter().getCustomParam("id");
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(pk, "sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"));
            //登录前组装登录参数
            Map<String, Object> params = new HashMap<>(4);
            // A purchase special type, or a used-car invoice with applicant "1", logs in with the
            // buyer tax number; applicant "3" uses the party tax number; anything else, such as a
            // used-car invoice with applicant "2", uses the seller tax number.
            if (InvoiceSpecialType.isPurchaseType(redConfirm.getString("specialtype")) ||
                    (InvoiceUtils.isUsedCarInvoice(redConfirm.getString("invoicetype")) && redConfirm.getString("applicant").equals("1"))) {
                params.put("salertaxno", redConfirm.getString("buyertaxno"));
            } else if (redConfirm.getString("applicant").equals("3")) {
                params.put("salertaxno", redConfirm.getString("partytaxno"));
            } else {
                params.put("salertaxno", redConfirm.getString("salertaxno"));
            }
            params.put("account", getModel().getValue("account"));
            // When a login is required issuing stops here; the bdm_tax_login close handler below
            // issues once that dialog returns data.
            if (AllEleServiceHelper.isNeedLogin(this, params)) {
                return;
            }
            doissueRedConfirmBill();
        }
    }

    /**
     * Runs the issue operation for the bill under a per-bill lock and shows either the outcome
     * dialog or an error; it is reached from itemClick, confirmCallBack and closedCallBack.
     */
    private void doissueRedConfirmBill() {
        Object pk = getView().getFormShowParameter().getCustomParam("id");
        OperationResult operationResult;
        // The lock key includes the bill pk, so a second issue of the same bill while one is
        // running gets the tip instead; try-with-resources releases the lock on every return.
        try (DLock lock = DLock.create("SyncAwsConsumer" + pk + "issue")) {
            if (!lock.tryLock()) {
                getView().showTipNotification(ResManager.loadKDString("红字确认单正在开票中，请稍后重试。", "RedConfirmBillIssuePlugin_3", "imc-sim-formplugin"));
                return;
            }
            OperateOption operateOption = OperateOption.create();
            Object sellerOrgPk = getView().getFormShowParameter().getCustomParam("sellerOrgPk");
            operateOption.setVariableValue("sellerOrgPk", String.valueOf(sellerOrgPk));
            operateOption.setVariableValue("account", (String) getModel().getValue("account"));
            operationResult = OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill",
                    new Object[]{pk}, operateOption);
            if (!operationResult.isSuccess()) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                // A failed result that still lists this pk as successful shows a confirm box with
                // the error message, and answering Yes closes the page; any other failure only
                // shows an error.
                if (!CollectionUtils.isEmpty(successPkIds) && successPkIds.contains(pk)) {
                    ViewUtil.openNormalConfirm(this, OperationConstant.getErrorMsg(operationResult), "lqpt");
                    return;
                }
                getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
                return;
            }

            // 重新加载红字确认单，获取开票结果
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(operationResult.getSuccessPkIds().get(0),
                    "sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"));
            // The bill is reloaded after the operation to read the invoice number it wrote, which
            // the result dialog receives.
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("invoiceno", redConfirm.get("invoiceno"));
            //提示应收和财务
            if (BotpHelper.isRedConfirmOrInfoNeedShowArTip(redConfirm)) {
                customParams.put(BotpHelper.getArFiTip(), BotpHelper.getRedFiTip());
            }
            //弹出开票成功确认框
            ViewUtil.openDialog(this, customParams, "sim_show_invoice_dialog", "sim_show_invoice_dialog");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Answering Yes to the partly successful issue message closes the page.
        if ("lqpt".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            getView().close();
        }
        // 确认冲销后，继续开票
        if ("cancelOrRedArInvoice".equals(event.getCallBackId())
                && event.getResult() == MessageBoxResult.Yes) {
            String paramStr = getPageCache().get("cancelOrRedArInvoiceBillPks");
            // Removed as soon as it is read, so a later callback finds it blank and does not write
            // off again.
            getPageCache().remove("cancelOrRedArInvoiceBillPks");
            if (StringUtils.isNotBlank(paramStr)) {
                // 对需要写回的应收单进行冲销操作
                BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_red_confirm_bill");
            }
            Map<String, Object> params = new HashMap<>(4);
            // Unlike itemClick, the login tax number here is the model's salertaxno field, not one
            // chosen by special type or applicant.
            params.put("salertaxno", getModel().getValue("salertaxno"));
            params.put("account", getModel().getValue("account"));
            if (AllEleServiceHelper.isNeedLogin(this, params)) {
                return;
            }
            doissueRedConfirmBill();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the issue result dialog also closes this issue page.
        if ("sim_show_invoice_dialog".equals(closedCallBackEvent.getActionId())) {
            getView().close();
            return;
        }
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId())) {
            // Null return data means the login dialog closed without logging in, so nothing is
            // issued.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            doissueRedConfirmBill();
        }
    }
}
