/*
 * Lets a user resend an issued invoice to its buyer by SMS, by email, or both. On open,
 * afterCreateNewData reads the "pks" custom parameter, loads that sim_vatinvoice record and fills
 * the invoice number, buyer name, email and phone. On a resend click, beforeClick checks the
 * licence quota, that a contact is filled, the email count and format, and the phone numbers. It
 * then reloads the record and checks permission, the resend count and the SMS service. Finally it
 * either hands the job back to the parent page when the invoice has no file, or sends it through
 * SendMsgEmailService and returns the push status. Both handlers read "pks" and load the record
 * separately, so no state is shared between them.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;

/**
 * 消息重发插件：校验手机号和邮箱，调用发送短信或邮件方法实现重发
 */
public class InvoiceMessageResendPlugin extends AbstractFormPlugin {

    /**
     * Key of the resend button; beforeClick goes past its key checks only for a control with this
     * key.
     */
    private static final String BUTRESEND = "butresend";

    /**
     * Key of the close button; when a click from a control with this key reaches beforeClick, the
     * view closes and nothing is sent.
     */
    private static final String BUTCLOSE = "butclose";
    /**表名*/
    private static final String SIM_VATINVOICE = "sim_vatinvoice";
    /**日志组件*/
    private static final Log LOGGER = LogFactory.getLog(InvoiceMessageResendPlugin.class);

