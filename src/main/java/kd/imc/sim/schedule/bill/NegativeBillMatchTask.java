/*
 * Runs a background job that takes selected original-bill-pool documents, which are negative or
 * red bills, and matches each one either against red confirmation forms or against original blue
 * invoices, then saves the resulting match bills. execute allows only one run per organization at
 * a time, and billMatchInvoice does the work. billMatchInvoice locks the selected bills and splits
 * them into two groups: those that already have a match bill, which is reloaded, and those that do
 * not, which are merged first. Inside one new transaction it matches every candidate, puts the
 * results into a create list or an update list, saves both, and marks the matched invoices as
 * occupied. A single invoice-id set is shared by every bill in the run and by createMatchBill,
 * which fills it.
 */
package kd.imc.sim.schedule.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;
import kd.imc.sim.schedule.AbstractJobTask;

/**
 * Progress goes out through feedbackProgress and the final outcome through feedbackCustomdata,
 * both inherited from AbstractJobTask. isStop lets a caller cancel the job between bills.
 */
public class NegativeBillMatchTask extends AbstractJobTask {

    private static Log LOGGER = LogFactory.getLog(NegativeBillMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始匹配原蓝票", "NegativeBillMatchTask_0", "imc-sim-formplugin"), null);
        // The request map carries the selected keys (pks), orgId, matchRule, matchRedConfirmRule,
        // redreason, the mergeBill and mergeBillDetail flags, and an optional unittest marker that
        // turns off feedback.
        Map<String, Object> request = (Map<String, Object>) params.get("request");
        DLock lock = DLock.create(request.get("orgId") + NegativeBillMatchTask.class.getName(), ResManager.loadKDString("匹配蓝票锁", "NegativeBillMatchTask_1", "imc-sim-formplugin"));
        try (DLock ignored = lock) {
            // tryLock gives up after a short wait instead of blocking. The caller then gets
            // success=false with the organization id in the message, and nothing is matched.
            if (!lock.tryLock(1000)) {
                // 同一组织正在匹配时直接返回提示
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("组织%s正在匹配蓝票，请匹配完成后再进行操作。", "NegativeBillMatchTask_2", "imc-sim-formplugin"), request.get("orgId")));
                feedbackCustomdata(result);
                return;
            }
            billMatchInvoice(request);
        }
    }

    /**
     * Returns nothing. The outcome map is sent through feedbackCustomdata, except when the
     * unittest marker is present, and a failure anywhere in the transactional block becomes
     * success=false with an error message instead of an exception.
     */
    public void billMatchInvoice(Map<String, Object> request) {
        List<Long> jsonArray = (List<Long>) request.get("pks");
        // orgId and billNos get defaults before the try so the unlock in the outer finally still
        // has arguments if loading the bills throws.
        long orgId = 0;
        List<String> billNos = new ArrayList<>(1);
        Map<String, Object> result = new HashMap<>(4);
        // The batch number plus the organization id identifies this run's bill-operation lock. The
        // same string must reach both getBillsLock and unOperationLook, or the release would not
        // match the acquire.
        String lockCacheVal = UUID.getBatchNumber();
        try {
            // 加载页面选中的需要匹配蓝票的【原始票池】单据
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(jsonArray.toArray());
            billNos = Arrays.stream(bills).map(bill -> bill.getString("billno")).collect(Collectors.toList());
            // The whole selection is locked and unlocked under the organization of the first
            // loaded bill.
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid"));
            lockCacheVal = lockCacheVal + orgId;
            // 单据操作加锁
            BillOperationLockUtil.getBillsLock(billNos, true, orgId, lockCacheVal);

            // All saves happen inside this new transaction. Any exception caught below marks it
            // for rollback, so no partial set of match bills or status changes is written, and the
            // finally block always closes it.
            TXHandle tx = TX.requiresNew();
            try {
                // 构建匹配的单据，如果是未匹配成功的单据，合并单据
                MatchBillRequest matchBillRequest = buildMatchBillsOrMergeBills(request, bills);
                List<DynamicObject> matchBillsOrMergeBills = matchBillRequest.getMatchBillsOrMergeBills();
                List<String> isvExtFieldList = new MinusBillMatchHelper().getIsvExtFieldList();
                // 构建蓝票匹配配置，匹配头、明细项方案
                MinusBillMatchConfig matchConfig = buildMatchConfig(request.get("matchRule"));
                // 构建确认单匹配配置
                DynamicObject matchRedConfirmConfig = getMatchRedConfirmConfig(request.get("matchRedConfirmRule"));
                // Quantity-based matching is refused unless the sim_match_bill setting
                // allow_num_match is "1". A rule that uses the amount standard passes whatever the
                // setting is.
                if (!"1".equals(ImcConfigUtil.getValue("sim_match_bill", "allow_num_match")) && !matchConfig.getAmountStandard()) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持按数量基准进行匹配。", "NegativeBillMatchTask_9", "imc-sim-formplugin"));
                }
                // The rule's head fields must include invoicetype, otherwise the whole run fails
                // before any bill is matched.
                if (!matchConfig.getHeadField().contains("invoicetype")) {
                    throw new KDBizException(ResManager.loadKDString("开票申请单数据，只支持按照发票种类匹配的匹配规则，请更换匹配规则。", "NegativeBillMatchTask_10", "imc-sim-formplugin"));
                }
                int successSize = 0, partSuccessSize = 0;
                MinusBillMatchHelper matchHelper = new MinusBillMatchHelper();
                boolean stop = false;
                List<DynamicObject> createMatchBills = new ArrayList<>(matchBillsOrMergeBills.size());
                List<DynamicObject> updateMatchBills = new ArrayList<>(matchBillsOrMergeBills.size());
                // Maps each match bill id to its final match status. updateCreateMatchBills uses
                // it to copy that status back onto the linked original bills.
                Map<Long, String> matchBillStatus = new HashMap<>(matchBillsOrMergeBills.size());
                // Every bill's match request is handed this same set, and createMatchBill adds
                // each matched invoice id to it. After the loop it lists the invoices to mark as
                // occupied.
                Set<Long> oriInvoiceIdSet = new HashSet<>(matchBillsOrMergeBills.size());
                // 开始构造、匹配负数信息
                RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
                for (int i = 0; i < matchBillsOrMergeBills.size(); i++) {
                    // Cancellation is checked once before each bill, so the bill being processed
                    // when the stop arrives still finishes.
                    if (isStop()) {
                        stop = true;
                        break;
                    }
                    String desc = String.format(ResManager.loadKDString("共%1$s个单据，第%2$s个单据", "NegativeBillMatchTask_3", "imc-sim-formplugin"),
                            matchBillsOrMergeBills.size(), i + 1);
                    // Integer percentage of bills done. With 3 bills the steps are 33, 66 and 100.
                    // With 4 bills they are 25, 50, 75 and 100.
                    int process = (i + 1) * 100 / matchBillsOrMergeBills.size();

                    DynamicObject matchBillOrMergeBill = matchBillsOrMergeBills.get(i);
                    // 匹配负数的结果
                    DynamicObject matchBill;
                    MinusBillDTO minusBill;
                    MatchRedConfirmResponse response = null;
                    try {
                        boolean isOriginalBill = "sim_original_bill".equals(matchBillOrMergeBill.getDynamicObjectType().getName());
                        if (isOriginalBill) {
                            // 构造负数信息
                            minusBill = createMinusBill(matchConfig, matchBillOrMergeBill);
                            minusBill.setRedreason((String) request.get("redreason"));
                        } else {
                            // 构造负数信息
                            minusBill = matchHelper.createMinusBillByMatchBill(matchConfig, matchBillOrMergeBill);
                        }
                        minusBill.setConfig(matchConfig);
                        minusBill.setMatchInvoiceIds(oriInvoiceIdSet);
                        // Starts as true and becomes false on every path that falls back to
                        // blue-invoice matching. Together with a non-null response, it decides
                        // below which kind of match bill is produced.
                        boolean isMatchTargetRedConfirm = true;
                        // 当传入的确认单规则为空的时候 只进行蓝票匹配规则
                        if (isOriginalBill) {
                            // 根据原始票池单据匹配确认单并构造匹配相关信息
                            if (null != matchRedConfirmConfig) {
                                // For a new original bill, a confirmation-form match counts only
                                // when it is full or partial success. Any other status, such as
                                // unprocessed or failed, sends the same minus bill to blue-invoice
                                // matching instead.
                                response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                                String matchStatusCode = response.getDto().getMatchStatusCode();
                                if (!MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatusCode)
                                        && !MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatusCode)) {
                                    isMatchTargetRedConfirm = false;
                                    // 确认单未匹配上，改为匹配蓝票
                                    matchHelper.match(minusBill);
                                }
                            } else {
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        } else {
                            // 根据匹配单匹配确认单并重新构造匹配单的匹配相关信息
                            String targetBill = matchBillOrMergeBill.getString("matchtarget");
                            String matchStatus = matchBillOrMergeBill.getString("matchstatus");
                            // An existing match bill is matched again against confirmation forms
                            // only when it is unprocessed or failed. Otherwise it keeps its
                            // earlier target: "1" goes back to confirmation forms when a rule is
                            // passed, and anything else goes to blue invoices.
                            if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatus)
                                    || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatus)) {
                                if (null != matchRedConfirmConfig) {
                                    // The confirmation rule is stored on the match bill before
                                    // matching. It therefore stays recorded even when the result
                                    // below falls back to blue invoices.
                                    matchBillOrMergeBill.set("matchconfig", matchRedConfirmConfig);
                                    response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                                    String matchStatusCode = response.getDto().getMatchStatusCode();
                                    // Unlike the original-bill path, the fallback here happens
                                    // only on unprocessed or failed, so any other returned status
                                    // keeps the confirmation-form result.
                                    if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(matchStatusCode)
                                            || MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchStatusCode)) {
                                        isMatchTargetRedConfirm = false;
                                        matchHelper.match(minusBill);
                                    }
                                } else {
                                    isMatchTargetRedConfirm = false;
                                    matchHelper.match(minusBill);
                                }
                            } else if ("1".equals(targetBill) && null != matchRedConfirmConfig) {
                                // A bill that already targeted confirmation forms is matched
                                // against them again with no fallback. A non-null response then
                                // always leads to the confirmation-form branch below.
                                response = redConfirmMatchHelper.matchRedConfirmBillFromOriginalBillOrMatchBill(matchBillOrMergeBill, matchRedConfirmConfig);
                            } else {
                                isMatchTargetRedConfirm = false;
                                matchHelper.match(minusBill);
                            }
                        }

                        // 生成匹配单
                        if (isMatchTargetRedConfirm && null != response) {
                            if (isOriginalBill) {
                                matchBill = redConfirmMatchHelper.createMatchBillFromOriginalBill(matchBillOrMergeBill, response.getDto());
                                createMatchBills.add(matchBill);
                            } else {
                                matchBill = matchBillOrMergeBill;
                                redConfirmMatchHelper.updateMatchBillFromMatchDTO(matchBill, response.getDto());
                                updateMatchBills.add(matchBill);
                            }
                            matchBill.set("matchtarget", "1");
                            matchBill.set("matchconfig", matchRedConfirmConfig);
                        } else {
                            if (isOriginalBill) {
                                matchBill = createMatchBill(isvExtFieldList, minusBill, matchBillOrMergeBill, oriInvoiceIdSet);
                                createMatchBills.add(matchBill);
                            } else {
                                matchBill = matchBillOrMergeBill;
                                matchHelper.updateMatchBill(isvExtFieldList, minusBill, matchBillOrMergeBill, oriInvoiceIdSet);
                                updateMatchBills.add(matchBill);
                            }
                            matchBill.set("matchtarget", "0");
                        }
                        // Only full and partial successes are counted. Every other outcome,
                        // including bills that threw, counts as a zero match in the summary.
                        String matchStatus = matchBill.getString("matchstatus");
                        if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchStatus)) {
                            successSize++;
                        } else if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(matchStatus)) {
                            partSuccessSize++;
                        }
                        if (null == request.get("unittest")) {
                            feedbackProgress(process, String.format(ResManager.loadKDString("%1$s匹配%2$s", "NegativeBillMatchTask_4", "imc-sim-formplugin"),
                                    desc, MatchBillConstant.MatchStatusEnum.getDescByCode(matchBill.getString("matchstatus"))), null);
                        }
                        // Keyed by the match bill id. For a new match bill this is the id that
                        // createMatchBill or the confirmation helper assigned.
                        matchBillStatus.put(matchBill.getLong("id"), matchBill.getString("matchstatus"));
                    } catch (Exception e) {
                        LOGGER.error(String.format("单据[%s]匹配失败", matchBillOrMergeBill.getString("billno")), e);
                        if (null == request.get("unittest")) {
                            feedbackProgress(process, String.format(ResManager.loadKDString("%1$s匹配异常，异常信息为:%2$s，开始匹配下一个单据。", "NegativeBillMatchTask_7", "imc-sim-formplugin"),
                                    desc, e.getMessage()), null);
                        }
                    }
                }
                // The return happens before any save step, and it sends its own result because it
                // also skips the final feedback call. The bill-operation lock is still released by
                // the outer finally.
                if (stop) {
                    oriInvoiceIdSet.clear();
                    result.put("success", Boolean.FALSE);
                    result.put("errMsg", ResManager.loadKDString("本次匹配已终止。", "NegativeBillMatchTask_12", "imc-sim-formplugin"));
                    feedbackCustomdata(result);
                    return;
                }
                // New match bills are saved by the helper, together with their relations and
                // statuses. The original bills that had no match bill are saved in the same step,
                // and only when at least one match bill was created.
                if (!CollectionUtils.isEmpty(createMatchBills)) {
                    matchHelper.saveCreateMatchBills(createMatchBills, matchBillRequest, matchBillStatus);
                    ImcSaveServiceHelper.save(matchBillRequest.getNoMatchOriginalBills());
                }
                if (!CollectionUtils.isEmpty(updateMatchBills)) {
                    updateCreateMatchBills(updateMatchBills, matchBillRequest, matchBillStatus);
                }
                // Every invoice id collected during the run is set to occupy status "1" in
                // sim_vatinvoice.
                if (!CollectionUtils.isEmpty(oriInvoiceIdSet)) {
                    // 更新发票的占用状态
                    matchHelper.updateInvoiceOccupyStatus(oriInvoiceIdSet, "1", "sim_vatinvoice");
                }
                result.put("success", Boolean.TRUE);
                // The zero-match count is derived. For example, 5 bills with 2 full and 1 partial
                // report 2 zero matches.
                result.put("errMsg", String.format(ResManager.loadKDString("共匹配%1$s条，全部匹配%2$s条，部分匹配%3$s条，零匹配%4$s条。"
                        , "NegativeBillMatchTask_8", "imc-sim-formplugin"), matchBillsOrMergeBills.size(), successSize, partSuccessSize, (matchBillsOrMergeBills.size() - successSize - partSuccessSize)));
            } catch (Exception e) {
                LOGGER.error(String.format("负数匹配蓝票失败,单据编号[%s]", String.join(",", billNos)), e);
                tx.markRollback();
                result.put("success", Boolean.FALSE);
                String errorMsg;
                if (e instanceof MsgException) {
                    MsgException msgException = (MsgException) e;
                    // The two tax-control tail-difference codes get a message that asks the user
                    // to adjust the data. Any other MsgException passes its own message through
                    // unchanged.
                    if ("singleMoreThanTaxControl".equals(msgException.getErrorCode()) || "mergeMoreThanTaxControl".equals(msgException.getErrorCode())) {
                        errorMsg = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后匹配。", "NegativeBillMatchTask_11", "imc-sim-formplugin"), msgException.getErrorMsg());
                    } else {
                        errorMsg = msgException.getErrorMsg();
                    }
                } else {
                    errorMsg = e.getMessage();
                }
                result.put("errMsg", errorMsg);
            } finally {
                tx.close();
            }

        } finally {
            // Runs even when loading or matching throws, so the selected bills never stay locked
            // after the run.
            BillOperationLockUtil.unOperationLook(String.valueOf(orgId), billNos, lockCacheVal);
        }
        if (null == request.get("unittest")) {
            feedbackCustomdata(result);
        }
    }

    /**
     * A null rule id yields null, which the caller treats as "match blue invoices only".
     */
    private DynamicObject getMatchRedConfirmConfig(Object o) {
        if (null == o) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(o, "bdm_match_redconfirm");
    }

    /**
     * Relations whose sbillid is one of the selected bills mark bills that already have a match
     * bill, given by tbillid. Those bills are reloaded as match bills to be matched again. The
     * remaining bills go through BillMergeHelper, using the request's mergeBill and
     * mergeBillDetail flags, and the merged bills are matched as new ones.
     */
    private MatchBillRequest buildMatchBillsOrMergeBills(Map<String, Object> request, DynamicObject[] bills) {
        // build构造、合并原始票池单据
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation", String.join(",", "tbillid", "sbillid")
                , OrgHelper.getIdFilter(Arrays.stream(bills).map(DataEntityBase::getPkValue).collect(Collectors.toList()), "sbillid").toArray());
        Set<Object> sBillIdSet = Arrays.stream(relations).map(o -> o.get("sbillid")).collect(Collectors.toSet());
        MatchBillRequest matchBillRequest = new MatchBillRequest();
        List<DynamicObject> noMatchOriginalBills = new ArrayList<>(bills.length);
        List<DynamicObject> matchOriginalBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if (!sBillIdSet.contains(bill.getPkValue())) {
                noMatchOriginalBills.add(bill);
            } else {
                matchOriginalBills.add(bill);
            }
        }
        matchBillRequest.setNoMatchOriginalBills(noMatchOriginalBills);
        matchBillRequest.setMatchOriginalBills(matchOriginalBills);
        List<DynamicObject> matchBillsOrMergeBills = new ArrayList<>();
        // An empty response stands in when there is nothing to merge, so the relations set below
        // come from it without a null check.
        MergeResponseDTO response = new MergeResponseDTO();
        if (!CollectionUtils.isEmpty(noMatchOriginalBills)) {
            MergeRequestDTO mergeRequest = new MergeRequestDTO.Builder()
                    .mergeBill((Boolean) request.get("mergeBill"))
                    .mergeBillDetail((Boolean) request.get("mergeBillDetail"))
                    .bills(noMatchOriginalBills.toArray(new DynamicObject[0]))
                    .build();
            response = new BillMergeHelper().mergeBill(mergeRequest);
            matchBillsOrMergeBills.addAll(response.getBills());
        }

        // 加载需要重新匹配的匹配单
        if (!CollectionUtils.isEmpty(matchOriginalBills)) {
            // Every tbillid from the loaded relations is loaded as a sim_match_bill.
            DynamicObject[] matchBillArr = BusinessDataServiceHelper.load(Arrays.stream(relations).map((relation) -> relation.get("tbillid")).toArray(), EntityMetadataCache.getDataEntityType("sim_match_bill"));
            matchBillsOrMergeBills.addAll(Arrays.stream(matchBillArr).collect(Collectors.toList()));
        }
        matchBillRequest.setMatchBillsOrMergeBills(matchBillsOrMergeBills);
        // Two relation sets are kept apart: getRelations holds links created by this merge, and
        // bill2MatchBillRelation holds the links that already existed.
        matchBillRequest.setRelations(response.getRelations());
        matchBillRequest.setBill2MatchBillRelation(relations);
        return matchBillRequest;
    }

    /**
     * Keeps the first match bill when one source bill has several relations. Each original bill
     * takes the status of its match bill. For example, if original bills 11 and 12 both link to
     * match bill 90 and 90 ended as full success, both get that status and are grouped under 90 to
     * compute their combined status.
     */
    private void updateCreateMatchBills(List<DynamicObject> updateMatchBills, MatchBillRequest matchBillRequest, Map<Long, String> matchBillStatus) {
        Map<Long, Long> relationMap = Arrays.stream(matchBillRequest.getBill2MatchBillRelation()).collect(Collectors.toMap(k -> k.getLong("sbillid"), v -> v.getLong("tbillid"), (v1, v2) -> v1));
        BillComprehensiveStatusHelper billComprehensiveStatusHelper = new BillComprehensiveStatusHelper();
        Map<Long, List<DynamicObject>> matchBill2BillsMap = new HashMap<>(16);
        for (DynamicObject bill : matchBillRequest.getMatchOriginalBills()) {
            bill.set("matchstatus", matchBillStatus.get(relationMap.get(bill.getLong("id"))));
            matchBill2BillsMap.computeIfAbsent(relationMap.get(bill.getLong("id")), (k) -> new ArrayList<>()).add(bill);
        }
        for (DynamicObject matchBill : updateMatchBills) {
            // A match bill with no linked original bill gets an empty array rather than null.
            billComprehensiveStatusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, matchBill2BillsMap.getOrDefault(matchBill.getLong("id"), new ArrayList<>(1)).toArray(new DynamicObject[0]));
        }
        // The original bills are saved before the match bills, and both saves run inside the
        // caller's transaction.
        ImcSaveServiceHelper.save(matchBillRequest.getMatchOriginalBills());
        ImcSaveServiceHelper.save(updateMatchBills);
    }

    /**
     * 构造负数信息
     */
    private MinusBillDTO createMinusBill(MinusBillMatchConfig matchConfig, DynamicObject mergeBill) {
        // The bean's item list is taken to follow sim_original_bill_item in the same order,
        // because the loop below pairs them by index.
        MinusBillDTO minusBill = DynamicObjectUtil.dynamicObject2Bean(MinusBillDTO.class, mergeBill);
        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        // 构造头扩展信息
        minusBill.setHeadExtJson(MinusBillMatchHelper.getExtJson(matchConfig.getHeadField(), mergeBill));
        // 构造明细扩展信息
        DynamicObjectCollection items = mergeBill.getDynamicObjectCollection("sim_original_bill_item");
        // Runs over the bean's items and reads the entity item at the same index, so both
        // collections must have matching lengths and order.
        for (int i = 0; i < minusBillItems.size(); i++) {
            DynamicObject item = items.get(i);
            // The goods name is simplified on the entity item first, and the result is then copied
            // into the minus bill item.
            SimpleGoodsNameUtil.handlerSimpleGoodsName(item);
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            minusBillItem.setGoodsname(item.getString("goodsname"));
            minusBillItem.setItemExtJson(MinusBillMatchHelper.getExtJson(matchConfig.getItemField(), item));
            // Remaining amounts include tax, so the net amount is remaining amount minus remaining
            // tax. For example, 113 remaining with 13 tax gives an amount of 100 and a tax of 13.
            minusBillItem.setAmount(item.getBigDecimal("remainvalidamount").subtract(item.getBigDecimal("remainvalidtax")));
            minusBillItem.setTax(item.getBigDecimal("remainvalidtax"));
            minusBillItem.setNum(item.getBigDecimal("remainvalidnum"));
        }
        return minusBill;
    }

    /**
     * 根据负数匹配结果，生成蓝票匹配单据
     *
     * @param minusBill 负数信息
     * @param mergeBill 单据信息（可能是合并票）
     * @return 匹配单据
     */
    public DynamicObject createMatchBill(MinusBillDTO minusBill, DynamicObject mergeBill, Set<Long> oriInvoiceIdSet) {
        return createMatchBill(new ArrayList<>(1), minusBill, mergeBill, oriInvoiceIdSet);
    }

    /**
     * 根据负数匹配结果，生成蓝票匹配单据
     *
     * @param isvExtFieldList ISV扩展字段
     * @param minusBill       负数信息
     * @param mergeBill       单据信息（可能是合并票）
     * @return 匹配单据
     */
    public DynamicObject createMatchBill(List<String> isvExtFieldList, MinusBillDTO minusBill, DynamicObject mergeBill, Set<Long> oriInvoiceIdSet) {
        // Starts from a full copy of the merged bill, then takes its id from getMergebillId and
        // its item ids from getMatchOrMergeItemId. Item values come from the minus bill items,
        // matched by index. Every invoice found for an item becomes a sub-row, and its id goes
        // into oriInvoiceIdSet. Matched amount and tax are summed from those rows and stored as
        // negatives.
        MinusBillMatchHelper minusBillMatchHelper = new MinusBillMatchHelper();
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // 复制合并票的信息到匹配单据
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, false, true, true);
        matchBill.set("id", minusBill.getMergebillId());
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("matchrule", minusBill.getConfig().getId());
        matchBill.set("redreason", minusBill.getRedreason());
        matchBill.set("matchtype", "1");
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        // Each call gets its own match batch and match time, so bills created in one run are not
        // grouped under one batch here.
        matchBill.set("matchbatch", BillMatchDetailPlugin.createMatchBatch());
        matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());

        List<MinusBillItemDTO> minusBillItems = minusBill.getItems();
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Map<Object, DynamicObjectCollection> oriInvoiceMap = new HashMap<>(16);
        Set<String> matchFlagSet = new HashSet<>(4);
        BigDecimal matchAmount = BigDecimal.ZERO, matchTax = BigDecimal.ZERO;
        // Sub-row seq keeps counting across all items instead of restarting. An item with two
        // invoices followed by an item with one gives 1, 2 and then 3.
        int seq = 1;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            MinusBillItemDTO minusBillItem = minusBillItems.get(i);
            item.set("id", minusBillItem.getMatchOrMergeItemId());
            item.set("seq", i + 1);
            item.set("goodsname", minusBillItem.getGoodsname());
            item.set("spbm", minusBillItem.getSpbm());
            item.set("goodscode", minusBillItem.getGoodscode());
            item.set("specification", minusBillItem.getSpecification());
            item.set("unit", minusBillItem.getUnit());
            item.set("num", minusBillItem.getNum());
            item.set("taxrate", minusBillItem.getTaxRate());
            item.set("unitprice", minusBillItem.getUnitprice());
            item.set("taxunitprice", minusBillItem.getTaxUnitPrice());
            item.set("amount", minusBillItem.getAmount());
            item.set("tax", minusBillItem.getTax());
            // A status other than full success is normalized: an item with at least one invoice
            // becomes partial, and an item with none becomes failed.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusBillItem.getMatchStatus())) {
                if (minusBillItem.getInvoiceList().size() > 0) {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                } else {
                    minusBillItem.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }
            }
            matchFlagSet.add(minusBillItem.getMatchStatus());
            item.set("itemmatchstatus", minusBillItem.getMatchStatus());
            List<MatchInvoiceDTO> invoiceList = minusBillItem.getInvoiceList();
            DynamicObjectCollection oriInvoices = item.getDynamicObjectCollection("subentryentity");
            for (MatchInvoiceDTO matchInvoice : invoiceList) {
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
                DynamicObject oriInvoice = minusBillMatchHelper.createOriInvoice(oriInvoices, matchInvoice, minusBillItem);
                oriInvoice.set("seq", seq++);
                if (null != matchInvoice.getInvoiceid() && 0 != matchInvoice.getInvoiceid()) {
                    // oriInvoiceMap is filled only here, and only for invoices with a non-null,
                    // non-zero id. Its size becomes matchinvoicenum.
                    minusBillMatchHelper.setExtField(isvExtFieldList, oriInvoice, oriInvoiceMap);
                }
                matchAmount = matchAmount.add(matchInvoice.getItemAmount());
                matchTax = matchTax.add(matchInvoice.getItemTax());
            }
        }
        matchBill.set("pushdownstatus", "0");
        // Sums are stored as negatives. Invoice rows of 60 and 40 with taxes of 7.8 and 5.2 give
        // matchamount -100, matchtax -13 and matchtotalamount -113.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        matchBill.set("matchinvoicenum", oriInvoiceMap.size());
        // When all items share one status, the header takes it. Any mix, such as success plus
        // fail, makes the header partial success.
        if (matchFlagSet.size() == 1) {
            matchBill.set("matchstatus", matchFlagSet.toArray(new String[0])[0]);
        } else {
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
        // 税差、税差率保存
        NegativeBillMatchHelper.setTaxDeviation(matchBill);
        return matchBill;
    }

    /**
     * 获取匹配配置，匹配头、明细项方案
     *
     * @return 匹配配置
     */
    private MinusBillMatchConfig buildMatchConfig(Object matchrule) {
        // Loads the rule id from the request as a bdm_match_ori_inv_setting record and turns it
        // into the config that both the loop and createMinusBill read.
        DynamicObject matchRule = BusinessDataServiceHelper.loadSingle(matchrule, "bdm_match_ori_inv_setting");
        return buildMatchConfigByDynamicObject(matchRule);
    }

    /**
     * Hands the work to AutoBillMatchTask, so both tasks read a matching rule the same way.
     */
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject dynamicObject) {
        // 复用 AutoBillMatchTask 的逻辑
        return AutoBillMatchTask.buildMatchConfigByDynamicObject(dynamicObject);
    }


}
