/*
 * Selects red confirmation bills for automatic submission and queues them, for each organization
 * chosen by the task. Bills must have been created since the start of the task period and have
 * status C or D. They come from two disjoint queries: one matches upload statuses other than "1",
 * and the other matches upload status "1" together with the chosen confirm statuses. Bills with
 * return status "1" are dropped. Bills whose seller or buyer tax number, depending on enter
 * identity, differs from the organization's tax number are also dropped. The surviving IDs of one
 * organization go out as a single UPLOADING request on the message queue.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillAutoInputImpl extends AbstractRedConfirmBillHandle {
    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAutoInputImpl.class);

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        // Claims only tasks whose type field equals "6".
        return "6".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {
        String taskNumber = autoTaskObj.getString("number");

        // Same organization resolution as the other tasks: deduplicate, then take what
        // filterAllEleOrgs returns.
        List<Long> orgPks = getUsedOrgs(autoTaskObj);
        HashSet<Long> orgSet = getLongs(orgPks);
        orgPks = filterAllEleOrgs(orgSet, autoTaskObj);
        LOGGER.info(String.format("taskNumber:%s,RedConfirmBillAutoInput task start", taskNumber));
        String timePeriod = autoTaskObj.getString("timeperiod");
        Date timeStart = getStartTime(timePeriod);
        QFilter timeFilter = new QFilter("createtime", ">=", timeStart);
        // The submitstatus list loses blanks and "1" before it becomes an IN filter, so "0,1,2"
        // gives [0, 2]. Upload status "1" is handled by the second query.
        QFilter uploadStatusFilter = new QFilter("uploadstatus", "in", Arrays.stream(autoTaskObj.getString("submitstatus").split(",")).filter(s -> !s.isEmpty()).filter(s -> !"1".equals(s)).toArray(String[]::new));
        QFilter statusFilter = new QFilter("status", "in", new String[]{"C", "D"});
        //上传状态为1的单据再按确认状态筛选
        QFilter confirmStatusFilter = null;
        // The confirm status filter is built only when submitstatus mentions "1". When it stays
        // null, the second query is never run.
        if (autoTaskObj.getString("submitstatus").contains("1")) {
            confirmStatusFilter = new QFilter("confirmstatus", "in", Arrays.stream(autoTaskObj.getString("confirmstatus").split(",")).filter(s -> !s.isEmpty()).toArray(String[]::new));
        }
        for (Long orgPk : orgPks) {
            try {
                QFilter orgFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
                // Only the fields needed by the skip checks and logging are loaded.
                DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id,returnstatus,orderno,createorg,enteridentity,salertaxno,buyertaxno", new QFilter[]{orgFilter, timeFilter, uploadStatusFilter, statusFilter});
                ArrayList<DynamicObject> recConfirmList = new ArrayList<>();
                if (confirms.length > 0) {
                    recConfirmList.addAll(Arrays.asList(confirms));
                }
                if(confirmStatusFilter != null) {
                    // This query matches upload status exactly "1" while the first excludes it, so
                    // the two result sets cannot share a bill.
                    DynamicObject[] confirmsFailed = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id,returnstatus,orderno,createorg,enteridentity,salertaxno,buyertaxno", new QFilter[]{orgFilter, timeFilter,new QFilter("uploadstatus", "=", "1"), confirmStatusFilter, statusFilter});
                    if (confirmsFailed.length > 0) {
                        recConfirmList.addAll(Arrays.asList(confirmsFailed));
                    }
                }

                // Organizations with no candidates skip the tax number lookup and the queue
                // entirely.
                if(recConfirmList.isEmpty()){
                    continue;
                }
                LOGGER.info(String.format("taskNumber:%s,autoInputRedConfirm,orgPk:%s,count:%s",taskNumber,orgPk,recConfirmList.size()));
                String orgTaxNo = null;
                // If the tax number lookup fails, orgTaxNo stays null. The identity check below is
                // then bypassed, and the organization is not skipped.
                try {
                    DynamicObject epInfo = TaxUtils.getEnterpriseDynamicObjectByOrg(orgPk);
                    orgTaxNo = epInfo.getString("number");
                } catch (Exception e) {
                    LOGGER.error(String.format("taskNumber:%s,autoInputRedConfirm getOrgTaxNo error,orgPk:%s,msg:%s",taskNumber,orgPk,e.getMessage()),e);
                }
                List<Object> redconfirmIds = new ArrayList<>();
                for (DynamicObject confirm : recConfirmList) {
                    try {
                        // Bills with return status "1" are logged by order number and left out.
                        if("1".equals(confirm.getString("returnstatus"))){
                            LOGGER.info(String.format("taskNumber:%s,红字确认单流水号[%s]已回退，跳过自动录入",taskNumber,confirm.getString("orderno")));
                            continue;
                        }
                        if(orgTaxNo != null) {
                            // Identity "0" compares the seller tax number and identity "1"
                            // compares the buyer tax number. Any other identity passes without a
                            // check.
                            String enterIdentity = confirm.getString("enteridentity");
                            if("0".equals(enterIdentity)){
                                String sellerTaxNo = confirm.getString("salertaxno");
                                if(!orgTaxNo.equals(sellerTaxNo)){
                                    LOGGER.info(String.format("taskNumber:%s,红字确认单流水号[%s]组织税号[%s]与销方税号[%s]不一致，跳过自动录入",taskNumber,confirm.getString("orderno"),orgTaxNo,sellerTaxNo));
                                    continue;
                                }
                            }else if("1".equals(enterIdentity)){
                                String buyerTaxNo = confirm.getString("buyertaxno");
                                if(!orgTaxNo.equals(buyerTaxNo)){
                                    LOGGER.info(String.format("taskNumber:%s,红字确认单流水号[%s]组织税号[%s]与购方税号[%s]不一致，跳过自动录入",taskNumber,confirm.getString("orderno"),orgTaxNo,buyerTaxNo));
                                    continue;
                                }
                            }
                        }
                        redconfirmIds.add(confirm.getPkValue());
                    } catch (Exception e) {
                        LOGGER.error(String.format("taskNumber:%s,autoInputRedConfirmError,orderno:%s,msg:%s", taskNumber, confirm.getString("orderno"), e.getMessage()), e);
                    }
                }
                if(redconfirmIds.isEmpty()){
                    continue;
                }

                // All surviving IDs of the organization travel in one request, paired with the
                // UPLOADING operation key and its status description.
                RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest(RedConfirmBatchEnum.UPLOADING.getOpKey(), redconfirmIds.toArray(), RedConfirmBatchEnum.getStatusDescriptionByOpKey(RedConfirmBatchEnum.UPLOADING.getOpKey()), "");
                IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
            } catch (Exception e) {
                // Errors are isolated per organization, so a failing query or queue call does not
                // stop the remaining organizations.
                LOGGER.error(String.format("taskNumber:%s,autoInputRedConfirmOrgError,orgPk:%s,msg:%s", taskNumber, orgPk, e.getMessage()), e);
            }
        }
    }
}
