/*
 * Retries outbound callbacks for invoice-related business types that have not yet succeeded, as a
 * scheduled task guarded by a distributed lock so that only the node acquiring it does the work.
 * It pages through matching callback log ids ordered by creation time, reloads each page as full
 * records, and dispatches them. Error-type logs go to the send-callback helper one at a time,
 * while the rest are converted to callback beans and resent as JSON. Paging stops on an empty
 * page, a short page, or after the tenth page.
 */
package kd.imc.sim.formplugin.openapi.callback;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.callback.SendCallBackHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.collections.CollectionUtils;

public class CallbackTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CallbackTask.class);

    /**
     * Page size for the id query; a page shorter than this ends the loop.
     */
    private static final int singleQuerySize = 200;
    /**
     * Serves both as the maximum number of pages per run (at most 2000 records) and as the
     * exclusive cap on retry_times in the filter.
     */
    private static final int queryPage = 10;

    private static final String[] businessTypes = {
            OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode(),
            OpenApiCallbackInterfaceCodeEnum.ALLE_INVOICE_OPEN.getCode(),
            OpenApiCallbackInterfaceCodeEnum.INVOICE_CANCEL.getCode(),
            OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode(),
            OpenApiCallbackInterfaceCodeEnum.INVOICE_FILL_IN.getCode(),
            OpenApiCallbackInterfaceCodeEnum.INVOICE_CANCEL_FILL_IN.getCode(),};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // tryLock does not block, so a run that overlaps another node's run logs and returns
        // instead of waiting; the lock is closed in finally either way.
        DLock lock = DLock.create(CallbackTask.class.getSimpleName() + "_lock");
        try {
            if (lock.tryLock()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("CallbackTask 定时任务start");
                }
                // 逻辑开始
                // 定时筛选数据源
                Date today = new Date();
                // The window spans from midnight two days back up to two minutes ago. For example,
                // a run at 10:00 on day D covers from 00:00 on D-2 up to 09:58 on D.
                Date timeStart = DateUtils.addDay(DateUtils.trunc(today), -2);
                Date timeEnd = DateUtils.addMinute(today, -2);

                QFilter timeFilter = new QFilter("create_time", "<", timeEnd)
                        .and("create_time", ">=", timeStart)
                        .and("callback_status", "!=", "0")
                        .and("business_type", "in", businessTypes)
                        .and("targetsystem", "!=", "originalbill")
                        .and("retry_times", "<", queryPage);

                ORM orm = ORM.create();
                int page = 1;
                DynamicObjectCollection collection = new DynamicObjectCollection();
                do {

                    // Only ids are queried here; the DataSet is closed by try-with-resources at
                    // the end of each page.
                    try (DataSet ds = queryCallbackInvoice(orm, page, timeFilter)) {
                        collection = ORMUtil.toDynamicObjectCollection(ds, "invsm_callback_log");
                        if (CollectionUtils.isEmpty(collection)) {
                            break;
                        }
                        // Reloads the page's records with every property of the entity, because
                        // the paged query returned only the id column.
                        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                                "invsm_callback_log",
                                PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_log"),
                                new QFilter("id", "in", collection.stream().map(invoice -> invoice.get("id")).toArray())
                                        .toArray());
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("CallbackTask_List_size:" + dynamicObjects.length);
                        }
                        if (dynamicObjects.length == 0) {
                            break;
                        }
                        List<CallbackLogVo> callbackLogList = new ArrayList<>(dynamicObjects.length);
                        for (DynamicObject callBackLogDynamicObject : dynamicObjects) {
                            // Logs whose callbacktype is invoiceError or billError are handed to
                            // the helper immediately. All other logs are collected and sent after
                            // the whole page has been classified.
                            if(CallBackLogTypeEnum.invoiceError.getValue().equals(callBackLogDynamicObject.getString("callbacktype")) ||
                                    CallBackLogTypeEnum.billError.getValue().equals(callBackLogDynamicObject.getString("callbacktype"))){
                                SendCallBackHelper.handlerErrorCallBackTask(callBackLogDynamicObject);
                            }else {
                                CallbackLogVo callbackVo = (CallbackLogVo) DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callBackLogDynamicObject);
                                callbackLogList.add(callbackVo);
                            }
                        }
                        for (CallbackLogVo callbackLog : callbackLogList) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("CallbackTask_发票代码：%s，号码%s，回调类型%s，进行重试回调第%s次",
                                        callbackLog.getInvoiceCode(), callbackLog.getInvoiceNo(), callbackLog.getBusinessType(), callbackLog.getRetryTimes()));
                            }
                            // The bean is serialized with fastjson so the handler receives the
                            // same fields that were loaded from the log record.
                            CallbackHelperUtil.callbackHandler(JSON.toJSONString(callbackLog), 1);
                        }
                    } catch (Exception exception) {
                        // A failure anywhere in a page is logged and swallowed, so page still
                        // advances and the loop condition decides whether to continue.
                        LOGGER.error("CallbackTask 定时任务失败" + exception.getMessage(), exception);
                    }
                    page++;

                } while (collection.size() == singleQuerySize && page <= queryPage);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("CallbackTask 发票回调定时任务end");
                }
            } else {
                LOGGER.info("CallbackTask 未获取到锁，等待下次定时任务执行");
            }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    private DataSet queryCallbackInvoice(ORM orm, int page, QFilter timeFilter) {
        int limit = singleQuerySize;
        // Offset is derived from the one-based page number, so page 3 gives offset 400 and returns
        // rows 401–600 ordered by create_time ascending.
        int offset = (page - 1) * limit;
        return orm.queryDataSet("CallbackTask.invsm_callback_log", "invsm_callback_log", "id",
                timeFilter.toArray(), "create_time asc", offset, limit);
    }


}