    /**
     * Adding this plugin as the resend button's click listener is what routes that button's clicks
     * into beforeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        //获取重发按钮
        Button butResend = getView().getControl(BUTRESEND);
        //注册重发按钮监听
        butResend.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取父页面传参
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        IDataModel model = getModel();
        IFormView view = getView();
        //初始化各字段的值
        view.setVisible(false, new String []{"emaillabelsuccess"});
        view.setVisible(false, new String []{"phonelabelsuccess"});
        view.setVisible(false, new String []{"emaillabelfailure"});
        view.setVisible(false, new String []{"phonelabelfailure"});
        // With no custom parameters the fields stay empty; "pks" is expected to hold a single
        // invoice primary key.
        if (customParams.size() > 0) {
            String pk = customParams.get("pks").toString();
            DynamicObject dObject;
            try{
                //根据主键，查找单据信息
                dObject = BusinessDataServiceHelper.loadSingle(pk, SIM_VATINVOICE);
            }catch (Exception ex){
                // A failed load is only logged, and the dialog stays open with empty fields.
                LOGGER.error("没有查询到主键为：" + pk +"的发票" + ex.getMessage(),ex);
                return;
            }
            model.setValue("invoiceno", dObject.get("invoiceno"));
            model.setValue("buyername", dObject.get("buyername"));
            model.setValue("buyeremail", dObject.get("buyeremail"));
            model.setValue("buyerphone", dObject.get("buyerphone"));
            // The key is also kept in the model, but beforeClick reads it again from the custom
            // parameters.
            model.setValue("primarykey",pk);
        }
    }

    /**
     * The checks run in a fixed order, and each one that fails shows a message or throws
     * KDBizException before any send happens.
     */
    public void beforeClick(BeforeClickEvent evt) {
        //重发
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), BUTCLOSE)) {
            getView().close();
            return;
        }
        if (!StringUtils.equals(source.getKey(), BUTRESEND)) {
            return;
        }
        String rephone = getModel().getValue("buyerphone").toString();
        String email = getModel().getValue("buyeremail").toString();

        // A quota of 0 blocks the resend only when a phone number is filled, so an email-only
        // resend still goes ahead.
        int invoiceMsgAuth = ImcLicenseServiceHelper.getInvoiceMsgAuth();
        if (invoiceMsgAuth == 0 && StringUtils.isNotBlank(rephone)) {
            getView().showErrorNotification(ResManager.loadKDString("当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送",
                    "InvoiceMessageResendPlugin_2", "imc-sim-formplugin"));
            return;
        }
        // Both contacts empty: a tip is shown for 3000 ms.
        if (rephone.equals("")&&email.equals("")){
            getView().showTipNotification(ResManager.loadKDString("请填写手机号和邮箱号至少一项。",
                    "InvoiceMessageResendPlugin_3", "imc-sim-formplugin"), 3000);
            return;
        }
        if(StringUtils.isNotBlank(email)){
            String[] mails = email.split(";");
            if(mails.length > 10){
                throw new KDBizException(ResManager.loadKDString("最多支持填入10个邮箱", "InvoiceMessageResendPlugin_4", "imc-sim-formplugin"));
            }
            for(String m : mails){
                if (!RegexUtil.isEmail(m)){
                    throw new KDBizException(ResManager.loadKDString("邮箱格式不正确", "InvoiceMessageResendPlugin_5", "imc-sim-formplugin"));
                }
            }
        }
        try{
            // Any MsgException from the phone check is shown as a tip and ends the click.
            InvoiceValidHelper.checkMultiMobile(rephone);
        }catch (MsgException e){
            this.getView().showTipNotification(e.getErrorMsg(), 3000);
            return ;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams.size() > 0) {
            String pk = customParams.get("pks").toString();
            // The record is reloaded here so that the current msgresendnum and fileurl are used.
            DynamicObject dObject = BusinessDataServiceHelper.loadSingle(pk, SIM_VATINVOICE);
            //校验权限
            PermissionHelper.checkPermission("sim",SIM_VATINVOICE,DynamicObjectUtil.getDynamicObjectLongValue(dObject.get("orgid")), ImcPermItemEnum.BTN_RE_SEND);
            // SMS is refused once the invoice has been resent more than 4 times. A count of 4
            // passes and 5 is refused. Email-only resends skip this limit.
            if (StringUtils.isNotBlank(rephone) && dObject.getInt("msgresendnum") > 4) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("发票号码“%s”短信重发次数超过限制。", "InvoiceMessageResendPlugin_6", "imc-sim-formplugin"),
                                dObject.getString("invoiceno"))
                        , 3000);
                return;
            }
            // SMS authorisation is looked up by the seller's tax number, and it only matters when
            // a phone number is filled.
            boolean msgSendFlag = MsgSendAuthHelper.authEpInfoByTaxNo(dObject.getString("salertaxno"));
            if (!msgSendFlag && StringUtils.isNotBlank(rephone)) {
                getView().showErrorNotification(ResManager.loadKDString("当前还未开通发票云短信服务，无法推送发票短信。请先在开票参数设置/开票其他信息设置/短信推送权限控制中开启短信服务参数",
                        "InvoiceMessageResendPlugin_7", "imc-sim-formplugin"));
                return;
            }
            JSONObject sendResult = new JSONObject();
            String fileUrl = dObject.getString("fileurl");
            // Without a file nothing is sent here. The parent receives the contacts, two "1" flags
            // and the primary key as a Long in continueSendArray. Long.parseLong throws if "pks"
            // is not numeric.
            if (StringUtils.isBlank(fileUrl)) {
                // 当前无文件 无法发送短信  放入限定之列 拼装数据返回 父页面处理
                sendResult.put("noFileUrl", "1");
                sendResult.put("rephone", rephone);
                sendResult.put("email", email);
                // 用参数标志 待处理
                sendResult.put("ori_send_email_phone", "1");
                // 加到待处理中 通过参数要拿到当前选择数据包
                JSONArray pkArray   = new JSONArray();
                pkArray.add(Long.parseLong(customParams.get("pks").toString()));
                sendResult.put("continueSendArray",pkArray);
                getView().returnDataToParent(sendResult);
                getView().close();
                return;
            }
            // The result JSON carries pushStatus plus an optional error message for each channel.
            JSONObject pushJson = SendMsgEmailService.sendMultiMsgJson(dObject, rephone, email);
            String pushStatus = pushJson.getString("pushStatus");

            String emailErrorMsg = pushJson.getString("emailErrorMsg");
            // The email error is checked first, so when both channels fail only the email message
            // appears. The exception leaves the dialog open.
            if(StringUtils.isNotBlank(emailErrorMsg)){
                throw new KDBizException(emailErrorMsg);
            }
            String phoneErrorMsg = pushJson.getString("phoneErrorMsg");
            if(StringUtils.isNotBlank(phoneErrorMsg)){
                throw new KDBizException(phoneErrorMsg);
            }
            // On success only pushStatus goes back to the parent.
            sendResult.put("pushStatus", pushStatus);
            getView().returnDataToParent(sendResult);
            getView().close();
        }
    }
}
