/*
 * Rolls back red confirmation bills: a validator and a pre-transaction check can stop the
 * operation, and a transaction step undoes the bills' links to match bills and original blue
 * invoices. Before the transaction, bills whose upload failed are checked against an async upload
 * query, and the operation aborts if the query fails or the upload is still running. Inside the
 * transaction, bills are split by source into a match path ("10") and a bill path ("5"). The match
 * path stores the affected match bill ids in the operate option variable "matchBillIds". After the
 * transaction, afterExecuteOperationTransaction reads them back and recomputes each match bill's
 * comprehensive status.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcDeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.async.LqCombineRedConfirmQueryImpl;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.helper.BillRollbackHelper;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 红字确认单回退
 */
public class RedConfirmBillRollbackOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillRollbackOp.class);

    /**
     * When passed as operate to updateLeqiLianYongRedConfirmStatus, a successful upload result
     * aborts with an error that the bill cannot be deleted.
     */
    public static final String DELETE_OPERATE = "delete";
    /**
     * Used by this plugin's own pre-transaction check; with this value a successful upload result
     * does not abort.
     */
    public static final String ROLL_BACK_OPERATE = "rollback";


    /**
     * Runs before the transaction, so an exception here stops the rollback before any data is
     * changed.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] redConfirms = e.getDataEntities();

        updateLeqiLianYongRedConfirmStatus(redConfirms, ROLL_BACK_OPERATE);
    }

    /**
     * Checks only bills with uploadstatus "2". For each one it picks a tax number and, if
     * EnterpriseHelper.isLeqiCombineChannel accepts it, queries the upload result through the
     * bill's async query record. It throws if the response is null, if the upload is still in
     * progress, or if the upload succeeded and operate is DELETE_OPERATE. Any throw aborts the
     * operation for every selected bill. Bills without an async query record pass unchecked.
     */
    public void updateLeqiLianYongRedConfirmStatus(DynamicObject[] redConfirms, String operate) {
        LOGGER.info("operate:" + operate);
        DynamicObject[] failRedConfirms = Arrays.stream(redConfirms)
                .filter(o -> "2".equals(o.getString("uploadstatus")))
                .toArray(DynamicObject[]::new);

        LqCombineRedConfirmQueryImpl redConfirmQueryService = new LqCombineRedConfirmQueryImpl();

        // Caches tax numbers already found not to be on the channel, so later bills with the same
        // number skip the lookup. Numbers that are on the channel are not cached and are looked up
        // again for each bill.
        HashSet<String> noLeqiCombineTaxNo = new HashSet<>();
        LOGGER.info("failRedConfirms:" + failRedConfirms.length);
        for (DynamicObject failRedConfirm : failRedConfirms) {
            String taxNo;
            // Applicant "2" uses the seller tax number; any other value, including null, uses the
            // buyer tax number.
            if ("2".equals(failRedConfirm.getString("applicant"))) {
                taxNo = failRedConfirm.getString("salertaxno");
            } else {
                taxNo = failRedConfirm.getString("buyertaxno");
            }
            // Checking the cache first avoids the channel lookup. Example: two failed bills with
            // buyer tax number X off the channel: the first bill calls the lookup and caches X,
            // and the second bill goes straight to the else branch.
            if (!noLeqiCombineTaxNo.contains(taxNo) && EnterpriseHelper.isLeqiCombineChannel(taxNo)) {
                LOGGER.info("isLeqiLianYong");
                DynamicObject asyncQueryObj = RedConfirmBillHelper.queryAsyncQueryObj(failRedConfirm);
                LOGGER.info("asyncQueryObjisNull:" + (null == asyncQueryObj));
                if (null != asyncQueryObj) {
                    AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = redConfirmQueryService.queryRedConfirmUploadResult(asyncQueryObj, failRedConfirm);
                    // A null response is treated as a failed status query, not as a pass.
                    if (null == response) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号为:%s的红字确认单查询确认单状态失败，请稍后再试", "RedConfirmBillRollbackOp_6", "imc-sim-formplugin"), failRedConfirm.getString("billno")));
                    }
                    if (redConfirmQueryService.isUploading(response)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号为:%s的红字确认单在录入中，请稍后再试", "RedConfirmBillRollbackOp_7", "imc-sim-formplugin"), failRedConfirm.getString("billno")));
                    }
                    // A successful upload under ROLL_BACK_OPERATE falls through, so rollback
                    // continues.
                    if (response.getSuccess() && DELETE_OPERATE.equals(operate)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号为:%s的红字确认单录入成功，不支持删除", "RedConfirmBillRollbackOp_8", "imc-sim-formplugin"), failRedConfirm.getString("billno")));
                    }
                }
            } else {
                LOGGER.info("NoLeqiLianYong");
                noLeqiCombineTaxNo.add(taxNo);
            }
        }
    }

    /**
     * Adds every field that the validator and the rollback paths read or set, so they are present
     * on the entities passed to the later events.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("uploadstatus");
        e.getFieldKeys().add("confirmstatus");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("originalinvoicecode");
        e.getFieldKeys().add("originalinvoiceno");
        e.getFieldKeys().add("source");
        e.getFieldKeys().add("occupystatus");
        e.getFieldKeys().add("applicant");
        e.getFieldKeys().add("uploadbatchno");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("returnstatus");
        e.getFieldKeys().add("salertaxno");
        e.getFieldKeys().add("buyertaxno");
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("govuuid");
        e.getFieldKeys().add("uploaddate");
        e.getFieldKeys().add("failreason");
        e.getFieldKeys().add("batchstatus");
    }

    /**
     * Rejects any bill whose batchstatus is non-blank, because a batch job is running on it. The
     * message shows number, orderno, batchstatus and the description for the current operate key,
     * with the character "中" removed.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject redConfirm = dataEntity.getDataEntity();
                    if (StringUtils.isNotBlank(redConfirm.getString("batchstatus"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString(
                                        "红字确认单“%1$s”流水号“%2$s”正在“%3$s”，请稍后进行“%4$s”。",
                                        "RedConfirmBillRollbackOp_3",
                                        "imc-sim-formplugin"),
                                        redConfirm.getString("number"),
                                        redConfirm.getString("orderno"),
                                        redConfirm.getString("batchstatus"),
                                        RedConfirmBatchEnum.getStatusDescriptionByOpKey(getOperateKey()).replace("中", "")));
                    }
                }
            }
        });
    }

    /**
     * Confirm statuses under which an uploaded bill (uploadstatus "1") may still be rolled back.
     * On the match path, they also decide whether a bill's match relations are removed and its
     * returnstatus reset.
     */
    private static final Set<String> canRollbackStatus = new ImmutableSet.Builder<String>()
            .add(RedConfirmStatusEnum.SALES_DISCOUNTS.getBillCode())
            .add(RedConfirmStatusEnum.SELLER_CANCEL.getBillCode())
            .add(RedConfirmStatusEnum.TIME_CANCEL.getBillCode())
            .add(RedConfirmStatusEnum.CREATOR_REVOKE.getBillCode())
            .add(RedConfirmStatusEnum.CONFIRM_REVOKE.getBillCode())
            .add(RedConfirmStatusEnum.EXCEPTION_CONFIRM.getBillCode()).build();


    /**
     * 后台事务中执行
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Exceptions thrown by either rollback path abort the operation.
        DynamicObject[] redConfirms = e.getDataEntities();
        rollBackRedConfirms(redConfirms);
    }

    /**
     * Partitions bills by source: "10" goes to the match path and "5" to the bill path. Other
     * sources are left untouched. Example: sources [10, 5, 3] give one bill per path and skip the
     * third. The match path always runs first.
     */
    public void rollBackRedConfirms(DynamicObject[] redConfirms) {
        List<DynamicObject> macthRedConfirmList = new ArrayList<>(redConfirms.length);
        List<DynamicObject> billRedConfirmList = new ArrayList<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            if ("10".equals(redConfirm.getString("source"))) {
                macthRedConfirmList.add(redConfirm);
            }
            if ("5".equals(redConfirm.getString("source"))) {
                billRedConfirmList.add(redConfirm);
            }
        }
        if (CollectionUtils.isNotEmpty(macthRedConfirmList)) {
            matchRedconfirmRollback(macthRedConfirmList);
        }
        if (CollectionUtils.isNotEmpty(billRedConfirmList)) {
            billRedconfirmRollback(billRedConfirmList);
        }
    }

    /**
     * Loads the sim_match_inv_relation rows whose tbillid is one of these bills and maps each bill
     * to its matchtarget. Bills with target "1" or "2" go to matchBillMatchRedConfirmRollback. All
     * other bills, including those with no relation, go through revokeRedConfirmFromMatchInv and
     * then matchBillMatchInvoiceRollback. The match bill pks returned by both calls are merged
     * into one set.
     */
    private void matchRedconfirmRollback(List<DynamicObject> redConfirms) {
        List<Object> deleteIds = new ArrayList<>(redConfirms.size());
        List<Object> deleteRelationIds = new ArrayList<>(redConfirms.size());
        List<Object> deleteRelationNumbers = new ArrayList<>(redConfirms.size());
        List<DynamicObject> updateRedconfirms = new ArrayList<>(redConfirms.size());
        Set<Object> matchBillPkSet = new HashSet<>(redConfirms.size());
        Set<String> invoiceCodeNoSet = new HashSet<>(redConfirms.size());
        Set<Long> redConfirmPkSet = redConfirms.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection matchBill2RedConfirmRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_match_inv_relation",
                String.join(",", "sbillid", "tbillid", "matchtarget"),
                "tbillid",
                Arrays.asList(redConfirmPkSet.toArray()));
        // On duplicate relations for one bill, the first matchtarget wins.
        Map<Object, String> redConfirmTargetMap = matchBill2RedConfirmRelations.stream()
                .collect(Collectors.toMap(relation -> relation.get("tbillid"), relation -> relation.getString("matchtarget"), (v1, v2) -> v1));
        List<DynamicObject> matchBillMatchRedConfirms = new ArrayList<>(16);
        for (DynamicObject redConfirm : redConfirms) {
            String matchTarget = redConfirmTargetMap.get(redConfirm.getPkValue());
            if ("1".equals(matchTarget) || "2".equals(matchTarget)) {
                matchBillMatchRedConfirms.add(redConfirm);
            } else {
                // An uploaded bill whose confirm status is not in canRollbackStatus stops the
                // whole rollback. Bills already processed in this loop have only been queued, not
                // saved.
                if ("1".equals(redConfirm.getString("uploadstatus"))
                        && !canRollbackStatus.contains(redConfirm.getString("confirmstatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s为匹配蓝票生成，且红字确认单状态为已录入，不允许回退。", "RedConfirmBillRollbackOp_0", "imc-sim-formplugin"), redConfirm.getString("number")));
                }
                revokeRedConfirmFromMatchInv(deleteIds, deleteRelationIds, deleteRelationNumbers, invoiceCodeNoSet, redConfirm, updateRedconfirms);
            }
        }

        // The invoice rollback runs even if nothing was queued; with empty lists it returns an
        // empty list after the rollbackdelete call.
        matchBillPkSet.addAll(matchBillMatchInvoiceRollback(deleteRelationIds, deleteRelationNumbers, deleteIds, invoiceCodeNoSet));
        // These bills carry returnstatus "1", set in revokeRedConfirmFromMatchInv.
        if (CollectionUtils.isNotEmpty(updateRedconfirms)) {
            ImcSaveServiceHelper.save(updateRedconfirms);
        }

        matchBillPkSet.addAll(matchBillMatchRedConfirmRollback(matchBillMatchRedConfirms, matchBill2RedConfirmRelations));

        if (CollectionUtils.isNotEmpty(matchBillPkSet)) {
            // The ids are joined as a comma-separated string, e.g. pks 11 and 12 become "11,12".
            // They are stored only when an option exists, for afterExecuteOperationTransaction to
            // read.
            if (getOption() != null) {
                getOption().setVariableValue("matchBillIds", matchBillPkSet.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
        }
    }

    /**
     * Runs the "rollbackdelete" operation on deleteIds and adds the pks it succeeded for to
     * deleteRelationIds, which already holds the rollbackable bills. Through the relation rows of
     * those pks it collects the match-bill sub-detail ids and loads the match bills. On each
     * sub-entry row it clears infocode when the value is one of deleteRelationNumbers, and resets
     * pushstatus to "-1" for rows tied to the rolled-back bills. It then recomputes push status,
     * saves the match bills, deletes both relation tables for these pks and returns the match bill
     * pks.
     */
    private List<Object> matchBillMatchInvoiceRollback(List<Object> deleteRelationIds,
                                                       List<Object> deleteRelationNumbers, List<Object> deleteIds, Set<String> invoiceCodeNoSet) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("rollbackdelete", "sim_red_confirm_bill", deleteIds.toArray(), null);
        if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
            deleteRelationIds.addAll(operationResult.getSuccessPkIds());
        }
        // If nothing was deleted and no bill had a rollbackable status, no match bill is touched.
        if (CollectionUtils.isEmpty(deleteRelationIds)) {
            return new ArrayList<>(1);
        }

        DynamicObjectCollection matchBillInvRelation = ImcQueryServiceHelper.queryListByIds("sim_match_inv_relation", String.join(",", "ssubdetailid", "sbillid"), "tbillid", deleteRelationIds);
        if (matchBillInvRelation.isEmpty()) {
            return new ArrayList<>(1);
        }

        Set<Object> redConfirm2MatchBillOriItemSet = new HashSet<>(16);
        for (DynamicObject relation : matchBillInvRelation) {
            redConfirm2MatchBillOriItemSet.add(relation.get("ssubdetailid"));
        }
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(
                matchBillInvRelation.stream().map(relation -> relation.get("sbillid")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("sim_match_bill"));

        for (DynamicObject matchBill : matchBills) {
            DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject item : items) {
                DynamicObjectCollection oriItems = item.getDynamicObjectCollection("subentryentity");
                for (DynamicObject oriItem : oriItems) {
                    // deleteRelationNumbers holds only numbers of bills with a status in
                    // canRollbackStatus, so bills that were only deleted keep their infocode
                    // links.
                    if (deleteRelationNumbers.contains(oriItem.getString("infocode"))) {
                        oriItem.set("infocode", "");
                    }
                    // Match bills with target "3" are matched by original invoice code and number,
                    // joined with the same separator as in revokeRedConfirmFromMatchInv. Example:
                    // code "C1" and number "N1" give "C1●◆■N1". Other match bills are matched by
                    // sub-detail pk from the relation rows.
                    if ("3".equals(matchBill.getString("matchtarget"))) {
                        String invoiceCodeNo = oriItem.getString("oriinvoicecode") + "●◆■" + oriItem.getString("oriinvoiceno");
                        if (invoiceCodeNoSet.contains(invoiceCodeNo)) {
                            oriItem.set("pushstatus", "-1");
                        }
                    } else {
                        if (redConfirm2MatchBillOriItemSet.contains(oriItem.getPkValue())) {
                            oriItem.set("pushstatus", "-1");
                        }
                    }
                }
            }
            // 计算下明细上的推送状态
            NegativeBillMatchHelper.changePushStatus(matchBill);
        }
        // The match bills are saved before their relation rows are deleted.
        ImcSaveServiceHelper.save(matchBills);
        // 删除关联关系
        ImcDeleteServiceHelper.batchDelete("sim_match_inv_relation", "tbillid", deleteRelationIds);
        ImcDeleteServiceHelper.batchDelete("sim_bill_inv_relation", "tbillid", deleteRelationIds);
        return Arrays.stream(matchBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    /**
     * Loads the match bills named in every relation row passed in. For target "3" it clears all
     * confirm sub-entries; otherwise it removes only sub-entries whose redconfirmpk is a tbillid
     * in those rows. It recomputes amounts and status and saves the match bills, then copies each
     * match bill's matchstatus to its original blue bills. Finally it resets the red confirms and
     * deletes their invoices and relations.
     */
    private List<Object> matchBillMatchRedConfirmRollback(List<DynamicObject> matchBillMatchRedConfirms, DynamicObjectCollection matchBill2RedConfirmRelations) {
        if (CollectionUtils.isEmpty(matchBillMatchRedConfirms)) {
            return new ArrayList<>(1);
        }

        Set<Long> sBillIds = matchBill2RedConfirmRelations.stream().map(o -> o.getLong("sbillid")).collect(Collectors.toSet());
        Set<Long> tBillIds = matchBill2RedConfirmRelations.stream().map(o -> o.getLong("tbillid")).collect(Collectors.toSet());
        // sBillIds and tBillIds come from all relations queried for the match path, not only from
        // the rows of the bills in matchBillMatchRedConfirms.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(sBillIds.toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
        // 更新匹配单
        RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
        for (DynamicObject matchBill : matchBills) {
            if ("3".equals(matchBill.getString("matchtarget"))) {
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    DynamicObjectCollection confirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
                    // 清除掉其下的确认单明细
                    confirmItems.clear();
                }
            } else {
                DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject item : items) {
                    DynamicObjectCollection confirmItems = item.getDynamicObjectCollection("confirmsubentryentity");
                    // 只清除掉属于回退确认单的确认单明细
                    confirmItems.removeIf(nextConfirmItem -> tBillIds.contains(nextConfirmItem.getLong("redconfirmpk")));
                }
            }
            // Recomputing before the save means the matchstatus copied to the original bills below
            // is the updated value.
            redConfirmMatchHelper.countMatchBillAmountAndStatus(matchBill);
        }

        Map<Long, DynamicObject> matchBillIdMatchBillMap = Arrays.stream(matchBills).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        ImcSaveServiceHelper.save(matchBills);

        // 更新原始蓝票的匹配状态
        DynamicObjectCollection billMatchRelations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                String.join(",", "sbillid", "tbillid"),
                "tbillid",
                Arrays.asList(sBillIds.toArray()));
        // In sim_matchbill_relation, sbillid is the original bill and tbillid the match bill; if
        // an original bill has several match bills, the first one wins.
        Map<Long, Long> billIdMatchBillIdMap = billMatchRelations.stream()
                .collect(Collectors.toMap(o -> o.getLong("sbillid"), o -> o.getLong("tbillid"), (v1, v2) -> v1));
        Set<Long> sOriginalBillPks = billMatchRelations.stream().map(o -> o.getLong("sbillid")).collect(Collectors.toSet());
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "sim_original_bill",
                "matchstatus",
                new QFilter("id", "in", sOriginalBillPks).toArray());
        for (DynamicObject bill : bills) {
            Long matchBillId = billIdMatchBillIdMap.get(bill.getLong("id"));
            // Original bills with no mapped match bill, or whose match bill was not loaded here,
            // keep their matchstatus.
            if (null == matchBillId) {
                continue;
            }
            DynamicObject matchBill = matchBillIdMatchBillMap.get(matchBillId);
            if (null != matchBill) {
                bill.set("matchstatus", matchBill.getString("matchstatus"));
            }

        }
        if (bills.length > 0) {
            ImcSaveServiceHelper.save(bills);
        }

        // 更新红字确认单及删除关联关系
        updateRedConfirmAndDeleteRelation(matchBillMatchRedConfirms, matchBillMatchRedConfirms.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        return Arrays.stream(matchBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
    }

    /**
     * Releases occupation (occupystatus "0"), sets returnstatus "1" and resets source by
     * applicant: applicant "1" gives source "2", anything else gives "1". Since source is no
     * longer "10" or "5", rollBackRedConfirms skips these bills on a later run. After saving, it
     * deletes sim_vatinvoice rows by the bills' orderno and the relation rows keyed by
     * deleteRelationIds.
     */
    public void updateRedConfirmAndDeleteRelation(List<DynamicObject> matchBillMatchRedConfirms, List<Object> deleteRelationIds) {
        for (DynamicObject redConfirm : matchBillMatchRedConfirms) {
            redConfirm.set("occupystatus", "0");
            if ("1".equals(redConfirm.getString("applicant"))) {
                redConfirm.set("source", "2");
            } else {
                redConfirm.set("source", "1");
            }
            redConfirm.set("returnstatus", "1");
        }
        ImcSaveServiceHelper.save(matchBillMatchRedConfirms);

        // 按流水号删除对应的发票数据
        ImcDeleteServiceHelper.batchDelete("sim_vatinvoice", "orderno", matchBillMatchRedConfirms.stream().map(confirm -> confirm.getString("orderno")).toArray());
        // 删除关联关系
        ImcDeleteServiceHelper.batchDelete("sim_match_inv_relation", "tbillid", deleteRelationIds);
        ImcDeleteServiceHelper.batchDelete("sim_bill_inv_relation", "tbillid", deleteRelationIds);
    }

    /**
     * Records the bill's original invoice code and number key and queues it for deletion according
     * to its upload status. Only when its confirm status is in canRollbackStatus does it queue
     * relation removal and the infocode reset, set returnstatus "1" and queue a save.
     */
    private void revokeRedConfirmFromMatchInv(List<Object> deleteIds, List<Object> deleteRelationIds,
                                              List<Object> deleteRelationNumbers, Set<String> invoiceCodeNoSet,
                                              DynamicObject redConfirm, List<DynamicObject> updateRedConfirms) {
        invoiceCodeNoSet.add(redConfirm.getString("originalinvoicecode") + "●◆■" + redConfirm.getString("originalinvoiceno"));
        unSubmitRedconfirms(redConfirm, deleteIds);
        if (canRollbackStatus.contains(redConfirm.getString("confirmstatus"))) {
            deleteRelationIds.add(redConfirm.getPkValue());
            deleteRelationNumbers.add(redConfirm.getString("number"));
            redConfirm.set("returnstatus", "1");
            updateRedConfirms.add(redConfirm);
        }
    }

    /**
     * Upload status "0" queues the bill for deletion. Status "2" queues it only if
     * RedConfirmBillHelper.isAllowDelFailRedComfrimBill allows it, and otherwise throws. Status
     * "1" and any other value queue nothing.
     */
    private void unSubmitRedconfirms(DynamicObject redConfirm, List<Object> deleteIds) {
        String uploadStatus = redConfirm.getString("uploadstatus");
        if ("0".equals(uploadStatus)) {
            deleteIds.add(redConfirm.getPkValue());
        }
        if ("2".equals(uploadStatus)) {
            if (RedConfirmBillHelper.isAllowDelFailRedComfrimBill(redConfirm.getPkValue())) {
                deleteIds.add(redConfirm.getPkValue());
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("回退失败：税局查询红字确认单状态为已录入，已为您更新红字确认单状态，请刷新数据。", "RedConfirmBillRollbackOp_2", "imc-sim-formplugin")));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The variable is set only by the match path, so bill-path-only rollbacks skip this step.
        OperateOption option = getOption();
        if (option.containsVariable("matchBillIds")) {
            String matchBillIds = option.getVariableValue("matchBillIds");
            if (StringUtils.isNotBlank(matchBillIds)) {
                BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
                // Duplicates are dropped after parsing; e.g. "11,12,11" loads match bills 11 and
                // 12 once each.
                String[] matchBillIdArr = matchBillIds.split(",");
                List<Long> matchIdList =
                        Arrays.stream(matchBillIdArr)
                                .map(Long::parseLong)
                                .distinct()
                                .collect(Collectors.toList());
                DynamicObject[] matchBills =
                        ImcBusinessDataServiceHelper.batchLoad("sim_match_bill", BillComprehensiveStatusHelper.SELECT_FIELD, "id", matchIdList);

                for (DynamicObject matchBill : matchBills) {
                    billComprehensiveStatusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
                }
            }
        }

    }

    /**
     * Applies the same uploaded-bill check as the match path and queues bills for deletion by
     * upload status. Bills whose confirm status is in RedConfirmStatusEnum.voidedConfirmStatus get
     * source "1" and returnstatus "1", which takes them out of both paths. Deletion runs first,
     * then the save, then the two BillRollbackHelper calls for every bill passed in, including the
     * deleted ones.
     */
    private void billRedconfirmRollback(List<DynamicObject> redConfirms) {
        List<Object> deleteIds = new ArrayList<>(1);
        List<DynamicObject> updateRedconfirms = new ArrayList<>(1);
        for (DynamicObject redConfirm : redConfirms) {
            if ("1".equals(redConfirm.getString("uploadstatus"))
                    && !canRollbackStatus.contains(redConfirm.getString("confirmstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s为匹配蓝票生成，且红字确认单状态为已录入，不允许回退。", "RedConfirmBillRollbackOp_0", "imc-sim-formplugin"), redConfirm.getString("number")));
            }
            unSubmitRedconfirms(redConfirm, deleteIds);

            if (RedConfirmStatusEnum.voidedConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                redConfirm.set("source", "1");
                redConfirm.set("returnstatus", "1");
                updateRedconfirms.add(redConfirm);
            }
        }
        // Unlike the match path, this path does not read the operation result.
        OperationServiceHelper.executeOperate("rollbackdelete", "sim_red_confirm_bill", deleteIds.toArray(), null);
        if (CollectionUtils.isNotEmpty(updateRedconfirms)) {
            ImcSaveServiceHelper.save(updateRedconfirms);
        }
        //原始蓝票回退
        DynamicObject[] redConfirmArr = redConfirms.toArray(new DynamicObject[0]);
        new BillRollbackHelper().deleteRelateAndRollbackOriginalbill(redConfirmArr, "sim_red_confirm_bill");
        //删除匹配关联关系及匹配单回退
        new BillRollbackHelper().deleteRelationAndMatchBill(redConfirmArr);
    }
}
