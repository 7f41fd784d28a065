package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.model.MsgResponse;

/** Replacement of the base-data module (kd.imc.bdm): mails sent through the mailbox's Outlook (China) account; the mail server is the in-process OuterServers. */
public class SendMsgEmailOutLookService {
    public static MsgResponse sendViaGraphAPIChina(DynamicObject mailSetting, String email, String title, String body, Map<String, String> attachments) {
        return SendMsgEmailService.sendAttachementEmailBySelf(email, title, body, attachments, mailSetting);
    }
}
