/*
 * Turns processing records whose operate is "createMatch" into match bills for negative original
 * bills. processBill wraps one record into processGroupBills. processGroupBills reloads the full
 * bills and locks their bill numbers under a fresh batch number. It then merges the bills by the
 * config's rules, builds one match bill per merged bill, and links each match bill to its source
 * bills through the merge relations. Match records, match bills, relation rows and updated
 * original bills are saved in one new transaction. Each processing record is then marked as
 * succeeded or failed, and the lock is released in every case.
 */
package kd.imc.sim.schedule.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import kd.imc.sim.formplugin.bill.service.BillBatchProcessService;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * @description: 负数单据生成匹配单定时任务
 */
public class BillAsyncNegativeProcessTask extends AbstractBillAsyncProcessTask{

    private static final Log LOGGER = LogFactory.getLog(BillAsyncNegativeProcessTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // The next stage is dispatched only after the parent's run has returned, so the match job
        // starts once this batch has produced its match bills.
        super.execute(requestContext, paramMap);
        new BillBatchProcessService().dispatchBatchProcessJob(BillMatchAsyncProcessTask.class.getName());
    }

    @Override
    protected QFilter getBillStatusFilter() {
        // Selects only records whose operate is "createMatch", combined with the parent's
        // COMMON_FILTER.
        return new QFilter("operate", "=", "createMatch").and(COMMON_FILTER);
    }

