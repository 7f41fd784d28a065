/*
 * Issues invoices for original bills whose processing records have operate "issue". A single
 * record is checked by validation and a red-reason check and then issued alone. A group goes one
 * of two ways. Special-type bills are loaded and issued in one call. Normal bills are first split
 * into chunks whose item counts sum to at most 15000, and each chunk is issued separately. In
 * handleBillAr, bills that fail validation are marked failed one by one, and per-bill failures
 * returned by the issue call are split from successes. An exception marks every bill still in the
 * working array as failed.
 */
package kd.imc.sim.schedule.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 蓝票自动处理定时任务
 */
public class BillAsyncProcessTask extends AbstractBillAsyncProcessTask {

    private static final Log LOGGER = LogFactory.getLog(BillAsyncProcessTask.class);



    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // Unlike the negative task, no follow-up job is dispatched after the parent's run.
        super.execute(requestContext,paramMap);
    }

    @Override
    protected QFilter getBillStatusFilter() {
        // Selects only records whose operate is "issue", combined with the parent's COMMON_FILTER.
        return new QFilter("operate", "=", "issue").and(COMMON_FILTER);
    }

    @Override
    protected void processBill(DynamicObject processObj, BillCheckProcessDto checkProcess, MatchRequest config, DynamicObject batch) {
        // Only specialtype is queried first, because the full load below needs it to pick which
        // properties to leave out.
        DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "specialtype",
                new QFilter("id", "=", processObj.get("billid")).toArray());
        if(bill == null){
            return;
        }
        String fieldStr = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true,
                OriginalBillConstant.getSpecialRemoveKey(bill.getString("specialtype")));
        bill = BusinessDataServiceHelper.loadSingle("sim_original_bill", fieldStr
                , new QFilter("id", "=", processObj.get("billid")).toArray());

        // A validation failure records its message on the process record and stops before any
        // invoice is issued.
        ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, checkProcess);
        if (!apiResult.getSuccess()) {
            updateFailBill(processObj,bill,apiResult.getMessage());
            return;
        }

        // Red-reason errors are joined with CRLF into one failure message.
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{bill},
                true, false);
        if (CollectionUtils.isNotEmpty(result.getErrMsgList())) {
            updateFailBill(processObj, bill, String.join("\r\n", result.getErrMsgList()));
            return;
        }

        try {
            // Device number, terminal and account come from the bill itself, and autoIssue maps to
            // 1 when set and 0 otherwise.
            Map<String, Object> errorMap = IssueInvoiceControlHelper.issueInvoice(new DynamicObject[]{bill},
                    bill.getString("jqbh"),bill.getString("terminalno"),bill.getString("account"), config.getAutoIssue()?1:0,false,
                    config.getMergeBillDetail());
            // failedInfo is keyed by bill id. If this bill has no entry, it counts as issued even
            // when the map holds other ids.
            Map<Long, String> failedInfo = (Map<Long, String>)errorMap.get("failedInfo");
            if (!failedInfo.isEmpty()) {
                String message = failedInfo.get(bill.getLong("id"));
                if (message != null) {
                    updateFailBill(processObj, bill, message);
                    return;
                }
            }
            updateSuccessBill(processObj,bill);

        } catch (Exception e) {
            updateFailBill(processObj, bill, getErrorMsg(e));
        }

    }

    @Override
    protected void processGroupBills(List<DynamicObject> bills, Map<Object, DynamicObject> processMap, MatchRequest config, DynamicObject batch) {
        // The first bill's specialtype decides the path for the whole list, and an empty string or
        // "00" means a normal bill.
        DynamicObject firstBill = bills.get(0);
        String specialType = firstBill.getString("specialtype");
        if (!"".equals(specialType) && !"00".equals(specialType)){
            //  特殊单据不分组，直接处理
            processSpecialBills(bills, processMap, config, specialType);
        }else {
            processNormalBills(bills, processMap, config, specialType);
        }
    }

    private void processNormalBills(List<DynamicObject> bills, Map<Object, DynamicObject> processMap, MatchRequest config, String specialType) {
        //  普通蓝票 分组处理 每组明细行数总和不大于15000
        int maxSum = 15000;
        List<List<DynamicObject>> groupBills = groupArray(bills, maxSum);
        for (List<DynamicObject> groupBill : groupBills) {
            // 标准蓝票
            List<Object> ids = groupBill.stream().map(bill -> bill.get("id")).collect(Collectors.toList());
            // The field list depends only on specialType, so it is the same for every chunk.
            String fieldStr = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true,
                    OriginalBillConstant.getSpecialRemoveKey(specialType));
            DynamicObject[] billArr = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill", fieldStr
                    , "id", ids);

            // A chunk whose bills no longer load is skipped, and its records are left unmarked.
            if (billArr.length == 0) continue;
            // Each loaded group is issued in its own call.
            handleBillAr(billArr, processMap, config);
        }
    }

    /**
     * Splits the bills greedily in their given order into chunks whose itemcount totals stay
     * within maxSum. A bill larger than maxSum always gets a chunk of its own. For example, with
     * maxSum 15000, counts 8000, 9000, 20000 and 3000 give four chunks. The 8000 alone, because
     * adding 9000 would reach 17000. Then the 9000 alone, flushed before the oversized bill. Then
     * the 20000 alone, and finally the 3000. An empty or null list gives no chunks.
     */
    private List<List<DynamicObject>> groupArray(List<DynamicObject> bills, int maxSum) {
        List<List<DynamicObject>> groups = new ArrayList<>(16);
        if(CollectionUtils.isEmpty(bills)){
            return groups;
        }
        List<DynamicObject> currentGroup = new ArrayList<>(16);
        int currentSum = 0;
        for (DynamicObject bill : bills) {
            int num = bill.getInt("itemcount");
            // 如果当前对象数值超过最大和, 跳过本次分组，直接单独分组处理
            if(num > maxSum){
                // The open chunk is closed first so the oversized bill does not share a chunk and
                // order is kept.
                if(!currentGroup.isEmpty()){
                    groups.add(new ArrayList<>(currentGroup));
                    currentGroup = new ArrayList<>(bills.size());
                    currentSum = 0;
                }
                List<DynamicObject> singleGroup = new ArrayList<>(bills.size());
                singleGroup.add(bill);
                groups.add(singleGroup);
                continue;
            }
            // 当前分组加入当前对象不会超过最大和, 加入当前对象
            if(currentGroup.isEmpty() || currentSum + num <= maxSum){
                currentGroup.add(bill);
                currentSum += num;
                continue;
            }
            // 当前分组加入当前对象会超过最大和, 新建一个组，当前对象为首个元素
            groups.add(new ArrayList<>(currentGroup));
            currentGroup = new ArrayList<>(bills.size());
            currentGroup.add(bill);
            currentSum = num;
        }
        // Adds the last open chunk, which the loop never closes itself.
        if (!currentGroup.isEmpty()){
            groups.add(currentGroup);
        }
        return groups;
    }

    private void processSpecialBills(List<DynamicObject> billList, Map<Object, DynamicObject> processMap
            , MatchRequest config, String specialType) {
        // 特殊蓝票 不分组，直接处理
        List<Object> ids = billList.stream().map(bill -> bill.get("id")).collect(Collectors.toList());
        String fieldStr = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true,
                OriginalBillConstant.getSpecialRemoveKey(specialType));
        DynamicObject[] billArr = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill", fieldStr
                , "id", ids);
        // If none of the ids load, the call ends without marking any record.
        if (billArr.length == 0) return;

        handleBillAr(billArr, processMap, config);
    }

    private void handleBillAr(DynamicObject[] billArr, Map<Object, DynamicObject> processMap,MatchRequest config) {
        // A fresh check object is shared by every bill validated in this call.
        BillCheckProcessDto checkProcess = new BillCheckProcessDto(true, true);
        List<DynamicObject> verifyBills = new ArrayList<>(billArr.length);
        for(DynamicObject bill:billArr){
            // 校验是否可以开票
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, checkProcess);
            if (!apiResult.getSuccess()) {
                updateFailBill(processMap.get(bill.get("id")), bill, apiResult.getMessage());
                continue;
            }
            verifyBills.add(bill);
        }

        // If every bill failed validation, all of them have already been marked, so there is
        // nothing to issue.
        if (CollectionUtils.isEmpty(verifyBills)) {
            return;
        }
        try {
            // 只处理校验通过的单据，校验失败的单据已标记失败
            billArr = verifyBills.toArray(new DynamicObject[0]);
            // Device number, terminal and account of the first validated bill are used for the
            // whole array. The true flag marks this as the group call, where the single-bill path
            // passes false.
            Map<String, Object> resultMap = IssueInvoiceControlHelper.issueInvoice(billArr,
                    billArr[0].getString("jqbh"),billArr[0].getString("terminalno"),billArr[0].getString("account"), config.getAutoIssue()?1:0,true,
                    config.getMergeBillDetail());

            Map<Long, String> failedInfo = (Map<Long,String>)resultMap.get("failedInfo");
            // An empty failedInfo means every bill is issued. Otherwise bills with a message are
            // marked failed and the rest stay as the success set.
            if (!failedInfo.isEmpty()) {
                List<DynamicObject> successBills = new ArrayList<>(billArr.length);
                for (DynamicObject bill:billArr){
                    String message = failedInfo.get(bill.getLong("id"));
                    if (message != null) {
                        updateFailBill(processMap.get(bill.get("id")), bill, message);
                    }else {
                        successBills.add(bill);
                    }
                }
                billArr = successBills.toArray(new DynamicObject[0]);
            }
            updateSuccessBills(processMap, billArr);
        } catch (Exception e) {
            // If this runs after the split above, only the bills still in the success set are
            // marked failed here.
            LOGGER.error("合并开票异常,单据编号:"+ Arrays.stream(billArr).map(bill -> bill.getString("billno"))
                    .collect(Collectors.joining(",")),e);
            updateFailBills(processMap,billArr,getErrorMsg(e));
        }
    }

}
