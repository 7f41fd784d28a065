/*
 * Audits original bills in two phases around the operation transaction. Before the transaction it
 * enforces a configured batch-size cap on all selected bills, then screens each valid bill for
 * closed status and, for bills from the receivables source, for the source close status. Failures
 * are recorded per bill in operationResult instead of aborting the batch. The valid-entity list is
 * replaced with the bills that passed, and the operation is cancelled when none remain. After the
 * transaction it resets comprehensive status 11 or 12 to 01, saves the bills, and on a pool thread
 * with the request context copied moves the invoices linked to traced bills to the
 * no-approval-required status.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 原始单据审核插件
 *
 */
public class InvoiceOriginalBillAuditPlugin extends AbstractOperationServicePlugIn {
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillAuditPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill"));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取所有单据
        DynamicObject[] arr = e.getDataEntities();
        if (arr == null || arr.length == 0) {
            return;
        }
        // 单据总数校验
        String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_AUTH_LIMIT);
        // The limit is read as a string and parsed; with a limit of "200", selecting 201 bills
        // cancels the whole batch, counting every selected bill and not only the valid ones.
        if (arr.length > Integer.parseInt(sizeLimit)) {
            e.setCancel(true);
            throw new KDBizException(String.format(ResManager.loadKDString("\u6279\u91cf\u5ba1\u6838\u7533\u8bf7\u5355\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7%s\u4e2a",
                "InvoiceOriginalBillSavePlugin_84", "imc-sim-formplugin", new Object[]{sizeLimit}), sizeLimit));
        }
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        // 单据状态缓存
        HashMap<Object, String> billStatusMap = null;
        // When this configured set contains "audit", the closed-status check below is skipped.
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            try {
                // 校验单据关闭状态 是已关闭不允许审批
                if (!removeItemKeys.contains("audit") && "1".equals(dynamicObject.getString("closestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("\u6240\u9009\u5355\u636e\u201c%s\u201d\u4e3a\u5df2\u5173\u95ed\u5355\u636e\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "InvoiceOriginalBillPlugin_69", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno")));
                }
                if (BotpHelper.isFromAr(dynamicObject.getString("systemsource"))) {
                    // The status map starts as null and is passed back in on each call, so one
                    // cache is shared across the loop for all AR-sourced bills.
                    billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, dynamicObject);
                }
                // Reached only when neither check threw, so a bill appears here at most once.
                passDataEntitys.add(dataEntity);
            } catch (Exception ex) {
                // A single-bill audit whose result is still successful shows the bare message;
                // otherwise the message is prefixed with the bill number, for example "B001：
                // message".
                if (arr.length == 1 && operationResult.isSuccess()) {
                    // 单条数据时错误信息不加单据编号
                    BillValidaterHelper.addErrMessage(dataEntity, ex.getMessage(),
                        ResManager.loadKDString("\u5ba1\u6838", "OriginalBillAuditValidator_0", "imc-sim-formplugin"),
                        operationResult);
                } else {
                    BillValidaterHelper.addErrMessage(dataEntity,
                        String.format("%s\uff1a %s", dynamicObject.getString("billno"), ex.getMessage()),
                        ResManager.loadKDString("\u5ba1\u6838", "OriginalBillAuditValidator_0", "imc-sim-formplugin"),
                        operationResult);
                }
            }
        }
        // Clearing and refilling the valid list restricts the transaction to bills that passed.
        e.getValidExtDataEntities().clear();
        if (passDataEntitys.isEmpty()) {
            LOGGER.info("\u6ca1\u6709\u6821\u9a8c\u901a\u8fc7\u7684\u5355\u636e\u3002");
            // Cancelled when nothing passed, so no transaction runs on an empty list.
            e.setCancel(true);
        } else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Only 11 and 12 are reset; other status values are saved unchanged.
            if ("11".equals(bill.getString("comprehensivestatus")) || "12".equals(bill.getString("comprehensivestatus"))) {
                // 综合状态由11/12重置为01
                bill.set("comprehensivestatus", "01");
            }
        }
        // 更新原始单据综合状态
        ImcSaveServiceHelper.update(bills);
        // The context is captured on the calling thread and installed in the pool task, which
        // would otherwise lack the caller's request context.
        RequestContext context = RequestContext.get();
        // Runs after the bills are saved, on a separate thread under the task name given here.
        ThreadPools.executeOnceIncludeRequestContext("reverse_bill_change_status", () -> {
            RequestContext.copyAndSet(context);
            changeTrackDownBillStatus(bills, BillStatusEnum.NO_APPROVAL_REQUIRED);
        });
    }

    /**
     * 溯源单改状态
     */
    public static void changeTrackDownBillStatus(DynamicObject[] bills, BillStatusEnum billStatus) {
        // 找到来源为单据溯源生成的单据
        List<Pair<String, String>> invalidBill = new ArrayList<>(bills.length);
        // Collects the invoice code and number pairs of traced bills, which have billsourcetype
        // "C".
        for (DynamicObject bill : bills) {
            String billSourceType = bill.getString("billsourcetype");
            // 如果是单据溯源
            if ("C".equals(billSourceType)) {
                invalidBill.add(Pair.of(bill.getString("invoicecode"), bill.getString("invoiceno")));
            }
        }
        // No traced bills means no invoice query.
        if (CollectionUtils.isEmpty(invalidBill)) {
            return;
        }
        // 获取到发票更新状态
        DynamicObject[] invoices = OriginalBillHelper.queryInvoice(invalidBill);
        if (invoices.length == 0) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            // Invoices already at AUDIT_SUCCESS keep their status; all others take the given
            // status.
            if (!BillStatusEnum.AUDIT_SUCCESS.getCode().equals(invoice.getString("billstatus"))) {
                invoice.set("billstatus", billStatus.getCode());
            }
        }
        // All queried invoices are saved, including those left unchanged.
        ImcSaveServiceHelper.update(invoices);
    }
}
