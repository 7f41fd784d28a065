/*
 * Advances QR-code invoice renewal records from sim_scan_renew_record that have status "2" and an
 * audit-success bill status. execute runs the batch at most once at a time, guarded by a
 * distributed lock and a 30-minute cache flag, and process hands each candidate record to
 * processOne under its own per-record lock. processOne reads the red confirmation bill for the
 * record's red order number and marks the record failed (status "3") on upload failure, a voided
 * confirmation or a failed red issue. Once the red invoice is issued and no blue order exists yet,
 * it copies the old blue invoice in a new transaction, links relations, stores the new order
 * number and submits the invoice to the MQ. On later runs it reads the blue invoice's issue status
 * and records success (status "0" plus the new invoice number) or failure.
 */
package kd.imc.sim.schedule.qr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 二维码续开票定时任务
 * 处理 status=2 且审核通过的续开记录。
 */
public class QrRenewInvoiceTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(QrRenewInvoiceTask.class);

    /**
     * Used both as the distributed lock name and as the cache key of the running flag.
     */
    private static final String CACHE_KEY = "QrRenewInvoiceTaskRunning";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DLock dLock = DLock.create(CACHE_KEY);
        try {
            // If another node holds the batch lock, the run ends silently and the next schedule
            // tries again.
            if (!dLock.tryLock(500)) {
                return;
            }
            // The cache flag is a second guard: it expires after 30 minutes, so a run that died
            // without removing it blocks later runs for at most that long.
            if (CacheHelper.get(CACHE_KEY) != null) {
                LOGGER.info("QrRenewInvoiceTask is running, skip");
                return;
            }
            // 运行标记30分钟后过期
            CacheHelper.put(CACHE_KEY, "1", 30 * 60);
            LOGGER.info("QrRenewInvoiceTask start");
            try {
                // The flag is removed in finally, so a run that throws does not block the next one
                // until expiry.
                process();
            } finally {
                CacheHelper.remove(CACHE_KEY);
            }
        } finally {
            // Released on every path, including the early returns above.
            dLock.close();
        }
    }

    private void process() {
        // Records leave this result set once processOne sets status to "0" or "3"; anything left
        // at "2" is picked up again on every run.
        QFilter[] filters = new QFilter[]{
                new QFilter("status", "=", "2"),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT_SUCCESS.getCode())
        };
        // Only the columns needed for routing are queried; processOne reloads the full entity
        // before changing it.
        DynamicObjectCollection records = QueryServiceHelper.query(
                "sim_scan_renew_record",
                String.join(",", "id", "status", "redorderno", "blueorderno"),
                filters);
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        LOGGER.info("QrRenewInvoiceTask processing count: " + records.size());
        for (DynamicObject record : records) {
            // The per-record lock is keyed by primary key; a record locked elsewhere is skipped
            // rather than waited on, and it stays at status "2" for a later run.
            String lockKey = "QrRenewInvoice_" + record.getPkValue();
            try (DLock lock = DLock.create(lockKey)) {
                if (lock.tryLock(500)) {
                    processOne(record);
                } else {
                    LOGGER.info("QrRenewInvoiceTask: record locked, skip id=" + record.getPkValue());
                }
            } catch (Throwable e) {
                // Throwable is caught per record so that one failing record does not stop the rest
                // of the batch.
                LOGGER.error("QrRenewInvoiceTask process record error, id=" + record.getPkValue(), e);
            }
        }
    }

    /**
     * 处理单条续开记录
     * 步骤：
     * 1. 查红冲确认表，根据确认状态处理失败情况
     * 2. 红冲确认通过，查原蓝字发票，复制创建蓝字待开发票
     * 3. 查蓝字发票开票结果，成功/失败/等待
     */
    private void processOne(DynamicObject record) {
        String redOrderNo = record.getString("redorderno");
        String blueOrderNo = record.getString("blueorderno");

        // The full entity is needed for oldinvoiceno, the buyer fields and the updates; if the
        // record vanished after the query, nothing is done.
        DynamicObject renewRecord = BusinessDataServiceHelper.loadSingle(record.get("id"), "sim_scan_renew_record");
        if (renewRecord == null) {
            return;
        }

        // 步骤1&2：处理红冲确认部分
        if (null != redOrderNo && !redOrderNo.isEmpty()) {
            // 查红冲确认表
            DynamicObject redConfirm = QueryServiceHelper.queryOne(
                    "sim_red_confirm_bill",
                    String.join(",", "uploadstatus", "confirmstatus", "issuestatus", "failreason"),
                    new QFilter("orderno", "=", redOrderNo).toArray());

            // No confirmation bill yet means the record is left unchanged and checked again next
            // run.
            if (redConfirm == null) {
                LOGGER.info("QrRenewInvoiceTask redConfirm not found, redOrderNo=" + redOrderNo);
                return;
            }

            // The checks below run in order: upload failure, voided confirmation, red issue
            // failure, creation of the blue invoice, then the blue result; the first match ends
            // the method.
            String uploadStatus = redConfirm.getString("uploadstatus");
            String confirmStatus = redConfirm.getString("confirmstatus");
            String issueStatus = redConfirm.getString("issuestatus");

            // 上传失败 → fail
            if ("2".equals(uploadStatus)) {
                // setFail only changes the entity in memory; the update call persists it.
                setFail(renewRecord, redConfirm.getString("failreason"));
                ImcSaveServiceHelper.update(renewRecord);
                LOGGER.info("QrRenewInvoiceTask: fail(upload fail), id=" + record.getPkValue());
                return;
            }

            // 确认作废 → fail
            if (RedConfirmStatusEnum.voidedConfirmStatus.contains(confirmStatus)) {
                // The failure reason is the description of the confirm status itself, not
                // failreason.
                setFail(renewRecord, RedConfirmStatusEnum.getDescByBillCode(confirmStatus));
                ImcSaveServiceHelper.update(renewRecord);
                LOGGER.info("QrRenewInvoiceTask: fail(confirm cancelled=" + confirmStatus + "), id=" + record.getPkValue());
                return;
            }

            // 红冲开具失败 → fail，原因=开红冲错误信息
            if ("3".equals(issueStatus)) {
                setFail(renewRecord, redConfirm.getString("failreason"));
                ImcSaveServiceHelper.update(renewRecord);
                LOGGER.info("QrRenewInvoiceTask: fail(red issue fail), id=" + record.getPkValue());
                return;
            }

            // 红冲开具成功（issuestatus=0）且 blueorderno 为空 → 创建蓝字待开发票
            if ("0".equals(issueStatus) && StringUtils.isBlank(blueOrderNo)) {
                // 查原蓝字发票（用 sim_scan_renew_record 中的 oldinvoiceno 查）
                String oldInvoiceNo = renewRecord.getString("oldinvoiceno");
                // Only the id is queried here; the full invoice with its items is loaded after the
                // null check.
                DynamicObject oldInvoice = QueryServiceHelper.queryOne(
                        "sim_vatinvoice",
                        "id",
                        new QFilter("invoiceno", "=", oldInvoiceNo).toArray());
                // The record stays at status "2", so this message repeats on each run until the
                // old invoice can be found.
                if (oldInvoice == null) {
                    LOGGER.info("QrRenewInvoiceTask: old invoice not found, invoiceNo=" + oldInvoiceNo + ", id=" + record.getPkValue());
                    return;
                }
                oldInvoice = BusinessDataServiceHelper.loadSingle(oldInvoice.get("id"), "sim_vatinvoice");
                // 查原蓝字发票的发票明细关系（作为rels参数）
                DynamicObjectCollection oldRelations = QueryServiceHelper.query(
                        "sim_bill_inv_relation",
                        String.join(",",
                                "sbillid", "sbillno", "sdetailid",
                                "tbillid", "tbillno", "tdetailid",
                                "amount", "tax", "num", "price",
                                "pushtype", "org"),
                        new QFilter("tbillid", "=", oldInvoice.getPkValue()).toArray());

                // 复制蓝字发票创建蓝字待开发票，同时写入关系表（在同一事务中）
                String newBlueOrderNo = UUID.next();

                // Declared outside the transaction block so the saved invoice's id can be read
                // after commit.
                DynamicObject newBlueInvoice = null;

                // requiresNew gives an independent transaction: the new invoice, its relation
                // rows, the original bill update and the blueorderno update commit or roll back
                // together. On rollback blueorderno stays blank, so the next run retries creation
                // from scratch.
                TXHandle txHandle = TX.requiresNew();
                try {
                    // Besides building the invoice, this call also saves the new relation rows
                    // inside the same transaction.
                    newBlueInvoice = createBlueWaitInvoice(oldInvoice, newBlueOrderNo, oldRelations, renewRecord);
                    ImcSaveServiceHelper.save(newBlueInvoice);
                    if (oldRelations != null && !oldRelations.isEmpty()) {
                        // The DTOs are built from the relation rows exactly as read from the old
                        // invoice.
                        List<BillRelationDTO> relationDTOs = new ArrayList<>(oldRelations.size());
                        for (DynamicObject rel : oldRelations) {
                            BillRelationDTO dto = new BillRelationDTO(
                                    rel.getLong("sbillid"),
                                    rel.getString("sbillno"),
                                    rel.getLong("sdetailid"),
                                    rel.getLong("tbillid"),
                                    rel.getString("tbillno"),
                                    rel.getLong("tdetailid"),
                                    rel.getBigDecimal("amount"),
                                    rel.getBigDecimal("tax"),
                                    rel.getBigDecimal("num"),
                                    rel.getBigDecimal("price"),
                                    "sim_vatinvoice",
                                    rel.getString("pushtype"));
                            relationDTOs.add(dto);
                        }
                        //找到原蓝票明细关联的原始单据
                        List<Object> sbillIds = new ArrayList<>();
                        // Collects distinct non-null source bill ids; for rows with sbillid 11,
                        // 11, 12 the list becomes [11, 12].
                        for (DynamicObject rel : oldRelations) {
                            Object sid = rel.get("sbillid");
                            if (sid != null && !sbillIds.contains(sid)) {
                                sbillIds.add(sid);
                            }
                        }
                        List<DynamicObject> originalBills = new ArrayList<>(sbillIds.size());
                        for (Object sid : sbillIds) {
                            // Source bills that cannot be loaded are skipped rather than failing
                            // the transaction.
                            DynamicObject bill = BusinessDataServiceHelper.loadSingle(sid, "sim_original_bill");
                            if (bill != null) {
                                originalBills.add(bill);
                            }
                        }
                        // The helper is only called when at least one source bill was loaded.
                        if (!originalBills.isEmpty()) {
                            IssueInvoiceControlHelper.setOriginalBillByInvRelation(originalBills, relationDTOs);
                        }
                    }
                    // 更新 sim_scan_renew_record.blueorderno
                    renewRecord.set("blueorderno", newBlueOrderNo);
                    // Storing blueorderno is what sends later runs to the result check instead of
                    // creating another blue invoice.
                    ImcSaveServiceHelper.update(renewRecord);
                } catch (Throwable e) {
                    LOGGER.error("QrRenewInvoiceTask: create blue invoice failed, id=" + record.getPkValue(), e);
                    txHandle.markRollback();
                    return;
                } finally {
                    txHandle.close();
                }
                //提交到mq，提交发票开具
                DynamicObject promptInvoice = BusinessDataServiceHelper.loadSingle(newBlueInvoice.get("id"), "sim_vatinvoice");
                if (promptInvoice != null) {
                    IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{promptInvoice});
                }
                LOGGER.info("QrRenewInvoiceTask: blue invoice created, orderNo=" + newBlueOrderNo + ", id=" + record.getPkValue());
                // This run does not check the blue result; the next run does, once issuing has had
                // time to finish.
                return;
            }

            // 步骤3：查蓝字发票开票结果
            if (blueOrderNo != null && !blueOrderNo.isEmpty()) {
                DynamicObject blueInvoice = QueryServiceHelper.queryOne(
                        "sim_vatinvoice",
                        String.join(",", "issuestatus", "invoiceno", "result"),
                        new QFilter("orderno", "=", blueOrderNo).toArray());

                // The blue invoice is not found yet, so the record is left pending.
                if (blueInvoice == null) {
                    return;
                }

                String blueIssueStatus = blueInvoice.getString("issuestatus");

                // Only ok and failed change the record; any other blue issue status leaves it at
                // "2" for the next run.
                if (IssueStatusEnum.ok.getCode().equals(blueIssueStatus)) {
                    // 蓝字发票开票成功
                    renewRecord.set("status", "0");
                    renewRecord.set("newinvoiceno", blueInvoice.getString("invoiceno"));
                    ImcSaveServiceHelper.update(renewRecord);
                    LOGGER.info("QrRenewInvoiceTask: renew success, newInvoiceNo=" + blueInvoice.getString("invoiceno") + ", id=" + record.getPkValue());
                } else if (IssueStatusEnum.failed.getCode().equals(blueIssueStatus)) {
                    // 蓝字发票开票失败
                    setFail(renewRecord, blueInvoice.getString("result"));
                    ImcSaveServiceHelper.update(renewRecord);
                    LOGGER.info("QrRenewInvoiceTask: fail(blue issue fail), id=" + record.getPkValue());
                }
            }
            return;
        }

        // Records without a red order number are only logged; they keep status "2" and appear
        // again on every run.
        LOGGER.info("QrRenewInvoiceTask redOrderNo is empty, id=" + record.getPkValue());
    }

    /**
     * 设置续开失败状态
     * 只取前200字
     */
    private void setFail(DynamicObject record, String reason) {
        // Keeps the first 200 characters, so a 250-character reason is stored as its first 200. A
        // null reason is stored as null.
        if (reason != null && reason.length() > 200) {
            reason = reason.substring(0, 200);
        }
        // Status "3" removes the record from the task's query filter, so failures are final for
        // this task.
        record.set("status", "3");
        record.set("reason", reason);
    }

    /**
     * 复制蓝字发票创建蓝字待开发票
     */
    private DynamicObject createBlueWaitInvoice(DynamicObject blueInvoice, String newBlueOrderNo,
                                                DynamicObjectCollection oldRelations, DynamicObject renewRecord) {
        DynamicObject invoiceObj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The copy becomes the pending blue invoice, with new ids, buyer data and order fields set
        // below.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, invoiceObj, false, true, true);

        // 生成新的主键
        invoiceObj.set("id", DBServiceHelper.genGlobalLongId());

        // 给明细生成新的ID，并记录旧明细id→新明细id的映射，供关系表 tdetailid 使用。
        // 按索引对应旧→新明细。
        DynamicObjectCollection oldItems = blueInvoice.getDynamicObjectCollection("items");
        // Old and new items are paired by position, so the copy must keep item order for the
        // tdetailid mapping to match.
        DynamicObjectCollection newItems = invoiceObj.getDynamicObjectCollection("items");
        Map<Long, Long> oldItemId2NewItemId = new HashMap<>(oldItems.size());
        // Each copied item gets a new id; with old item ids 101 and 102 the map becomes {101→n1,
        // 102→n2}. Extra new items beyond the old count get ids but no mapping.
        for (int i = 0; i < newItems.size(); i++) {
            DynamicObject newItem = newItems.get(i);
            long newItemId = DBServiceHelper.genGlobalLongId();
            newItem.set("id", newItemId);

            if (i < oldItems.size()) {
                DynamicObject oldItem = oldItems.get(i);
                oldItemId2NewItemId.put(oldItem.getLong("id"), newItemId);
            }
        }

        // 设置蓝字待开特有字段（来自续开申请的买方信息）
        invoiceObj.set("buyername", renewRecord.getString("buyername"));
        invoiceObj.set("buyertaxno", renewRecord.getString("buyertaxno"));
        invoiceObj.set("buyeraddr", renewRecord.getString("buyeraddr"));
        invoiceObj.set("buyertelno", renewRecord.getString("buyertel"));
        invoiceObj.set("buyerbank", renewRecord.getString("buyerbank"));
        invoiceObj.set("buyerbankacc", renewRecord.getString("buyerbankacct"));
        invoiceObj.set("buyerphone", renewRecord.getString("buyerphone"));
        invoiceObj.set("buyeremail", renewRecord.getString("buyeremail"));
        invoiceObj.set("remark", renewRecord.getString("remark"));

        // 重置单据编号
        AbstractBillSplitServiceImpl.buildMainInvoiceData(invoiceObj);
        // The bill number has the form "200_<batch number>_0001".
        invoiceObj.set("billno", "200" + "_" + UUID.getBatchNumber() + "_" + "0001");
        // processOne later finds the blue invoice by this order number to read its issue result.
        invoiceObj.set("orderno", newBlueOrderNo);
        invoiceObj.set("mergelable", "");
        // Cleared so the number assigned at issue time can be read back as newinvoiceno.
        invoiceObj.set("invoiceno", "");
        invoiceObj.set("issuesource", "");
        invoiceObj.set("issuetype", IssueTypeEnum.blue.getValue());
        invoiceObj.set("taxedtype", TaxedTypeEnum.normal.getValue());
        invoiceObj.set("inventorymark", "0");
        invoiceObj.set("buyertype", "4");
        // The organisation is copied from the old invoice as a long value.
        invoiceObj.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(blueInvoice.get("orgid")));

        // 在同一事务中写入关系表。
        if (oldRelations != null && !oldRelations.isEmpty()) {
            // This is the id generated above, so the relations point at the new invoice.
            Object newInvoiceId = invoiceObj.getPkValue();
            String newBillNo = invoiceObj.getString("billno");
            List<DynamicObject> newRelations = new ArrayList<>(oldRelations.size());
            for (DynamicObject oldRelation : oldRelations) {
                DynamicObject newRelation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                newRelation.set("sbillid", oldRelation.get("sbillid"));
                newRelation.set("sbillno", oldRelation.getString("sbillno"));
                newRelation.set("sdetailid", oldRelation.get("sdetailid"));
                newRelation.set("tbillid", newInvoiceId);
                newRelation.set("tbillno", newBillNo);
                // tdetailid is remapped through the index map; a relation whose old item has no
                // mapping gets 0.
                Long newItemId = oldItemId2NewItemId.get(oldRelation.getLong("tdetailid"));
                newRelation.set("tdetailid", newItemId != null ? newItemId : 0L);
                newRelation.set("amount", oldRelation.get("amount"));
                newRelation.set("tax", oldRelation.get("tax"));
                newRelation.set("num", oldRelation.get("num"));
                newRelation.set("price", oldRelation.get("price"));
                newRelation.set("pushtype", oldRelation.get("pushtype"));
                newRelation.set("org", oldRelation.get("org"));
                newRelation.set("ttable", "sim_vatinvoice");
                newRelations.add(newRelation);
            }
            // Saved inside the caller's requiresNew transaction, so a later failure rolls these
            // rows back with the invoice.
            ImcSaveServiceHelper.save(newRelations);
            LOGGER.info("QrRenewInvoiceTask: buildBillInvRelation success, count=" + newRelations.size());
        }

        // Returned unsaved; the caller saves it after this method returns.
        return invoiceObj;
    }
}
