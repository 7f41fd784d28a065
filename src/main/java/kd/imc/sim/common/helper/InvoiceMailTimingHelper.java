/*
 * Delivers an issued invoice to the buyer, either by queuing an email in the timing table or by
 * sending email and SMS at once, and records the push status on the invoice for the immediate
 * path. A non-null strategy record switches email to queued mode, while SMS is always sent at
 * once.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.SendMsgEmailService;

/**
 * 开票后的交付：组织启用了定时批量推送邮件策略时，登记到定时邮件表由定时任务合并发送；
 * 否则立即向购方邮箱、手机发送
 */
public class InvoiceMailTimingHelper {

    /** 定时邮件登记表 */
    public static final String tabId = "sim_invoice_mail_timing";

    private InvoiceMailTimingHelper() {
    }

    public static void sendSmsOrEmail(DynamicObject invoice, DynamicObject pushMailStrategy) {
        String emails = invoice.getString("buyeremail");
        String phones = invoice.getString("buyerphone");
        // Queuing needs both a strategy and an email; with a strategy but no email the method goes
        // straight to the immediate path.
        if (pushMailStrategy != null && StringUtils.isNotBlank(emails)) {
            DynamicObject timing = BusinessDataServiceHelper.newDynamicObject(tabId);
            timing.set("invoiceid", invoice.getPkValue());
            timing.set("invoiceno", invoice.getString("invoiceno"));
            timing.set("salertaxno", invoice.getString("salertaxno"));
            timing.set("buyeremail", emails);
            // mailsendgrouprule names salertaxno as the grouping key, and the push time is copied
            // from the strategy.
            timing.set("mailsendgrouprule", "salertaxno");
            timing.set("pushtime", pushMailStrategy.get("pushtime"));
            timing.set("createtime", new Date());
            timing.set("pushstatus", "0");
            ImcSaveServiceHelper.save(timing);
            // With no phone, nothing is sent now and the invoice's own pushstatus is left
            // unchanged.
            if (StringUtils.isBlank(phones)) {
                return;
            }
            // Clearing emails makes the send below SMS-only, so the queued email is not also sent
            // now.
            emails = null;
        }
        // With no contact at all, the invoice gets the none status and the sender is never called.
        if (StringUtils.isBlank(emails) && StringUtils.isBlank(phones)) {
            invoice.set("pushstatus", PushStatusEnum.none.getCode());
            ImcSaveServiceHelper.update(invoice);
            return;
        }
        JSONObject result = SendMsgEmailService.sendMultiMsgJson(invoice, phones, emails);
        // Only a pushStatus of 0 in the sender's JSON counts as success; any other value, or a
        // missing one, is recorded as failed.
        invoice.set("pushstatus", "0".equals(result.getString("pushStatus")) ? PushStatusEnum.success.getCode() : PushStatusEnum.failed.getCode());
        ImcSaveServiceHelper.update(invoice);
    }
}