    @Override
    protected void processBill(DynamicObject processObj, BillCheckProcessDto checkProcess,
                               MatchRequest config, DynamicObject batch) {
        String fieldStr = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", fieldStr
                , new QFilter("id", "=", processObj.get("billid")).toArray());
        // A deleted or missing bill ends the call without writing any success or failure onto
        // processObj.
        if (bill == null) {
            return;
        }
        // Keyed by billid because processGroupBills later looks records up by each bill's "id", so
        // these two values must compare equal as map keys.
        Map<Object, DynamicObject> processMap = new HashMap<>(4);
        processMap.put(processObj.get("billid"),processObj);
        processGroupBills(Collections.singletonList(bill),processMap,config,batch);
    }

    @Override
    protected void processGroupBills(List<DynamicObject> billList, Map<Object, DynamicObject> processMap,
                                     MatchRequest config, DynamicObject batch) {

        // The bills are reloaded by id with every property, so callers may pass partially loaded
        // objects.
        List<Object> ids = billList.stream().map(bill1 -> bill1.get("id")).collect(Collectors.toList());
        String fieldStr = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        DynamicObject[] billArr = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill", fieldStr
                , "id", ids);
        if (billArr.length == 0) {
            return;
        }
        //加锁批次号
        String batchNumber = UUID.getBatchNumber();
        try {
            //获取所有原始单据编号，加锁
            List<String> billNos = Arrays.stream(billArr).map(bill -> bill.getString("billno")).distinct()
                    .collect(Collectors.toList());
            // Locks every distinct billno in the group, using the org of the first bill for the
            // whole group.
            BillOperationLockUtil.getBillsDbLock(batchNumber,billNos,
                    DynamicObjectUtil.getDynamicObjectLongValue(billArr[0].get("orgid")));
            //合并负数单
            MergeRequestDTO mergeRequest = new MergeRequestDTO.Builder()
                    .mergeBill(config.getMergeBill())
                    .mergeBillDetail(config.getMergeBillDetail())
                    .bills(billArr)
                    .build();
            // The merge may collapse several original bills into one merged bill, and the returned
            // relations record which source bills feed each merged bill.
            MergeResponseDTO response = new BillMergeHelper().mergeBill(mergeRequest);
            List<DynamicObject> mergeBills = response.getBills();
            List<BillRelationDTO> mergeRelations = response.getRelations();
            List<DynamicObject> matchBills = new ArrayList<>(response.getBills().size());
            for (DynamicObject mergeBill : response.getBills()) {
                //根据负数单创建匹配单
                DynamicObject matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(mergeBill
                        , BillMatchDetailPlugin.createMatchBatch());
                // Each match bill starts with batchstatus "0" and takes its match rule,
                // red-confirm rule and red reason from the task config.
                matchBill.set("batchstatus", "0");
                matchBill.set("matchrule", config.getMatchRule());
                matchBill.set("matchconfig", config.getMatchRedConfirmRule());
                matchBill.set("redreason", config.getRedreason());

                matchBills.add(matchBill);
            }
            // Both maps are keyed by match bill id, which the relations carry as their target id.
            Map<Long, String> billidNoMap = new HashMap<>(mergeBills.size());
            Map<Long, String> billOperateBatchMap = new HashMap<>(mergeBills.size());

            for (DynamicObject matchBill : matchBills) {
                billidNoMap.put(matchBill.getLong("id"), matchBill.getString("billno"));
                billOperateBatchMap.put(matchBill.getLong("id"), matchBill.getString("matchbatch"));
            }
            //处理合并后的匹配关系
            new MinusBillMatchHelper().handleRelationZero(matchBills, mergeRelations);
            // 记录处理后的关系关联id + 处理关联的原始单据id集合
            Map<Long, Long> billId2MatchIdMap = new HashMap<>(mergeBills.size());
            Map<Long, Set<Long>> matchId2BillIdMap = new HashMap<>(mergeBills.size());
            List<DynamicObject> relationList = new ArrayList<>(4);
            // For each relation, the target id is a match bill and the source id is an original
            // bill. One map gives each original bill its match bill, and if an original appears
            // twice the later relation wins. The other map gathers all originals per match bill.
            for (BillRelationDTO relation : mergeRelations) {
                relation.settBillNo(billidNoMap.get(relation.gettBillId()));
                DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
                DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
                relationList.add(relationObj);
                billId2MatchIdMap.put(relation.getsBillId(), relation.gettBillId());
                matchId2BillIdMap.computeIfAbsent(relation.gettBillId(), k -> new HashSet<>()).add(relation.getsBillId());
            }
            // Each original bill takes the matchbatch of its match bill. If an original has no
            // relation, the lookup chain yields null.
            for (DynamicObject bill : billArr) {
                bill.set("operatebatch", billOperateBatchMap.get(billId2MatchIdMap.get(bill.getLong("id"))));
                bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
                bill.set("comprehensivestatus", "");
                bill.set("confirmstate", "2");
                // Confirmed amount follows the tax flag. With hsbz "1" a bill with totalamount 113
                // and invoiceamount 100 gets 113, and any other hsbz gets 100.
                bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
                bill.set("batchstatus", "2");
                DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
                // Zeroing the remaining valid amount, tax and quantity leaves nothing on these
                // lines for later matching.
                for (DynamicObject item : items) {
                    item.set("remainvalidamount", BigDecimal.ZERO);
                    item.set("remainvalidtax", BigDecimal.ZERO);
                    item.set("remainvalidnum", BigDecimal.ZERO);
                }
            }

            // A new transaction makes the four saves commit or roll back together, independent of
            // any caller transaction.
            TXHandle tx = TX.requiresNew();
            try {
                List<DynamicObject> billMatchRecordList = new ArrayList<>(matchBills.size());
                for (DynamicObject matchBill : matchBills) {
                    Set<Long> billIdList = matchId2BillIdMap.get(matchBill.getLong("id"));
                    // Picks from the loaded bills those that the relations tie to this match bill,
                    // so each record lists its own source bills.
                    DynamicObject[] bills = Arrays.stream(billArr).filter(bill -> billIdList.contains(bill.getLong("id"))).toArray(DynamicObject[]::new);
                    // The whole config is stored as JSON on each record, with the batch creator as
                    // the record's creator.
                    DynamicObject billMatchRecord = new BillBatchProcessService().createBillMatchRecord(
                            matchBill.getLong("id"), matchBill.getString("billno"),
                            bills, JSONObject.toJSONString(config), batch.get("creater"));
                    billMatchRecordList.add(billMatchRecord);
                }
                // Saving records, match bills, relations and then original bills in this order all
                // happens inside the one transaction.
                ImcSaveServiceHelper.batchSave(billMatchRecordList);
                ImcSaveServiceHelper.batchSave(matchBills);
                ImcSaveServiceHelper.batchSave(relationList);
                ImcSaveServiceHelper.batchSave(billArr);
            } catch (Exception e) {
                LOGGER.error("匹配单入库异常,单据编号:" + Arrays.stream(billArr).map(bill -> bill.getString("billno"))
                        .collect(Collectors.joining(",")), e);
                updateFailBills(processMap, billArr, e.getMessage());
                tx.markRollback();
                return;
            }finally {
                tx.close();
            }


            // Only bills that have a processing record in processMap are marked. Others are
            // skipped silently.
            List<DynamicObject> processList = new ArrayList<>(billArr.length);
            // 标记处理成功
            for (DynamicObject bill : billArr) {
                DynamicObject processObj = processMap.get(bill.get("id"));
                if(processObj!=null){
                    processList.add(processObj);
                }
            }
            // Marks the records as successful with no message.
            batchUpdateBillProcessResult(processList, null, true);

        } catch (Exception e) {
            LOGGER.error("生成匹配单异常,单据编号:" + Arrays.stream(billArr).map(bill -> bill.getString("billno"))
                    .collect(Collectors.joining(",")), e);
            updateFailBills(processMap, billArr, getErrorMsg(e));
        } finally {
            // Runs on every exit path, including the early return after a rollback.
            BillOperationLockUtil.releaseDbLock(batchNumber);
        }

    }



}
