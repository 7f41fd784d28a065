/*
 * Consumes a JSON message describing an operation on a red confirmation bill
 * (sim_red_confirm_bill), runs that operation under a distributed lock and records the result on
 * the bill. After loading the bill, it executes the translated operation key through
 * OperationServiceHelper. It then sets or clears failreason depending on success and, for submit,
 * on the stored upload and confirm status. The finally block always acknowledges the message, and
 * when this consumer held the lock and found the bill it also writes batchstatus and failreason
 * back.
 */
package kd.imc.sim.mq.consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * @Description: 消费红字确认单操作消息
 */
public class SyncAwsConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(SyncAwsConsumer.class);

    @Override
    public void onMessage(Object messageBody, String messageId, boolean resend, MessageAcker ack) {
        LOGGER.info("开始消费红字确认单操作消息_" + messageBody);
        RedConfirmBillHandleRequest redConfirmBillHandleRequest = JSONObject.parseObject((String) messageBody, RedConfirmBillHandleRequest.class);
        // Only the first primary key in the request is handled, and any further pks are not
        // processed by this consumer.
        Object redConfirmId = redConfirmBillHandleRequest.getPks()[0];
        boolean getLock = false;
        DynamicObject redConfirm = null;
        // The lock is per bill and operation key, and try-with-resources closes it before the
        // catch and finally blocks run.
        try (DLock lock = DLock.create("SyncAwsConsumer" + redConfirmId + redConfirmBillHandleRequest.getOpKey())) {
            // tryLock does not wait, so a second delivery for the same bill and operation that
            // arrives while one is running is logged, acknowledged in finally and dropped.
            if (lock.tryLock()) {
                getLock = true;
                CacheHelper.remove(redConfirmId + redConfirmBillHandleRequest.getOpKey() + "submitCache");
                redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", String.join(",", "batchstatus", "id", "createorg", "failreason"), new QFilter("id", "=", redConfirmId).toArray());
                if (redConfirm == null) {
                    LOGGER.info("未查询到红字确认单" + messageBody);
                    return;
                }

                String opKey = redConfirmBillHandleRequest.getOpKey();
                // Batch keys are mapped to the single-bill button keys, e.g. "batch_submit"
                // becomes "btn_submit", while a key without the prefix, such as "issue", is
                // unchanged.
                opKey = opKey.replaceAll("batch_", "btn_");
                OperateOption option = OperateOption.create();
                option.setVariableValue("account", redConfirmBillHandleRequest.getAccount());
                if ("issue".equals(opKey)) {
                    // The issue operation also gets the seller org id, read from the bill's
                    // createorg and passed as a string.
                    option.setVariableValue("sellerOrgPk", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("createorg"))));
                }

                OperationResult operationResult = OperationServiceHelper.executeOperate(opKey,
                        "sim_red_confirm_bill",
                        new Object[]{redConfirm.getPkValue()},
                        option);

                if (!operationResult.isSuccess()) {
                    String errorMsg = OperationConstant.getErrorMsg(operationResult);
                    LOGGER.info("红字确认单操作失败" + errorMsg);
                    RedConfirmBillHelper.setFailReason(redConfirm, errorMsg);
                    // 提交操作特殊处理
                    if ("btn_submit".equals(opKey)) {
                        // 检查是否提交成功，提交成功，清除失败原因
                        DynamicObject dbRedConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", String.join(",", "uploadstatus", "confirmstatus"), new QFilter("id", "=", redConfirmId).toArray());
                        if(dbRedConfirm != null && "1".equals(dbRedConfirm.getString("uploadstatus"))) {
                            String confirmStatus = dbRedConfirm.getString("confirmstatus");
                            if(RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus) ||
                                    RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {
                                redConfirm.set("failreason", "");
                            }
                        }
                    }
                }else{
                    // A successful operation clears any failure reason left by an earlier attempt.
                    redConfirm.set("failreason", "");
                }
            } else {
                LOGGER.info("未获取到锁" + messageBody);
                return;
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the message is still acknowledged below.
            LOGGER.error("消费红字确认单操作失败" + e.getMessage(), e);
        } finally {
            // Acknowledgement runs on every path, including lock misses, a missing bill and
            // exceptions.
            ack.ack(messageId);
            // Only the lock holder that loaded the bill saves it, clearing batchstatus and
            // persisting the failreason set above in one update.
            if(getLock && redConfirm != null) {
                redConfirm.set("batchstatus", null);
                SaveServiceHelper.update(redConfirm);
            }
        }
        LOGGER.info("消费红字确认单操作消息结束");
    }
}
