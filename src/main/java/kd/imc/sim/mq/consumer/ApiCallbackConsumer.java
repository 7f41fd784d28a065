/*
 * Consumes callback messages. The body is cast to String and passed to
 * CallbackHelperUtil.callbackHandler with 0 as the second argument.
 */
package kd.imc.sim.mq.consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.imc.bdm.common.util.CallbackHelperUtil;

/**
 * @Description: 消费回调消息（imc.sim.api_queue）：消息为一条回调日志，按它回调业务系统；未成功的留给回调重试任务
 */
public class ApiCallbackConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(ApiCallbackConsumer.class);

    @Override
    public void onMessage(Object messageBody, String messageId, boolean resend, MessageAcker ack) {
        LOGGER.info("开始消费回调消息_" + messageBody);
        try {
            CallbackHelperUtil.callbackHandler((String) messageBody, 0);
        } finally {
            // The ack runs in finally, so the message is acknowledged even when the handler
            // throws. The exception still propagates after the ack.
            ack.ack(messageId);
        }
    }
}
