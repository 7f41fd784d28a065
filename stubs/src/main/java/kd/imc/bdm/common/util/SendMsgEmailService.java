package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.MsgSendAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.stub.OuterServers;

/**
 * Replacement of the base-data module (kd.imc.bdm): sending invoices by mail and SMS through the mail and SMS servers
 * (the in-process OuterServers). SMS needs the licence quota, which the licence check refuses.
 */
public class SendMsgEmailService {
    private static MsgResponse send(String emails, String title, String body, Map<String, String> attachments) {
        if (StringUtils.isBlank(emails)) return new MsgResponse(ErrorType.EMPTY_PARAM.getCode(), "邮箱不能为空。", null);
        List<String> ids = new ArrayList<>();
        try {
            for (String e : emails.split("[;；,]")) if (StringUtils.isNotBlank(e)) ids.add(OuterServers.sendMail(e.trim(), title, body, attachments));
        } catch (IllegalArgumentException ex) {
            return new MsgResponse(ErrorType.FAIL.getCode(), ex.getMessage(), null);
        }
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ErrorType.SUCCESS.getName(), String.join(",", ids));
    }

    /** "code_no" (or "no" without a code) plus the suffix. */
    public static String getFileName(DynamicObject invoice, String suffix) {
        String code = invoice.getString("invoicecode");
        return (StringUtils.isBlank(code) ? "" : code + "_") + invoice.getString("invoiceno") + suffix;
    }

    /** Id of the mail setting (bdm_mail) of the invoice's org; null when it has none. */
    public static String matchMailSettingByInvoice(DynamicObject invoice) {
        DynamicObject s = QueryServiceHelper.queryOne("bdm_mail", "id", new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"))).toArray());
        return s == null ? null : s.getString("id");
    }

    private static String title(DynamicObject invoice) { return String.format("您收到一张【%s】开具的发票【发票号码：%s】", invoice.getString("salername"), invoice.getString("invoiceno")); }

    /** Mails the invoice (its files attached) to each address. */
    public static MsgResponse emailMultiDefaultOrBySelf(DynamicObject invoice, String emails) {
        Map<String, String> files = new HashMap<>();
        for (String suffix : new String[]{".pdf", ".ofd", ".xml"}) files.put(invoice.getString("orderno") + suffix, getFileName(invoice, suffix));
        String body = MailSettingHelper.replacePlaceholder("<p>[购方名称]，您好：</p><p>[销方名称]为您开具了发票，发票号码[发票号码]，价税合计[价税合计]元。</p>", null, invoice, false, 1);
        return send(emails, title(invoice), body, files);
    }

    public static MsgResponse sendEmailBySelf(String body, String emails, DynamicObject mailSetting, String title) { return send(emails, title, body, null); }

    public static MsgResponse sendAttachementEmailBySelf(String emails, String title, String body, Map<String, String> attachments, DynamicObject mailSetting) {
        return send(emails, title, body, attachments);
    }

    /** Mails the default template with the zip link (attached when asked) and records the result on the push records. */
    public static MsgResponse sendEmailZip(String email, String zipUrl, List<DynamicObject> invoices, boolean attach, DynamicObject[] pushRecords) {
        String body = MailSettingHelper.replacceKey2Value(MailSettingHelper.generateDefaultContent(invoices), "[&amp;zip文件下载地址&amp;]", zipUrl);
        Map<String, String> files = new HashMap<>();
        if (attach) files.put(zipUrl, "发票压缩包.zip");
        MsgResponse r = send(email, "您申请的发票数据已送达", body, files);
        savePushRecords(pushRecords, ErrorType.SUCCESS.getCode().equals(r.getErrorCode()), r.getErrorMsg());
        return r;
    }

    /** Sets the result on the push records' rows not yet marked and saves them. */
    public static void savePushRecords(DynamicObject[] records, boolean success, String msg) {
        if (records == null || records.length == 0) return;
        for (DynamicObject r : records) {
            for (DynamicObject row : r.getDynamicObjectCollection("entryentity")) {
                if (StringUtils.isNotBlank(row.getString("epushstatus"))) continue;
                row.set("epushstatus", success ? "1" : "0");
                row.set("epushmsg", success ? "" : msg);
            }
            r.set("pushstatus", success ? "1" : "0");
        }
        SaveServiceHelper.save(records);
    }

    /**
     * Pushes the invoice to the mail addresses and phones: {pushStatus "0" sent, "4" SMS not licensed, "6" mail sent
     * but SMS not licensed, "1" failed; emailErrorMsg; phoneErrorMsg}.
     */
    public static JSONObject sendMultiMsgJson(DynamicObject invoice, String phones, String emails) {
        JSONObject r = new JSONObject();
        boolean mailOk = true;
        if (StringUtils.isNotBlank(emails)) {
            MsgResponse m = emailMultiDefaultOrBySelf(invoice, emails);
            mailOk = ErrorType.SUCCESS.getCode().equals(m.getErrorCode());
            if (!mailOk) r.put("emailErrorMsg", m.getErrorMsg());
        }
        String status = mailOk ? "0" : "1";
        if (StringUtils.isNotBlank(phones)) {
            if (!Boolean.TRUE.equals(MsgSendAuthHelper.msgSendAuthByCurrentOrgId())) {
                status = StringUtils.isNotBlank(emails) && mailOk ? "6" : "4";
            } else {
                try {
                    for (String p : phones.split("[;；,]")) if (StringUtils.isNotBlank(p)) OuterServers.sendSms(p.trim(), title(invoice));
                } catch (IllegalArgumentException ex) {
                    r.put("phoneErrorMsg", ex.getMessage());
                    status = "1";
                }
            }
        }
        r.put("pushStatus", status);
        return r;
    }
}
