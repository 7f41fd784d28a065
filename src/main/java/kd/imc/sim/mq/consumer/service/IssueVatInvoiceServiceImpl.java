/*
 * Consumes a queue message holding a list of invoice order numbers and issues the matching VAT
 * invoices one by one. The flow resolves the organization from the first order, sends a special
 * sentinel organization to the vehicle-label service, then loads the not-yet-issued invoices in a
 * configured order. It takes a device-level distributed lock for paper, synchronous electronic or
 * device-bound issuing, and a per-order lock around each issue call. Failures are written back to
 * the invoice and, for all-electric red invoices, to the related red confirmation bill. A missing
 * red confirmation bill is retried by republishing the single order after a delay, with the count
 * kept in the cache.
 */
package kd.imc.sim.mq.consumer.service;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.sim.common.helper.IssueInvoiceFailHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 开票service
 */
public class IssueVatInvoiceServiceImpl extends AbstractIssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueVatInvoiceServiceImpl.class);
    /**
     * Sentinel organization id: isRecursionQuery returns it when the order exists only in the
     * vehicle entity, and issueInvoice routes on it by value (the Long is unboxed for the
     * comparison).
     */
    private static final Long VehicleLabelOrgId = 999888999888L;

    /** 红字确认单尚不可见时的最大重投次数 */
    private static final int RED_CONFIRM_REQUEUE_MAX_RETRY = 3;
    /** 重投前延迟毫秒数 */
    private static final long RED_CONFIRM_REQUEUE_DELAY_MS = 3000L;
    /** 重投次数缓存 TTL（秒）与 key 前缀 */
    private static final int RED_CONFIRM_REQUEUE_CACHE_TTL_SEC = 60;
    /**
     * The full key is this prefix plus the order number, so the red-confirm retry count is per
     * order, separate from the per-message lookup count kept under "SimConsumer" plus messageId.
     */
    private static final String RED_CONFIRM_REQUEUE_CACHE_PREFIX = "redConfirmRetry_";

    /**
     * The payload must be an ArrayList of order number strings, the same shape republished on lock
     * failure and on red-confirm requeue.
     */
    @Override
    public void issueInvoice(Object issueInvoiceOrderNo, String messageId, boolean resend, MessageAcker ack) {
        ArrayList<String> orderNoList = (ArrayList<String>)issueInvoiceOrderNo;
        long orgId = getOrgId(orderNoList, ack, messageId);
        // Clears the lookup retry counter left by isRecursionQuery once the organization is
        // resolved, so a later delivery of the same message starts counting from zero.
        CacheHelper.remove("SimConsumer"+messageId);
        // Every path that yields 0 in getOrgId or isRecursionQuery has already discarded the
        // message, so nothing more is acked here.
        if(orgId == 0) {
            return;
        }
        // The vehicle service receives the same ack handle and is left to settle the message.
        if(VehicleLabelOrgId == orgId) {
            LOGGER.info("enterVehicleIssueProcess");
            IssueVehicleInvoiceServiceImpl vehicleInvoiceService = new IssueVehicleInvoiceServiceImpl();
            vehicleInvoiceService.issueInvoice(issueInvoiceOrderNo, messageId, resend, ack);
            return;
        }
        // Left is the continue-after-error flag and right the sort field; for example "splitorder"
        // becomes "billno asc, splitorder asc", while "createtime" becomes "createtime asc, billno
        // asc".
        Pair<Boolean, String> pair = getOrderByAndErrorContinue(orgId);
        if(!"billno".equals(pair.getRight())) {
           if("splitorder".equals(pair.getRight())){//如果按拆单排序，则根据billno正序
               pair=Pair.of(pair.getLeft(),String.format("%s asc, %s asc","billno",pair.getValue()));
           }else{//否则先按配置字段正序，再按billno正序
               pair=Pair.of(pair.getLeft(),String.format("%s asc, %s asc",pair.getValue(),"billno"));
           }
        }

        // Only the listed fields are loaded, and invoices already issued successfully are filtered
        // out.
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "salertaxno", "jqbh","invoicetype","issuesource",
                        "orderno", "issuestatus", "result", "wxid", "invoiceamount"), new QFilter("orderno", "in",
                        orderNoList.toArray()).and("issuestatus", "!=", IssueStatusEnum.ok.getCode()).toArray(), pair.getRight());
        // This return comes before the try block, so the message is only discarded and the final
        // ack does not run.
        if (invoiceList.length == 0) {
            ack.discard(messageId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.error("SimConsumer 未查询到非开票成功的数据：orderno--：" + issueInvoiceOrderNo);
            }
            return;
        }
        DLock lock = null;
        try {
            //电票同步开票、纸票开票或指定开票设备时需加锁
            String invoiceType = invoiceList[0].getString("invoicetype");
            // Only the first invoice's type and source decide the locking, so the whole batch is
            // treated as one kind.
            boolean isEleInvoiceSyncIssue = "1".equals(ImcConfigUtil.getValue("SimConsumer", "ele_sync_invoice"))
                    && (InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode().equals(invoiceType)
                    || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceType));
            if(isEleInvoiceSyncIssue || InvoiceUtils.isPaperInvoice(invoiceType) || EquipmentType.isLyServer(invoiceList[0].getString("issuesource"))){
                // The key comes from the first invoice's seller tax number and jqbh, which
                // serializes issuing on one device across consumers.
                String lockKey = IssueInvoiceMqHelper.getIssueInvoiceLockKey(invoiceList[0].getString("salertaxno"),invoiceList[0].getString("jqbh"));
                lock = DLock.create(lockKey);
                try {
                    // Waits up to 5 s. On timeout the message is discarded and the same order list
                    // is republished for a later attempt, and the outer finally still runs.
                    if (!lock.tryLock(5000L)) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("没有获取到锁，拒绝消息" + issueInvoiceOrderNo);
                        }
                        ack.discard(messageId);
                        MqPublishUtils.publish("imc", "imc.sim.sim_queue", issueInvoiceOrderNo);
                        return;
                    }
                } catch (Exception e) {
                    // An exception from tryLock is handled like a timeout: discard and republish.
                    ack.discard(messageId);
                    MqPublishUtils.publish("imc", "imc.sim.sim_queue", issueInvoiceOrderNo);
                    return;
                }
            }
            //校验批量开票前置开票数据
            ArrayList<DynamicObject> preIssueErrorInvoiceList = new ArrayList<>();
            //开票出现过异常
            boolean issueError = false;
            //提交服务阶段中
            boolean isUnderWay = false;
            //前序错误原因
            String preErrorMsg = "";

            // Each invoice is handled independently, so one failure is recorded on that invoice
            // and the loop moves on unless the paper stop rule below applies.
            for (DynamicObject invoice : invoiceList) {
                DLock issueLock = null;
                try {
                    issueLock = DLock.create("imc_doIssueInvoice_" + invoice.getString("orderno"));
                    // Non-blocking: if another consumer holds this order's lock, the invoice is
                    // skipped silently.
                    if (!issueLock.tryLock()) {
                        continue;
                    }
                    //加锁完成后再查一次，避免并发
                    invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                    if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                        continue;
                    }
                    //已进入异步队列，取消本次发票处理(重新开票)，避免重复开票
                    if (BatchInvoiceControl.checkAsyncInvoiceIssuing(invoice)) {
                        continue;
                    }

                    //前序开票出现异常
                    if(issueError && InvoiceUtils.isPaperInvoice(invoiceType)) {
                        //非出错后继续且非提交服务阶段中，不继续提交开票
                        if(!(Boolean) pair.getLeft() && !isUnderWay){
                            // 如果是纸票开票，非出错后继续，则终止
                            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
                            // 批量开票前置开票失败，批量处理已终止。
                            invoice.set("result", String.format(
                                    ResManager.loadKDString("批量开票前置存在开票失败：%s。批量处理已终止。", "IssueVatInvoiceServiceImpl_2",
                                            "imc-sim-formplugin"),
                                    preErrorMsg));
                            //收集数据，统一更新
                            preIssueErrorInvoiceList.add(invoice);
                            continue;
                        }
                    }

                    // Marking underway is saved before the issue call; the buyer tax number is
                    // stripped of spaces and upper-cased, null becoming "", so " 91ab c" becomes
                    // "91ABC".
                    invoice.set("issuestatus", IssueStatusEnum.underway.getCode());
                    invoice.set("buyertaxno", null == invoice.getString("buyertaxno") ? "" : invoice.getString("buyertaxno").replaceAll(" ", "").toUpperCase());
                    ImcSaveServiceHelper.update(invoice);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("SimConsumer-开始进行开票orderno" + invoice.getString("orderno"));
                    }
                    // 开票时传入单据锁
                    MsgResponse msgResponse = IssueInvoiceService.doIssueInvoice(invoice, true, issueLock);
                    // Any non-success code, including SUBMITED, sets issueError and preErrorMsg
                    // below. A requeued invoice skips that via continue, so it does not stop the
                    // paper batch.
                    if (!ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        if(ErrorType.SUBMITED.getCode().equals(msgResponse.getErrorCode())){
                            LOGGER.info(String.format("SimConsumer异步提交开票请求_%s, ErrorMsg: %s", invoice.getString("orderno"), msgResponse.getErrorMsg()));
                            // 异步提交请求不走单条开票失败处理
                            isUnderWay = true;
                        } else {
                            // When this returns true the invoice keeps its underway status and no
                            // fail record is written; the republished single-order message picks
                            // it up again.
                            if (tryRequeueWhenRedConfirmInvisible(invoice.getString("orderno"), msgResponse.getErrorMsg())) {
                                // 已延迟重新入队，本次不置失败
                                continue;
                            }
                            LOGGER.info(String.format("SimConsumer开票失败_%s, ErrorMsg: %s", invoice.getString("orderno"), msgResponse.getErrorMsg()));
                            // The fail record is written first, then the invoice itself is marked
                            // failed.
                            IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice, msgResponse.getErrorMsg(), msgResponse.getErrorCode());
                            updateErrorInvoice(invoice, msgResponse.getErrorMsg(), msgResponse.getErrorCode());
                        }

                        //记录批量前置错误
                        preErrorMsg = msgResponse.getErrorMsg();
                        issueError = true;
                    }
                } catch (Exception e) {
                    //捕获开票异常信息
                    issueError = true;
                    LOGGER.error("SimConsumer Exception：" + e.getMessage(), e);
                    updateErrorInvoice(invoice, e.getMessage(), ErrorType.FAIL.getCode());
                } finally {
                    if (issueLock != null) {
                        // Released on every path, including the skips taken after acquiring it.
                        issueLock.unlock();
                    }
                }
            }

            //无批量前置开票失败的发票则结束
            if (CollectionUtils.isEmpty(preIssueErrorInvoiceList)) {
                // The outer finally still acks the message on this return.
                return;
            }
            //更新批量开票前置开票错误发票信息
            ImcSaveServiceHelper.save(preIssueErrorInvoiceList);
            //发起失败回调
            for (DynamicObject invoice : preIssueErrorInvoiceList) {
                //批量开票前置开票失败，批量处理已终止。
                CallbackHelperUtil.sendErrorCallbackMessage(
                        String.format(
                                ResManager.loadKDString("批量开票前置存在开票失败：%s。批量处理已终止。", "IssueVatInvoiceServiceImpl_2",
                                        "imc-sim-formplugin"),
                                preErrorMsg), invoice, OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode());
                IssueInvoiceFailHelper.createFailAutoIssueRecord(invoice,
                        String.format(
                                ResManager.loadKDString("批量开票前置存在开票失败：%s。批量处理已终止。", "IssueVatInvoiceServiceImpl_2",
                                        "imc-sim-formplugin"), preErrorMsg),
                        ErrorType.FAIL.getCode());
            }
        } catch (Exception e) {
            // Marks invoices from the first query that are not yet issued as failed. These objects
            // hold only the queried fields, not the reloaded ones. The message text is cut to 255 GBK bytes.
            LOGGER.error("SimConsumer 开票异常", e);
            ArrayList<DynamicObject> failInvoiceList = new ArrayList<>();
            for (DynamicObject invoiceDynamicObject : invoiceList) {
                // Reloads only issuestatus, so invoices issued successfully inside the loop before
                // the exception are not overwritten.
                DynamicObject current = BusinessDataServiceHelper.loadSingle(invoiceDynamicObject.getPkValue(), "sim_vatinvoice", "issuestatus");
                if (current != null && IssueStatusEnum.ok.getCode().equals(current.getString("issuestatus"))) {
                    continue;
                }
                invoiceDynamicObject.set("issuestatus", IssueStatusEnum.getCode(
                        ResManager.loadKDString("开票失败", "IssueVatInvoiceServiceImpl_7", "imc-sim-formplugin")));
                invoiceDynamicObject.set("result", GBKUtils.cutGBKString(e.getMessage(), 255));
                failInvoiceList.add(invoiceDynamicObject);
            }
            SaveServiceHelper.save(failInvoiceList.toArray(new DynamicObject[0]));
        } finally{
            if (lock != null) {
                lock.unlock();
            }
            // Runs on every path once the try block is entered, including the lock-failure paths
            // that already discarded the message.
            ack.ack(messageId);
        }
    }

    private long getOrgId(ArrayList<String> orderNoList, MessageAcker ack, String messageId) {
        // An empty list is discarded and reported as 0.
        if (CollectionUtils.isEmpty(orderNoList)) {
            ack.discard(messageId);
            return 0;
        }
        // The organization comes from the first order number only; the rest of the list is assumed
        // to share it.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "orgid",
                new QFilter("orderno", "=", orderNoList.get(0)).toArray());
        // A missing invoice or a zero organization both fall through to the delayed-lookup logic,
        // which may call back into this method.
        if (invoice == null || DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid")) == 0) {
            LOGGER.error("MQ查询发票为空_" + orderNoList.get(0));
            //判断是否需要走循环
            return isRecursionQuery(orderNoList, ack, messageId);
        }
        return DynamicObjectUtil.getDynamicObjectLongValue(invoice.getDynamicObject("orgid"));
    }

    /**
     * With the recursionQuery setting on, this retries up to 3 times with a 3 s sleep each, about
     * 9 s in total. The count is kept in the cache per messageId. When retries run out and no
     * vehicle record is found, it discards the message and returns 0.
     */
    private long isRecursionQuery(ArrayList<String> orderNoList, MessageAcker ack, String messageId) {
        // 消费时可能尚查不到对应的发票数据，按配置延迟重试获取发票
        String recursionQuery = ImcConfigUtil.getValue("SimConsumer", "recursionQuery");
        // Setting off: there is no delay, only the one-time vehicle-entity check before
        // discarding.
        if (!"1".equals(recursionQuery)) {
            //判断是否为车辆标签开票数据
            if (this.isVehicleInvoice(orderNoList)) {
                return VehicleLabelOrgId;
            }
            ack.discard(messageId);
            return 0;
        }
        String retryCountStr = CacheHelper.get("SimConsumer" + messageId);
        // The counter is stored as a decimal string in the cache; absent or blank means no retries
        // yet.
        int retryCount = StringUtils.isBlank(retryCountStr) ? 0 : Integer.parseInt(retryCountStr);
        //最大循环次数3次
        if (retryCount < 3) {
            try {
                Thread.sleep(1000 * 3);
            } catch (Exception e) {
                // ignore
            }
            CacheHelper.put("SimConsumer" + messageId, String.valueOf(retryCount + 1));
            // Each pass either resolves the organization or raises the counter, so the recursion
            // stops after the third retry.
            return getOrgId(orderNoList, ack, messageId);
        }
        //判断是否为车辆标签开票数据
        if (this.isVehicleInvoice(orderNoList)) {
            return VehicleLabelOrgId;
        }
        ack.discard(messageId);
        return 0;
    }

    /**
     * 根据orderNo判断是否为车辆标签开票数据
     */
    private boolean isVehicleInvoice(ArrayList<String> orderNoList) {
        // Checks only the first order number, in line with getOrgId.
        String orderNo = orderNoList.get(0);
        QFilter filter = new QFilter("orderno", "=", orderNo);
        return QueryServiceHelper.exists("sim_vatinvoice_vehicles", filter.toArray());
    }

    private void updateErrorInvoice(DynamicObject invoiceObj, String errorMsg, String errorCode) {
        // SUBMITED is a no-op because the request is still being processed asynchronously.
        if (!ErrorType.SUBMITED.getCode().equals(errorCode)) {
            invoiceObj.set("issuestatus", IssueStatusEnum.getCode(
                    ResManager.loadKDString("开票失败", "IssueVatInvoiceServiceImpl_7", "imc-sim-formplugin")));
            // The result column text is cut to 255 GBK bytes.
            invoiceObj.set("result", GBKUtils.cutGBKString(errorMsg, 255));
            ImcSaveServiceHelper.update(invoiceObj);
            //如果开票是红票且全电
            if(InvoiceUtils.isAllEInvoice(invoiceObj.getString("invoicetype")) && invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0){
                String orderNo = invoiceObj.getString("orderno");
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                        String.join(",", "issuestatus", "failreason"),new QFilter("orderno","=",orderNo).toArray());
                if(redConfirm != null){
                    redConfirm.set("issuestatus", "3");
                    RedConfirmBillHelper.setFailReason(redConfirm, errorMsg);
                    ImcSaveServiceHelper.update(redConfirm);
                }
            }
        }
    }

    /**
     * <p>开票时红字确认单尚不可见的延迟重投。
     * <p>命中条件：errorMsg 同时包含"红字确认单"与"不存在"。
     * <p>重投次数由 CacheHelper 累计，最多重投 {@link #RED_CONFIRM_REQUEUE_MAX_RETRY} 次，超出按正常失败处理。
     *
     * @return true 表示已重投（不需要置失败）；false 则继续走原有失败处理
     */
    protected boolean tryRequeueWhenRedConfirmInvisible(String orderNo, String errorMsg) {
        // Both localized fragments must appear in the message; any other error, or a null message,
        // goes straight to normal failure handling.
        if (errorMsg == null || !errorMsg.contains(
                ResManager.loadKDString("红字确认单", "IssueVatInvoiceServiceImpl_547", "imc-sim-formplugin"))
                || !errorMsg.contains(
                ResManager.loadKDString("不存在", "IssueVatInvoiceServiceImpl_683", "imc-sim-formplugin"))) {
            return false;
        }
        String cacheKey = RED_CONFIRM_REQUEUE_CACHE_PREFIX + orderNo;
        String retryStr = CacheHelper.get(cacheKey);
        int retry = StringUtils.isBlank(retryStr) ? 0 : Integer.parseInt(retryStr);
        // Trace: first miss reads 0, stores 1, sleeps 3 s, republishes and returns true. A fourth
        // miss reads 3, clears the key and returns false so the invoice is failed. If more than 60
        // s pass between attempts the TTL expires and counting restarts.
        if (retry >= RED_CONFIRM_REQUEUE_MAX_RETRY) {
            CacheHelper.remove(cacheKey);
            LOGGER.warn("SimConsumer 红字确认单重试" + RED_CONFIRM_REQUEUE_MAX_RETRY + "次仍不可见，按失败处理，orderNo=" + orderNo);
            return false;
        }
        CacheHelper.put(cacheKey, String.valueOf(retry + 1), RED_CONFIRM_REQUEUE_CACHE_TTL_SEC);
        // 重投前延迟，消费线程会短时阻塞
        sleepQuietly(RED_CONFIRM_REQUEUE_DELAY_MS);
        // Only this order is republished, not the rest of the batch, in the list shape
        // issueInvoice expects.
        ArrayList<String> requeue = new ArrayList<>(1);
        requeue.add(orderNo);
        MqPublishUtils.publish("imc", "imc.sim.sim_queue", requeue);
        LOGGER.info("SimConsumer 红字确认单暂不可见，延迟重投第" + (retry + 1) + "次，orderNo=" + orderNo);
        return true;
    }

    protected void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag, which Thread.sleep clears when it throws, so callers
            // can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

}
