/*
 * Downloads red confirmation bills from a remote query service for each qualifying organization,
 * then fetches each bill's detail and saves the results in batches. handleTask works out the
 * organizations, applicant identities, counterparty tax numbers and a date window from the task.
 * It then submits one job per organization to a shared thread pool and blocks on a latch until
 * every job has finished. Each job builds one query request per identity, or per identity and
 * counterparty tax number. downRedConfirm pages through each query 50 rows at a time and picks one
 * of two channels for both the head calls and the detail calls.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

public class RedConfirmBillAutoDownloadImpl extends AbstractRedConfirmBillHandle {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillAutoDownloadImpl.class);

    /**
     * Claims only tasks whose type field equals "5". The constant is on the left, so a null type
     * returns false.
     */
    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return "5".equals(autoTaskObj.getString("type"));
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

        String taskNumber = autoTaskObj.getString("number");

        // The used organizations are deduplicated into a set, and the list is then replaced by
        // whatever filterAllEleOrgs returns for that set and the task.
        List<Long> orgPks = getUsedOrgs(autoTaskObj);
        HashSet<Long> orgSet = getLongs(orgPks);
        orgPks = filterAllEleOrgs(orgSet, autoTaskObj);
        String applyType = autoTaskObj.getString("appliertype");
        HashSet<String> applicantTypeSet = new HashSet<>();
        // A blank applier type means both identities "0" and "1" are downloaded; otherwise only
        // the given identity is downloaded.
        if (StringUtils.isNotBlank(applyType)) {
            applicantTypeSet.add(applyType);
        } else {
            applicantTypeSet.add("0");
            applicantTypeSet.add("1");
        }
        // The query window runs from the start derived from timeperiod up to the moment the task
        // runs. Both ends are formatted to strings once and shared by every organization.
        Date startTime = getStartTime(autoTaskObj.getString("timeperiod"));
        String taxNos = autoTaskObj.getString("taxnos");
        String startDateStr = DateUtils.format(startTime);
        String endDateStr = DateUtils.format(new Date());
        // Sale info is looked up once for all organizations. An organization missing from this map
        // is skipped in downloadOneOrgRedConfirm.
        Map<Long, SaleInfo> saleInfoMap = TaxUtils.getOrgPkSaleInfoMap(orgPks);
        Set<String> otherTaxNoSet = new HashSet<>();
        // taxnos is a comma-separated list with blank entries dropped, so "A,,B" gives {A, B}. An
        // empty set means the query is not narrowed by counterparty.
        if(StringUtils.isNotBlank(taxNos)) {
            otherTaxNoSet = Arrays.stream(taxNos.split(","))
                    .filter(o -> StringUtils.isNotBlank(o))
                    .collect(Collectors.toSet());
        }
        // Holds an effectively final copy, because the anonymous Runnable can only capture final
        // or effectively final locals.
        final Set<String> finalOtherTaxNoSet = otherTaxNoSet;
        // The latch holds one count per organization. With no organizations the count is zero and
        // await returns at once.
        CountDownLatch countdownlatch = new CountDownLatch(orgPks.size());

        //复制RequestContext到子线程
        RequestContext requestContext = RequestContext.get();


        for (Long orgPk : orgPks) {
            ThreadPoolsHelper.redConfirmDownloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A failure for one organization is logged with the task number and does not
                    // affect the other jobs.
                    try {
                        LOGGER.info(String.format("taskNumber:%s,enterRedConfirmBillAutoDownload,orgPk:%s", taskNumber, orgPk));
                        RequestContext.copyAndSet(requestContext);
                        downloadOneOrgRedConfirm(applicantTypeSet, finalOtherTaxNoSet, startDateStr, endDateStr, saleInfoMap, orgPk);
                    } catch (Exception e) {
                        LOGGER.error(String.format("taskNumber:%s,RedConfirmBillAutoDownloadImplError:%s", taskNumber, e.getMessage()), e);
                    } finally {
                        // The count is released in finally, so await still returns when a job
                        // throws.
                        countdownlatch.countDown();
                    }

                }
            });
        }
        try {
            // Blocks handleTask until every organization job has counted down. An interruption is
            // logged and the method returns without waiting further.
            countdownlatch.await();
        } catch (Exception e) {
            LOGGER.error(String.format("taskNumber:%s,RedConfirmBillAutoDownloadImplError:%s", taskNumber, e.getMessage()), e);
        }
    }

    /**
     * Issues one download per identity. When counterparty tax numbers are given, it issues one per
     * identity and tax number instead, so 2 identities and 3 tax numbers give 6 downloads.
     */
    private void downloadOneOrgRedConfirm(HashSet<String> applicantTypeSet, Set<String> otherTaxNoSet, String startDateStr, String endDateStr, Map<Long, SaleInfo> saleInfoMap, Long orgPk) {
        SaleInfo saleInfo = saleInfoMap.get(orgPk);
        // Without sale info there is no organization name or tax number to query with, so nothing
        // is downloaded for this organization.
        if (null == saleInfo) {
            return;
        }
        for (String applyTypeStr : applicantTypeSet) {
            if (otherTaxNoSet.isEmpty()) {
                AllEleRedConfirmDownLoadRequestDTO downRequest = new AllEleRedConfirmDownLoadRequestDTO();
                downRequest.setOrgId(orgPk);
                downRequest.setIdentity(applyTypeStr);
                downRequest.setStartDate(startDateStr);
                downRequest.setEndDate(endDateStr);
                downRequest.setOnlyUpdate(false);
                downRequest.setFromAutoBusiness(true);
                // Identity "0" places the organization as the seller in the query; any other
                // identity places it as the buyer.
                if ("0".equals(applyTypeStr)) {
                    downRequest.setSalerName(saleInfo.getSaleName());
                    downRequest.setSalerTaxNo(saleInfo.getSaleTaxNo());
                } else {
                    downRequest.setBuyerName(saleInfo.getSaleName());
                    downRequest.setBuyerTaxNo(saleInfo.getSaleTaxNo());
                }

                //下载红字确认单
                downRedConfirm(downRequest, saleInfo);
            } else {
                //按对手方税号逐个下载红字确认单
                for (String taxNo : otherTaxNoSet) {
                    // Identical to the unfiltered request except that the counterparty tax number
                    // is also set.
                    AllEleRedConfirmDownLoadRequestDTO downRequest = new AllEleRedConfirmDownLoadRequestDTO();
                    downRequest.setOrgId(orgPk);
                    downRequest.setIdentity(applyTypeStr);
                    downRequest.setStartDate(startDateStr);
                    downRequest.setOtherSideTaxNo(taxNo);   //设置对手公司税号
                    downRequest.setEndDate(endDateStr);
                    downRequest.setOnlyUpdate(false);
                    downRequest.setFromAutoBusiness(true);
                    if ("0".equals(applyTypeStr)) {
                        downRequest.setSalerName(saleInfo.getSaleName());
                        downRequest.setSalerTaxNo(saleInfo.getSaleTaxNo());
                    } else {
                        downRequest.setBuyerName(saleInfo.getSaleName());
                        downRequest.setBuyerTaxNo(saleInfo.getSaleTaxNo());
                    }

                    //下载红字确认单
                    downRedConfirm(downRequest, saleInfo);
                }
            }
        }
    }

    /**
     * 下载红字确认单主体、明细
     *
     */
    private void downRedConfirm(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        // The outer catch logs anything thrown before or after paging, such as the channel check,
        // so one failed query never stops the caller's loop.
        try {
            RedConfirmBillDownloadTask downTask = new RedConfirmBillDownloadTask();
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
            // The page size of 50 must stay in step with the divisor used for the page count
            // below.
            request.setPageSize(50);
            // The channel is chosen once per call from the organization's tax number. The choice
            // applies to both the head queries and the detail queries.
            boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());

                // One detail request object is reused for every bill. Its account is copied from
                // the head request, and its identifying fields are overwritten per bill.
                AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();   //明细查询请求
                itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());   //条目
                itemRequest.setAccount(request.getAccount());


                int pageNo = 1;
                List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>();
                // The sequence is passed to logRedConfirmDetail and the returned value is carried
                // into the next batch.
                int logRedConfirmNoSeq = 0;
                try {
                    int totalPage;
                    do {
                        request.setPage(pageNo);
                        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;
                        // lqpt渠道
                        if (isLqpt) {
                            response = RedConfirmBillHelper.downloadRedConfirmHeadFromLqWithErrorCode(request, saleInfo);
                        } else {
                            response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, AllEleRedConfirmDownLoadResponseDTO.class);
                        }
                        // Only a failure on the first page stops paging here. A later failed page
                        // still goes through the total and data checks below.
                        if (!response.getSuccess() && pageNo == 1) {
                            break;
                        }
                        // Ceiling division over the reported total: 120 elements gives (120 + 49)
                        // / 50 = 3 pages, and 0 elements gives 0, so the loop ends after the first
                        // pass.
                        totalPage = ((response.getTotalElement() + 50) - 1) / 50;
                        List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
                        // An empty page ends paging even if the total promised more pages.
                        if (CollectionUtils.isEmpty(responseList)) {
                            break;
                        }
                        // Details are fetched only when updateHead is false. Otherwise the page is
                        // counted but nothing is collected from it.
                        if (!request.getUpdateHead()) {
                            for (int i = 0; i < responseList.size(); i++) {
                                // Each bill's UUID, bill number and seller tax number identify
                                // which detail to fetch.
                                itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
                                itemRequest.setRedConfirmBillNo(responseList.get(i).getRedConfirmBillNo());
                                itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
                                AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail;
                                if (isLqpt) {
                                    detail = downTask.downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(), itemRequest);
                                } else {
                                    detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
                                }
                                // Only non-null, successful detail responses are collected. A
                                // failed detail is skipped without stopping the page.
                                if (detail != null && detail.getSuccess()) {
                                    AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
                                    if (detail.getSuccess()) {
                                        responseLists.add(data);
                                    }
                                    // Once more than 500 details are held (at 501), the batch is
                                    // saved and logged and the list is cleared. This keeps memory
                                    // bounded across many pages.
                                    if (responseLists.size() > 500) {   //分批保存
                                        redConfirmBillHelper.download(request, responseLists);
                                        logRedConfirmNoSeq = logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
                                        responseLists.clear();
                                    }
                                }
                            }
                        }
                        ++pageNo;
                    } while (pageNo <= totalPage);
                } catch (Exception e) {
                    LOGGER.error("downRedConfirmError:" + e.getMessage(), e);
                }
                // Saves and logs whatever is left after the last full batch, including details
                // collected before an exception.
                if (responseLists.size() > 0) {
                    redConfirmBillHelper.download(request, responseLists);
                    logRedConfirmDetail(responseLists, logRedConfirmNoSeq);
                    responseLists.clear();
                }

        } catch (Exception e) {
            LOGGER.error("autoDownloadRedConfirmError:" + e.getMessage(), e);
        }
    }
}
