/*
 * Base consumer for issuing messages. onMessage forwards each message unchanged to the abstract
 * issueInvoice. getOrderByAndErrorContinue gives subclasses two organization-level batch issuing
 * settings.
 */
package kd.imc.sim.mq.consumer.service;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.imc.bdm.common.helper.SystemParameterHelper;

/**
 * 开票消息消费基类：队列 imc.sim.sim_queue 上的消息（开票流水号列表）交给子类的 issueInvoice 处理
 */
public abstract class AbstractIssueInvoiceService implements MessageConsumer {

    /** 组织参数：批量开票出错后是否继续 */
    public static final String PARAM_ERROR_CONTINUE = "batchissue_errorcontinue";

    /** 组织参数：批量开票排序字段（billno、splitorder、batchbelong 或发票字段） */
    public static final String PARAM_ISSUE_ORDER = "batchissue_orderby";

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // Every argument, including the acker, is passed through, so acknowledging is left to the
        // subclass.
        issueInvoice(message, messageId, resend, acker);
    }

    /**
     * 开具消息中的发票
     *
     * @param body      开票流水号列表
     * @param messageId 消息id
     * @param resend    是否重投
     * @param ack       消息确认
     */
    public abstract void issueInvoice(Object body, String messageId, boolean resend, MessageAcker ack);

    /**
     * 组织的批量开票设置：左值为出错后是否继续开票，右值为排序字段（未设置时按单据编号）
     */
    protected Pair<Boolean, String> getOrderByAndErrorContinue(long orgId) {
        boolean errorContinue = SystemParameterHelper.getSimParameterBoolean(orgId, PARAM_ERROR_CONTINUE);
        String orderBy = SystemParameterHelper.getBdmParameter(orgId, PARAM_ISSUE_ORDER);
        // The error-continue flag is read through getSimParameterBoolean and the sort field
        // through getBdmParameter. A blank sort field becomes "billno"; otherwise it is trimmed,
        // so " splitorder " becomes "splitorder".
        return Pair.of(errorContinue, StringUtils.isBlank(orderBy) ? "billno" : orderBy.trim());
    }
}
