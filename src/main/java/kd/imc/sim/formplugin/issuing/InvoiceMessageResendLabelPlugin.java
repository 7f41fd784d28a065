/*
 * Resends invoice notifications by email or SMS for the invoice ids passed in the form's custom
 * parameter "pks". On creation the form shows how many invoices were selected. The email button
 * checks the typed addresses and resend permission, then either sends to that address here or
 * hands the ids and address back to the parent form. The phone button checks SMS authorisation,
 * the licence balance and the per-invoice resend count. It then sends to each invoice's stored
 * buyer phone and email, or opens a confirmation that confirmCallBack resumes. Every finished path
 * returns a JSON object to the parent and closes the view.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;

/**
 * <p>描述：短信重发标签式表单</p>
 *
 */
public class InvoiceMessageResendLabelPlugin extends AbstractFormPlugin {

    /**
     * Logs each invoice number as the batch resend loops reach it.
     */
    private static final Log LOGGER = LogFactory.getLog(InvoiceMessageResendLabelPlugin.class);

    /**
     * Compared as a string with the "sendway" field; only this value lets the email branch send
     * from this form.
     */
    private static final String ONE_INVOICE_SEND = "1";

    private static final String ALL_INVOICE_SEND = "2";

    /**
     * Fills the selection-count label before activating "oldinfotab", so the first visible tab
     * already shows the count.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadOldPhoneAndEmailView();
        loadSameEmailView();
        Tab tab = getView().getControl("tabap");
        tab.activeTab("oldinfotab");
    }

    @Override
    public void registerListener(EventObject o) {
        this.addClickListeners("emailbutresend", "phonebutresend");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        switch (control.getKey()) {
            case "emailbutresend": {
                Object email = this.getModel().getValue("buyeremail");
                // Both a missing value and an empty string stop here with a tip, before any
                // invoice is loaded.
                if (email == null || "".equals(email)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入要推送的邮箱号。", "InvoiceMessageResendLabelPlugin_0", "imc-sim-formplugin", new Object[0]), 3000);
                    return;
                }
                String[] mails = email.toString().split(";");
                if (mails.length > 10) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多支持填入10个邮箱。", "InvoiceMessageResendLabelPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
                    return;
                }
                // A single malformed address rejects the whole entry; nothing is sent.
                for (String m : mails) {
                    if (!RegexUtil.isEmail(m)) {
                        this.getView().showTipNotification(ResManager.loadKDString("邮箱格式不正确。", "InvoiceMessageResendLabelPlugin_2", "imc-sim-formplugin", new Object[0]), 3000);
                        return;
                    }
                }

                // "pks" is read as text and parsed into a JSON array of invoice ids, which both
                // sub-branches reuse.
                JSONArray pkArray = JSONArray.parseArray(customParams.get("pks").toString());
                //邮件重发权限控制
                DynamicObject[] selectedInvoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        String.join(",", "fileurl", "xmlfileurl", "pdffileurl", "invoicetype", "invoiceno", "orgid"), new QFilter("id", "in", pkArray.toArray()).toArray());
                // The permission check covers all the loaded invoices and runs before either
                // send-way branch.
                CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_RE_SEND, "sim_vatinvoice", selectedInvoices);
                if (ONE_INVOICE_SEND.equals(getModel().getValue("sendway"))) {
                    // 判断选中发票是否需要查询文件地址
                    boolean needQueryUrl = false;
                    // The scan stops at the first electronic invoice with any of its three file
                    // URLs blank; other invoice types never set the flag.
                    for (DynamicObject invoice : selectedInvoices) {
                        // 需要查询URL的情况：电子发票且URL为空
                        if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                                && (StringUtils.isBlank(invoice.getString("fileurl"))
                                || StringUtils.isBlank(invoice.getString("xmlfileurl"))
                                || StringUtils.isBlank(invoice.getString("pdffileurl")))) {
                            needQueryUrl = true;
                            break;
                        }
                    }

                    // When a URL is missing, this form sends nothing. It returns the ids, the
                    // "oneInvoiceSend" marker and the raw address text to the parent and closes.
                    if (needQueryUrl) {
                        // 构造待处理的发票列表
                        JSONObject sendResult = new JSONObject();
                        sendResult.put("continueSendArray", pkArray);
                        sendResult.put("oneInvoiceSend", "oneInvoiceSend");
                        sendResult.put("email", email.toString());
                        this.getView().returnDataToParent(sendResult);
                        this.getView().close();
                        return;
                    }
                    // Every electronic invoice already has its files, so the mail goes out from
                    // here and doEmailsResend closes the view.
                    doEmailsResend(email.toString());
                    return;
                }
                // Any sendway other than "1" returns the same payload without the marker, again
                // sending nothing here.
                JSONObject sendResult = new JSONObject();
                pkArray = JSONArray.parseArray(customParams.get("pks").toString());
                sendResult.put("continueSendArray", pkArray);
                sendResult.put("email", email.toString());
                this.getView().returnDataToParent(sendResult);
                this.getView().close();
                break;
            }
            case "phonebutresend": {
                // This branch casts "pks" straight to JSONArray, so here the parameter must
                // already be that type rather than JSON text.
                JSONArray jsonArray = (JSONArray) customParams.get("pks");
                // Collects the numbers of invoices whose push did not succeed; the parent receives
                // it under "sendResult".
                JSONArray invoiceArr = JSONArray.parseArray("[]");
                if (customParams.size() > 0) {
                    DynamicObject[] dObject = BusinessDataServiceHelper.load(jsonArray.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
                    //校验短信重发权限
                    CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.BTN_RE_SEND, "sim_vatinvoice", dObject);
                    StringBuilder phoneListString = new StringBuilder();
                    List<String> phoneList = new ArrayList<>(dObject.length);

                    //获取重发的手机号
                    for (DynamicObject dynamicObject : dObject) {
                        String buyerPhone = dynamicObject.getString("buyerphone");
                        if (!StringUtils.isBlank(buyerPhone)) {
                            if (!MsgSendAuthHelper.authEpInfoByTaxNo(dynamicObject.getString("salertaxno"))) {
                                this.getView().showErrorNotification(ResManager.loadKDString("当前还未开通发票云短信服务，无法推送发票短信。请前往“开票参数设置>开票其他信息设置>短信推送权限控制”中开启“短信服务参数”。", "InvoiceMessageResendLabelPlugin_4", "imc-sim-formplugin", new Object[0]));
                                return;
                            }
                            phoneList.add(buyerPhone);
                        }
                    }

                    // The licence balance is checked only if at least one phone was found; a
                    // balance of 0 blocks sending.
                    if (!CollectionUtils.isEmpty(phoneList) && ImcLicenseServiceHelper.getInvoiceMsgAuth() == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("当前短信余量为0，无法推送短信，请购买“短信许可服务”后再进行短信推送。", "InvoiceMessageResendLabelPlugin_5", "imc-sim-formplugin", new Object[0]));
                        return;
                    }

                    //发票短信重发数>=5,过滤掉,顺带取invoiceNo集合给提示文本
                    List<DynamicObject> msgNumBiggerThanFive = Arrays.stream(dObject).filter(o -> o.getInt("msgresendnum") > 4).collect(Collectors.toList());
                    if (msgNumBiggerThanFive.size() > 0) {
                        List<String> invoiceNos = msgNumBiggerThanFive.stream().map(o -> o.getString("invoiceno")).collect(Collectors.toList());
                        //加"继续发送"按钮进行重发
                        ViewUtil.openConfirm("confirmResendMsg", ResManager.loadKDString("以下发票短信重发次数超过限制，点击“继续发送”将忽略以下发票。", "InvoiceMessageResendLabelPlugin_6", "imc-sim-formplugin", new Object[0]),
                                this, ResManager.loadKDString("取消", "InvoiceMessageResendLabelPlugin_7", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("继续发送", "InvoiceMessageResendLabelPlugin_8", "imc-sim-formplugin", new Object[0]),
                                String.join("、", invoiceNos));
                        return;
                    }

                    //电子票判断file是否未空
                    for (DynamicObject dynamicObject : dObject) {
                        if (StringUtils.isBlank(dynamicObject.getString("fileurl"))) {
                            JSONObject sendResult = new JSONObject();
                            sendResult.put("noFileUrl", "1");
                            sendResult.put("rephone", null);
                            sendResult.put("email", null);
                            sendResult.put("ori_send_email_phone", "1");
                            sendResult.put("continueSendArray", JSONArray.parseArray(customParams.get("pks").toString()));
                            this.getView().returnDataToParent(sendResult);
                            this.getView().close();
                            return;
                        }
                    }

                    //短信和邮件重发
                    doMsgAndEmailResends(invoiceArr, dObject);
                }
                // Also reached when the custom parameters are empty, in which case an empty
                // failure list is returned.
                JSONObject sendResult = new JSONObject();
                sendResult.put("sendResult", invoiceArr);
                this.getView().returnDataToParent(sendResult);
                this.getView().close();
            }
            break;
            default:
                break;
        }
    }

    /**
     * 接收集合的类重发函数
     *
     * @param strList 推送失败的发票号码
     */
    private void doMsgAndEmailResends(JSONArray strList, DynamicObject[] dObject) {
        // Sends to each invoice's stored phone and email in order. An error message throws and
        // aborts the rest, while invoices already processed keep their sends. A pushStatus other
        // than "0", including a missing one, records the invoice number as failed.
        for (DynamicObject dynamicObject : dObject) {
            LOGGER.info("短信和邮件批量重发emailandmsgresendtogether___发票号码：" + dynamicObject.getString("invoiceno"));
            JSONObject pushJson = SendMsgEmailService.sendMultiMsgJson(dynamicObject, dynamicObject.getString("buyerphone"), dynamicObject.getString("buyeremail"));
            String pushStatus = pushJson.getString("pushStatus");
            // 如果无法发送的邮箱或手机存在,则抛出异常
            String emailErrorMsg = pushJson.getString("emailErrorMsg");
            if (StringUtils.isNotBlank(emailErrorMsg)) {
                throw new KDBizException(emailErrorMsg);
            }
            String phoneErrorMsg = pushJson.getString("phoneErrorMsg");
            if (StringUtils.isNotBlank(phoneErrorMsg)) {
                throw new KDBizException(phoneErrorMsg);
            }
            if (!"0".equals(pushStatus)) {
                strList.add(dynamicObject.getString("invoiceno"));
            }
        }
    }

