/*
 * Runs the audit operation for scan-renew records by submitting a red confirmation for each
 * record's original blue invoice. Inside the transaction, each record's invoice is looked up by
 * number and fully loaded before the submit. A null submit result marks the record as passed, and
 * a non-null result queues it in shared instance state. After the transaction, each queued record
 * is saved as failed with its reason and the queue is emptied. An exception on one record becomes
 * an error entry for that record and does not stop the others.
 */
package kd.imc.sim.formplugin.qr.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.redconfirm.helper.QrRenewHelper;

/**
 * 二维码扫码续开-审核时提交红字确认单
 */
public class QrRenewInvoiceAuditOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(QrRenewInvoiceAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the record's fields so that oldinvoiceno, reason and status can be read and
        // written during processing.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_scan_renew_record", true));
    }

    /**
     * Shared between the in-transaction and after-transaction callbacks. It is filled only by
     * processAudit and emptied after the fail saves.
     */
    private final List<DynamicObject> failRecords = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject renewRecord : e.getDataEntities()) {
            try {
                processAudit(renewRecord);
            } catch (Throwable t) {
                LOGGER.error("QrRenewInvoiceAuditOp processAudit error, id=" + renewRecord.getPkValue(), t);
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(renewRecord,
                        String.format(ResManager.loadKDString("审核处理失败：%1$s", "QrRenewInvoiceAuditOp_0", "imc-sim-formplugin"), t.getMessage())));
            }
        }
    }

    private void processAudit(DynamicObject renewRecord) {
        // 获取原蓝票
        String oldInvoiceNo = renewRecord.getString("oldinvoiceno");
        // Fetches only the id by invoice number; the full invoice is loaded next.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id",
                new QFilter("invoiceno", "=", oldInvoiceNo).toArray());
        if (invoice == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到原蓝票，发票号码：%1$s", "QrRenewInvoiceAuditOp_1", "imc-sim-formplugin"), oldInvoiceNo));
        }
        invoice = BusinessDataServiceHelper.loadSingle(invoice.get("id"), "sim_vatinvoice");

        // 提交红字确认单
        ApiResult submitResult = QrRenewHelper.submitRedConfirm(renewRecord, invoice);
        // Any non-null ApiResult is treated as a failed submit, and the record keeps its current
        // status.
        if (submitResult != null) {
            // 提交失败的记录在事务外统一处理
            failRecords.add(renewRecord);
            LOGGER.info("QrRenewInvoiceAuditOp: submit failed, id=" + renewRecord.getPkValue() + ", reason=" + renewRecord.getString("reason"));
        } else {
            // 审核通过 更新状态为已通过
            renewRecord.set("status", "2");
            LOGGER.info("QrRenewInvoiceAuditOp: audit success, id=" + renewRecord.getPkValue());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject renewRecord : failRecords) {
            // The record's reason is read at this point, after the submit attempt.
            QrRenewHelper.setFailAndSave(renewRecord.getPkValue(), renewRecord.getString("reason"));
        }
        // Clearing prevents a reused plugin instance from saving the same records as failed again.
        failRecords.clear();
    }
}
