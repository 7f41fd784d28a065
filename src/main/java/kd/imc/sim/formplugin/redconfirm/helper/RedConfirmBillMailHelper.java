/*
 * Emails reminders about red confirmation bills that still wait for the other party to confirm,
 * and tracks each bill through a push record in sim_red_confirm_push. getRedConfirmBill registers
 * a PUSH_WAIT record for each uploaded waiting bill that has no record yet. sendAllImmEmail later
 * loads the waiting records, reloads each bill and passes it to sendEmailImm, which sends the mail
 * and then writes the status, time, recipients and failure reason onto the record found by the
 * bill id. deletePushRecord removes records either for given bill ids or, when passed null, for
 * bills that are gone or no longer waiting.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;

/**
 * 红字确认单邮件提醒：待确认的确认单登记推送记录（sim_red_confirm_push），逐张发邮件给接收人并记录发送结果
 */
public class RedConfirmBillMailHelper {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillMailHelper.class);

    public static final String PUSH_ENTITY = "sim_red_confirm_push";
    /** 推送状态：待发送、已发送、发送失败 */
    public static final String PUSH_WAIT = "0";
    public static final String PUSH_SUCCESS = "1";
    public static final String PUSH_FAIL = "2";

    /** 需要对方确认、会提醒的确认状态 */
    private static final String[] WAIT_CONFIRM = {RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode(),
            RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode()};

    /**
     * sendEmailImm loads records with these fields and then sets number, orgid, email, sendtime,
     * status and failreason on them, so any field it writes has to stay in this list.
     */
    private static final String PUSH_FIELDS = "id,redconfirmid,number,orgid,status,email,sendtime,failreason";

    private RedConfirmBillMailHelper() {
    }

    /** 为待确认且尚未登记的红字确认单登记待发送的推送记录 */
    public static void getRedConfirmBill() {
        DynamicObjectCollection bills = QueryServiceHelper.query(RedConfirmBillHelper.ENTITY, "id,number,org",
                new QFilter("confirmstatus", "in", WAIT_CONFIRM).and("uploadstatus", "=", "1").toArray());
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // A bill that already has a record is skipped whatever that record's status, so a
            // failed or sent bill is never registered a second time by this method.
            if (QueryServiceHelper.exists(PUSH_ENTITY, new QFilter("redconfirmid", "=", bill.getLong("id")).toArray())) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(PUSH_ENTITY);
            record.set("redconfirmid", bill.getLong("id"));
            record.set("number", bill.getString("number"));
            record.set("orgid", bill.get("org"));
            record.set("status", PUSH_WAIT);
            records.add(record);
        }
        // All new records are saved in one call after the loop, and the list is empty when every
        // matching bill was already registered.
        ImcSaveServiceHelper.save(records);
    }

    /** 发送全部待发送的推送记录 */
    public static void sendAllImmEmail() {
        DynamicObject[] records = BusinessDataServiceHelper.load(PUSH_ENTITY, PUSH_FIELDS,
                new QFilter("status", "=", PUSH_WAIT).toArray());
        for (DynamicObject record : records) {
            // The bill is reloaded in full because sendEmailImm reads names, tax numbers, amounts,
            // creator and status from it, none of which the push record holds. A record whose bill
            // no longer exists is deleted instead of sent.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(record.get("redconfirmid"), RedConfirmBillHelper.ENTITY);
            if (bill == null) {
                DeleteServiceHelper.delete(PUSH_ENTITY, new Object[]{record.getPkValue()});
                continue;
            }
            // sendEmailImm finds the record again by bill id and overwrites its status. When no
            // recipient can be found it returns before touching the record, so the record stays
            // PUSH_WAIT and is tried again on the next run.
            sendEmailImm(bill);
        }
    }

    /** 立即给接收人发送该确认单的提醒邮件，并记录推送结果；没有接收人时不发送 */
    public static void sendEmailImm(DynamicObject redConfirm) {
        String receivers = getReceivers(redConfirm);
        if (StringUtils.isBlank(receivers)) {
            LOGGER.info("红字确认单无邮件接收人:" + redConfirm.getString("number"));
            return;
        }
        String title = String.format("红字确认单%s%s", StringUtils.defaultString(redConfirm.getString("number")),
                RedConfirmStatusEnum.getDescByBillCode(redConfirm.getString("confirmstatus")));
        String body = String.format("红字确认单编号：%s<br/>销方：%s（%s）<br/>购方：%s（%s）<br/>原蓝票号码：%s<br/>合计金额：%s，合计税额：%s<br/>确认状态：%s",
                redConfirm.getString("number"), redConfirm.getString("salername"), redConfirm.getString("salertaxno"),
                redConfirm.getString("buyername"), redConfirm.getString("buyertaxno"), redConfirm.getString("originalinvoiceno"),
                redConfirm.getBigDecimal("invoiceamount").toPlainString(), redConfirm.getBigDecimal("totaltax").toPlainString(),
                RedConfirmStatusEnum.getDescByBillCode(redConfirm.getString("confirmstatus")));
        MsgResponse response;
        // Any exception thrown by the send becomes a FAIL response carrying the exception message,
        // so the outcome is still recorded below instead of propagating.
        try {
            response = SendMsgEmailService.sendEmailBySelf(body, receivers, null, title);
        } catch (Exception e) {
            response = new MsgResponse(ErrorType.FAIL.getCode(), e.getMessage(), null);
        }
        // An existing record for this bill is reused, so a retry overwrites the earlier result. A
        // new one is created when the bill was never registered, for example when this method is
        // called directly rather than through sendAllImmEmail.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(PUSH_ENTITY, PUSH_FIELDS,
                new QFilter("redconfirmid", "=", redConfirm.getLong("id")).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject(PUSH_ENTITY);
            record.set("redconfirmid", redConfirm.getLong("id"));
        }
        // Only a response code equal to SUCCESS's code counts as sent. Any other code, including
        // the FAIL response built above, marks the record PUSH_FAIL with the response message as
        // the reason.
        boolean success = ErrorType.SUCCESS.getCode().equals(response.getErrorCode());
        record.set("number", redConfirm.getString("number"));
        record.set("orgid", redConfirm.get("org"));
        // Both the recipient list and the failure reason pass through GBKUtils.cutGBKString with
        // 255, so values longer than that limit, as measured by that helper, are stored shortened.
        record.set("email", GBKUtils.cutGBKString(receivers, 255));
        record.set("sendtime", new Date());
        record.set("status", success ? PUSH_SUCCESS : PUSH_FAIL);
        record.set("failreason", success ? "" : GBKUtils.cutGBKString(response.getErrorMsg(), 255));
        ImcSaveServiceHelper.save(record);
    }

    /**
     * 删除推送记录：给出确认单 id 时删除这些确认单的记录；为 null 时删除确认单已不存在或已不再待确认的记录
     */
    public static void deletePushRecord(Collection<?> redConfirmIds) {
        // A non-null collection deletes exactly those bills' records and never reaches the cleanup
        // scan below. An empty collection deletes nothing.
        if (redConfirmIds != null) {
            if (!redConfirmIds.isEmpty()) {
                DeleteServiceHelper.delete(PUSH_ENTITY, new QFilter("redconfirmid", "in", redConfirmIds.toArray()).toArray());
            }
            return;
        }
        List<Object> deletes = new ArrayList<>();
        // Cleanup scans every push record and queries its bill one at a time, then deletes all the
        // collected record ids in one call. For example, a record whose bill was deleted, or whose
        // bill is now in a status outside WAIT_CONFIRM, is removed.
        for (DynamicObject record : QueryServiceHelper.query(PUSH_ENTITY, "id,redconfirmid", null)) {
            DynamicObject bill = QueryServiceHelper.queryOne(RedConfirmBillHelper.ENTITY, "confirmstatus",
                    new QFilter("id", "=", record.getLong("redconfirmid")).toArray());
            if (bill == null || !java.util.Arrays.asList(WAIT_CONFIRM).contains(bill.getString("confirmstatus"))) {
                deletes.add(record.get("id"));
            }
        }
        if (!deletes.isEmpty()) {
            DeleteServiceHelper.delete(PUSH_ENTITY, deletes.toArray());
        }
    }

    /** 接收人：参数 sim_red_confirm_bill.mail_receiver（多个用分号分隔），未配置时为确认单创建人的邮箱 */
    private static String getReceivers(DynamicObject redConfirm) {
        // A configured mail_receiver value is used for every bill, and the creator's email is only
        // the fallback.
        String receivers = ImcConfigUtil.getValue(RedConfirmBillHelper.ENTITY, "mail_receiver");
        if (StringUtils.isNotBlank(receivers)) {
            return receivers;
        }
        Object creator = redConfirm.get("creator");
        // The creator may be a loaded DynamicObject or a plain id value, and both forms are
        // reduced to a long id. A null creator or id 0 means there is no recipient.
        long creatorId = creator instanceof DynamicObject ? ((DynamicObject) creator).getLong("id")
                : creator == null ? 0L : Long.parseLong(creator.toString());
        if (creatorId == 0L) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "email", new QFilter("id", "=", creatorId).toArray());
        return user == null ? null : user.getString("email");
    }
}
