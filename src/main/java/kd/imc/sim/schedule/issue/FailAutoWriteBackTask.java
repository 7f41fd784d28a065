/*
 * Scheduled retry of failed write-backs of issued invoice amounts to their origin bills, driven by
 * rows in sim_writeback_log with status "0". It first deletes log rows with any other status. It
 * then pages through the remaining rows oldest first, 100 per page. Each invoice is handled under
 * a per-invoice distributed lock. For each invoice that still exists, it writes the amounts back
 * and then calls addCallbackLogAndPush, which either triggers a callback or re-publishes an
 * existing callback log to a message queue. Log rows whose invoice is gone are deleted.
 */
package kd.imc.sim.schedule.issue;

import com.alibaba.fastjson.JSON;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.helper.callback.CallBackLogHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class FailAutoWriteBackTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(FailAutoWriteBackTask.class);

    /**
     * One run reads at most 10 pages of 100, so 1000 log rows.
     */
    private static final int QUERY_PAGE_COUNT = 10;// 最多查询10页
    private static final int SINGLE_QUERY_SIZE_COUNT = 100;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("FailAutoWriteBackTask Start");
        execute();
    }

    public void execute() {
        //删除回写状态不为0的日志
        DeleteServiceHelper.delete("sim_writeback_log", new QFilter("issuewritebackstatus", QCP.not_equals, "0").toArray());
        // Only the exact config value "1" turns on re-publishing; a missing or other value means
        // false.
        boolean existPushMq = "1".equals(ImcConfigUtil.getValue("FailAutoWriteBackTask", "existPushMq"));
        // Starts empty so the loop condition can read a size even if the first page query throws;
        // size 0 then ends the loop.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        QFilter filter = new QFilter("issuewritebackstatus", QCP.equals, "0");
        ORM orm = ORM.create();
        int page = 1;
        do {
            try (DataSet ds = queryCallbackInvoice(orm, page, filter)) {
                collection = ORMUtil.toDynamicObjectCollection(ds, "sim_writeback_log");
                if (CollectionUtils.isEmpty(collection)) {
                    break;
                }
                for (DynamicObject writebackLog : collection) {
                    // The key joins the class name and the invoice id. tryLock does not wait: an
                    // invoice locked by another run is skipped now and stays at status "0" for a
                    // later run. try-with-resources releases the lock.
                    try (DLock lock = DLock.create(FailAutoWriteBackTask.class.getName() + writebackLog.get("invoiceid"));) {
                        if (lock.tryLock()) {
                            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"),
                                    new QFilter("id", QCP.equals, writebackLog.get("invoiceid")).toArray());
                            if (invoice != null) {
                                LOGGER.info("开始进行补偿发票回写开票申请单，发票号码{}", invoice.getString("invoiceno"));
                                IssuedInvoiceWriteBackHelper.writeBackIssueAmount2OriginBill(invoice);
                                addCallbackLogAndPush(invoice, existPushMq);
                            } else {
                                // The invoice no longer exists, so every log row for that id is
                                // removed to stop endless retries.
                                DeleteServiceHelper.delete("sim_writeback_log", new QFilter("invoiceid", QCP.equals, writebackLog.get("invoiceid")).toArray());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("FailAutoWriteBackTask error ", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("CallbackTask 定时任务失败" + e.getMessage(), e);
            }
            page++;
        } while (collection.size() == SINGLE_QUERY_SIZE_COUNT && page <= QUERY_PAGE_COUNT);
        LOGGER.info("FailAutoWriteBackTask end");
    }


    /**
     * 查询回调记录，不存在则执行回调，存在则按配置推送消息队列
     *
     * @param invoice    发票信息
     * @param existPushMq 是否推送消息队列
     */
    private void addCallbackLogAndPush(DynamicObject invoice, boolean existPushMq) {
        // An invoice without a system source never gets a callback.
        String systemSource = invoice.getString("systemsource");
        if (StringUtils.isBlank(systemSource)) {
            return;
        }
        // Looks for an earlier callback log in the invoice's org, skipping invoice-cancel business
        // types and both error callback types.
        QFilter callBackQueryFilter = new QFilter("business_type", QCP.not_equals, OpenApiCallbackInterfaceCodeEnum.INVOICE_CANCEL.getCode())
                .and("org", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")))
                .and("callbacktype", QCP.not_in, new String[]{CallBackLogTypeEnum.invoiceError.getValue(),CallBackLogTypeEnum.billError.getValue()});
        // The business id to match depends on the source. An AR issue bill uses the related FI
        // bill's sbillid. A source starting with "3std1" uses the first relation's sbillid. Any
        // other source uses the invoice's own primary key.
        if (CallbackHelperUtil.isFromArIssueBill(systemSource)) {
            DynamicObject fiDynamic = CallBackLogHelper.getFiBillRelation(invoice);
            if (fiDynamic == null) {
                // 没有关联单据，不回调
                return;
            }
            callBackQueryFilter.and("business_fid", QCP.equals, fiDynamic.getLong("sbillid"));
        } else if (systemSource.startsWith("3std1")) {
            DynamicObject[] fiDynamics = RelationHelper.getRelationByInvoice(invoice);
            if (fiDynamics == null || fiDynamics.length == 0) {
                // 没有关联单据，不回调
                return;
            }
            callBackQueryFilter.and("business_fid", QCP.equals, fiDynamics[0].getLong("sbillid"));
        } else {
            callBackQueryFilter.and("business_fid", QCP.equals, invoice.getPkValue());
        }
        DynamicObject callBackLogDynamic = QueryServiceHelper.queryOne("invsm_callback_log", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_log"), callBackQueryFilter.toArray());
        // 若回调记录不存在，则执行回调
        if (callBackLogDynamic == null) {
            IssueInvoiceService.callBackApiOrFI(invoice);
        } else if (existPushMq) {
            // 发送消息队列
            CallbackLogVo callbackLogVo = (CallbackLogVo) DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callBackLogDynamic);
            MqPublishUtils.publish("imc", "imc.sim.api_queue", JSON.toJSONString(callbackLogVo));
            LOGGER.info("发票回调 " + invoice.getString("invoiceno") + "回调消息发送成功");
        }
    }

    /**
     * pageIndex is 1-based. Page 3 gives start = 2 * 100 = 200, so rows 201 to 300 by ascending
     * createtime. Only id and invoiceid are selected.
     */
    private DataSet queryCallbackInvoice(ORM orm, int pageIndex, QFilter filter) {
        int start = (pageIndex - 1) * SINGLE_QUERY_SIZE_COUNT;
        return orm.queryDataSet("FailAutoWriteBackTask.writeback_log", "sim_writeback_log", String.join(",", "id", "invoiceid"),
                filter.toArray(), "createtime asc", start, SINGLE_QUERY_SIZE_COUNT);
    }

}