    /**
     * 加载所选发票数量提示
     */
    private void loadOldPhoneAndEmailView() {
        // Counts every id in "pks"; for example, three ids put 3 into the label's %s placeholder.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object[] pks = JSONArray.parseArray(customParams.get("pks").toString()).toArray();
        Label label = getControl("uplable");
        label.setText(String.format(ResManager.loadKDString("当前共计选择%s张电子发票，将按照收票手机", "InvoiceMessageResendLabelPlugin_10", "imc-sim-formplugin", new Object[0]), pks.length));
    }

    private void loadSameEmailView() {
    }

    /**
     * 重发邮件
     *
     * @param email 邮件接受者邮箱地址
     */
    private void doEmailsResend(String email) {
        // Sends the given address text, which may hold several ";"-separated addresses, to each
        // selected invoice.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray strList = JSONArray.parseArray("[]");
        if (customParams.size() > 0) {
            JSONArray pk = JSONArray.parseArray(customParams.get("pks").toString());
            LOGGER.info("同一邮箱邮件批量重发emailresendtogether：" + pk.toJSONString());
            for (Object strPk : pk) {
                // Loads one invoice per id, so each invoice costs a separate query and save.
                DynamicObject dObject = BusinessDataServiceHelper.loadSingle(strPk.toString(), "sim_vatinvoice");
                LOGGER.info("同一邮箱邮件批量重发emailresendtogether__发票号码:" + dObject.getString("invoiceno"));
                // 推送邮箱
                MsgResponse reponse = SendMsgEmailService.emailMultiDefaultOrBySelf(dObject, email);
                // Only error code "0000" counts as success. The invoice then drops its buyer
                // phone, stores the address text as buyer email and gets pushstatus "0"; any other
                // code lists its number as failed.
                boolean emailUpdate = "0000".equals(reponse.getErrorCode());
                if (emailUpdate) {
                    dObject.set("buyerphone", "");
                    dObject.set("buyeremail", email);
                    dObject.set("pushstatus", "0");
                    SaveServiceHelper.save(new DynamicObject[]{dObject});
                } else {
                    strList.add(dObject.getString("invoiceno"));
                }
            }
        }
        JSONObject returnMap = new JSONObject();
        returnMap.put("sendResult", strList);
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Cancelling, or any result other than Yes, leaves the dialog open and sends nothing.
        if (MessageBoxResult.Yes != event.getResult()) {
            return;
        }
        if ("confirmResendMsg".equals(event.getCallBackId())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONArray strList = JSONArray.parseArray("[]");
            // Reloads the invoices from "pks" because the plugin keeps no fields, so nothing
            // loaded in click survives to this callback.
            Object[] pks = JSONArray.parseArray(customParams.get("pks").toString()).toArray();
            DynamicObject[] dObject = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            //发票短信重发次数<5
            List<DynamicObject> resendDy = Arrays.stream(dObject).filter(o -> o.getInt("msgresendnum") < 5).collect(Collectors.toList());
            // If every invoice is over the limit, only a tip is shown and the form stays open for
            // another choice.
            if (resendDy.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选发票短信重发次数均超过限制，请重新选择。", "InvoiceMessageResendLabelPlugin_13", "imc-sim-formplugin", new Object[0]));
                return;
            }
            //短信和邮件重发
            doMsgAndEmailResends(strList, resendDy.toArray(new DynamicObject[0]));
            JSONObject sendResult = new JSONObject();
            sendResult.put("sendResult", strList);
            this.getView().returnDataToParent(sendResult);
            this.getView().close();
        }
    }
}
