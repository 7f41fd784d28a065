/*
 * Records batches of original bills for later processing and can start a background job to run
 * them. addBillBatchProcessRecord loads the bills, locks them by bill number, writes a batch
 * record with one entry line per bill and sets each bill's batch status to "0" before saving both.
 * dispatchBatchProcessJob can then submit a realtime job naming the class that does the work. The
 * two createBillMatchRecord methods build a similar batch for a match bill, either from its
 * relation rows or from bills already loaded.
 */
package kd.imc.sim.formplugin.bill.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.utils.BillOperationLockUtil;

public class BillBatchProcessService {
    private static final Log LOGGER = LogFactory.getLog(BillBatchProcessService.class);

    public void addBillBatchProcessRecord(Object[] billIds, String operate, String jsonParam) {
        // A null or empty id array does nothing: no lock is taken, no record is built and nothing
        // is saved.
        if (null != billIds && billIds.length != 0) {
            DynamicObject[] billArr = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill", String.join(",", "billno", "orgid", "batchstatus", "salername", "salertaxno", "buyername", "buyertaxno", "invoiceamount", "totaltax", "totalamount", "createdate"), "id", Arrays.stream(billIds).collect(Collectors.toList()));
            // Org and seller for the whole batch are taken from the first loaded bill only.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(billArr[0].get("orgid"));
            String batchNumber = UUID.getBatchNumber();

            try {
                // The lock is keyed by batchNumber and covers each distinct bill number once
                // within the org, so duplicate numbers in the input do not request the same lock
                // twice.
                BillOperationLockUtil.getBillsDbLock(batchNumber, Arrays.stream(billArr).map((bill) -> {
                    return bill.getString("billno");
                }).distinct().collect(Collectors.toList()), orgId);
                DynamicObject batchProcess = BusinessDataServiceHelper.newDynamicObject("sim_bill_batch");
                batchProcess.set("batchno", UUID.getBatchNumber());
                batchProcess.set("createdate", new Date());
                batchProcess.set("creater", RequestContext.get().getUserId());
                batchProcess.set("billcount", billArr.length);
                // Status "0" is written on the batch, on each entry line and on each source bill,
                // so all three start in the same state.
                batchProcess.set("batchstatus", "0");
                batchProcess.set("operate", operate);
                batchProcess.set("jsonconfig", jsonParam);
                batchProcess.set("orgid", orgId);
                batchProcess.set("salername", billArr[0].getString("salername"));
                batchProcess.set("salertaxno", billArr[0].getString("salertaxno"));
                batchProcess.set("billformid", "sim_original_bill");
                DynamicObjectCollection items = batchProcess.getDynamicObjectCollection("entryentity");

                for (DynamicObject bill : billArr) {
                    DynamicObject item = items.addNew();
                    item.set("billid", bill.get("id"));
                    item.set("billno", bill.get("billno"));
                    item.set("buyername", bill.get("buyername"));
                    item.set("buyertaxno", bill.get("buyertaxno"));
                    item.set("invoiceamount", bill.get("invoiceamount"));
                    item.set("totaltax", bill.get("totaltax"));
                    item.set("totalamount", bill.get("totalamount"));
                    item.set("billcreatedate", bill.get("createdate"));
                    item.set("processstatus", "0");
                    bill.set("batchstatus", "0");
                }

                // The batch record is saved before the bills' new status, and both saves happen
                // while the lock is held.
                ImcSaveServiceHelper.save(batchProcess);
                ImcSaveServiceHelper.batchSave(billArr);
            } finally {
                BillOperationLockUtil.releaseDbLock(batchNumber);
            }

        }
    }

    public void dispatchBatchProcessJob(String className) {
        try {
            // A job is sent only when the config value for "sim_match_bill"/"dispatch_job" is
            // exactly "1"; any other value skips dispatch.
            if ("1".equals(ImcConfigUtil.getValue("sim_match_bill", "dispatch_job"))) {
                JobDispatcherImpl jobDispatcher = new JobDispatcherImpl();
                JobInfo jobInfo = new JobInfo();
                jobInfo.setAppId("sim");
                jobInfo.setJobType(JobType.REALTIME);
                // The run-as user id is parsed from the context string, and a parse failure lands
                // in the catch below like any other dispatch error.
                jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
                jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
                // Each dispatch gets a new random job id, so repeated calls submit separate jobs.
                jobInfo.setId(UUID.randomUUID());
                jobInfo.setTaskClassname(className);
                jobInfo.setRunByLang(RequestContext.get().getLang());
                jobDispatcher.dispatch(jobInfo);
            }
        } catch (Exception e) {
            // dispatch failures are ignored
        }

    }

    public DynamicObject createBillMatchRecord(Long matchBillId, String matchBillNo, String jsonParam) {
        // Finds the source bills by matching the match bill id against tbillid in the relation
        // rows, and keeps each distinct sbillid once. For example, rows with sbillid 5, 5 and 6
        // under tbillid 100 yield ids [5, 6] for match bill 100.
        DynamicObjectCollection relations = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation", String.join(",", "sbillid", "tbillid"), "tbillid", Collections.singletonList(matchBillId));
        List<Long> billIdList = (List)relations.stream().map((relation) -> {
            return relation.getLong("sbillid");
        }).distinct().collect(Collectors.toList());
        DynamicObject[] billArr = ImcBusinessDataServiceHelper.batchLoad("sim_original_bill", String.join(",", "billno", "orgid", "batchstatus", "salername", "salertaxno", "buyername", "buyertaxno", "invoiceamount", "totaltax", "totalamount", "createdate"), "id", billIdList);
        // The current user becomes the creator.
        return this.createBillMatchRecord(matchBillId, matchBillNo, billArr, jsonParam, RequestContext.get().getUserId());
    }

    /**
     * Expects at least one bill, because org and seller come from billArr[0]. The match bill
     * number also serves as the batch number.
     */
    public DynamicObject createBillMatchRecord(Long matchBillId, String matchBillNo, DynamicObject[] billArr, String jsonParam, Object creater) {
        DynamicObject batchProcess = BusinessDataServiceHelper.newDynamicObject("sim_bill_batch");
        batchProcess.set("batchno", matchBillNo);
        batchProcess.set("createdate", new Date());
        batchProcess.set("creater", creater);
        batchProcess.set("billcount", billArr.length);
        batchProcess.set("batchstatus", "0");
        batchProcess.set("operate", "match");
        batchProcess.set("jsonconfig", jsonParam);
        batchProcess.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(billArr[0].get("orgid")));
        batchProcess.set("salername", billArr[0].getString("salername"));
        batchProcess.set("salertaxno", billArr[0].getString("salertaxno"));
        batchProcess.set("billformid", "sim_match_bill");
        batchProcess.set("matchbillid", matchBillId);
        DynamicObjectCollection items = batchProcess.getDynamicObjectCollection("entryentity");

        for (DynamicObject bill : billArr) {
            DynamicObject item = items.addNew();
            item.set("billid", bill.get("id"));
            item.set("billno", bill.get("billno"));
            item.set("buyername", bill.get("buyername"));
            item.set("buyertaxno", bill.get("buyertaxno"));
            item.set("invoiceamount", bill.get("invoiceamount"));
            item.set("totaltax", bill.get("totaltax"));
            item.set("totalamount", bill.get("totalamount"));
            item.set("billcreatedate", bill.get("createdate"));
            item.set("processstatus", "0");
            bill.set("batchstatus", "0");
        }

        // Only the bills are saved here. The returned batch record is not saved in this method,
        // and no bill lock is taken.
        ImcSaveServiceHelper.batchSave(billArr);
        return batchProcess;
    }
}
