/*
 * Runs as a scheduled job that pulls red confirmation bills for an organisation's tax number page
 * by page and stores them. execute turns the "request" entry of the job map into a request DTO,
 * looks up the seller from the org id, takes a distributed lock keyed on the tax number and then
 * calls downloadRedConfirmBill. That method queries bill headers one page at a time through either
 * the Lqpt channel or the all-electronic service, and it can also fetch each bill's detail. It
 * logs items against a task record keyed by the trace id, persists each page, and reports progress
 * and a final result map. downloadRedConfirmDetailFromLq wraps a Lqpt detail query in the same
 * response DTO the other channel returns.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.service.impl.RedConfirmBillDownTaskRecordImpl;

public class RedConfirmBillDownloadTask extends AbstractJobTask {
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillDownloadTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("开始下载红字确认单。", "RedConfirmBillDownloadTask_0", "imc-sim-formplugin"), null);
        //获取参数
        AllEleRedConfirmDownLoadRequestDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), AllEleRedConfirmDownLoadRequestDTO.class);
        Long orgId = request.getOrgId();
        // The seller's tax number keys the lock here and is also the tax number sent with every
        // remote query below.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);

        // 上锁防并发
        try (
                DLock lock = DLock.create(saleInfo.getSaleTaxNo() + "sim_red_confirm_bill_down",
                        ResManager.loadKDString("红字确认单下载锁", "RedConfirmBillDownloadTask_1", "imc-sim-formplugin"))) {
            // Waits up to 1000 ms for the lock. If another run for the same tax number holds it,
            // the job reports failure and downloads nothing. Try-with-resources closes the lock on
            // every exit, including this return.
            if (!lock.tryLock(1000)) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.format(ResManager.loadKDString("税号“%s”正在下载红字确认单，请下载完成后再进行操作。", "RedConfirmBillDownloadTask_2", "imc-sim-formplugin"), saleInfo.getSaleTaxNo()));
                feedbackCustomdata(result);
                return;
            }

            downloadRedConfirmBill(request, saleInfo);
            // Runs after downloadRedConfirmBill returns, including its early returns, while the
            // lock is still held; an exception thrown by the download skips it.
            RedConfirmBillMailHelper.deletePushRecord(null);
        }
    }

    /**
     * The trace id becomes the task id of the download record, which the click handler later uses
     * to filter the record list.
     */
    private void downloadRedConfirmBill(AllEleRedConfirmDownLoadRequestDTO request, SaleInfo saleInfo) {
        String taskId = RequestContext.get().getTraceId();
        Map<String, Object> result = new HashMap<>();

        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
        request.setPageSize(50);
        // Identity "1" queries the organisation as buyer. Any other value, null included, queries
        // it as seller.
        if ("1".equals(request.getIdentity())) {
            request.setBuyerName(saleInfo.getSaleName());
            request.setBuyerTaxNo(saleInfo.getSaleTaxNo());
        } else {
            request.setSalerName(saleInfo.getSaleName());
            request.setSalerTaxNo(saleInfo.getSaleTaxNo());
        }

        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        // The Lqpt channel keeps 50 rows per page and the other channel uses 100; pageSize is read
        // only after this, so the progress maths uses the final size.
        if (!isLqpt) {
            request.setPageSize(100);
        }
        int pageSize = request.getPageSize();
        AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response;

        // A single item request is reused for every bill, and its identifiers are overwritten on
        // each iteration.
        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        itemRequest.setAccount(request.getAccount());

        // The record is created before the first query, so a failed first page still leaves a
        // record, which is then set to status "0".
        DynamicObject downTaskRecord = RedConfirmBillDownTaskRecordImpl.saveRedConfirmBillDownTaskRecord(taskId, request, isLqpt);
        int pageNo = 1;
        // 按页落库：累计成功入库条数及首次入库失败信息
        int totalSuccessCount = 0;
        // Holds the first persist failure; the loop breaks on it, so at most one is kept.
        boolean persistFailed = false;
        String persistFailedMsg = null;
        int totalPage;
        int downcount;
        // The do-while always runs at least one query, and totalPage is recomputed from each
        // page's total.
        do {
            List<AllEleRedConfirmDownLoadResponseDTO> pageResponseList = new ArrayList<>();
            request.setPage(pageNo);

            if (isLqpt) {
                response = RedConfirmBillHelper.downloadRedConfirmHeadFromLqWithErrorCode(request, saleInfo);
            } else {
                response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), request, AllEleRedConfirmDownLoadResponseDTO.class);
            }

            // Only a first-page failure aborts here; a failed later page goes on to the same total
            // and data handling as a success.
            if (!response.getSuccess() && pageNo == 1) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", response.getDescription());
                RedConfirmBillDownTaskRecordImpl.updateRedConfirmBillDownTaskRecord(downTaskRecord, "0", 0, 0);
                feedbackCustomdata(result);
                return;
            }

            // 计算进度
            totalPage = (response.getTotalElement() + pageSize - 1) / pageSize;
            downcount = response.getTotalElement();
            // Offset of this page's first row, e.g. page 3 at 100 per page starts at 200.
            int pageStart = (pageNo - 1) * pageSize;

            List<AllEleRedConfirmDownLoadResponseDTO> responseList = response.getData();
            // An empty page on any page number ends the job with this message and writes status
            // "1" with zero counts.
            if (CollectionUtils.isEmpty(responseList)) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", ResManager.loadKDString("当前条件查询下无红字确认单。", "RedConfirmBillDownloadTask_3", "imc-sim-formplugin"));
                feedbackCustomdata(result);
                RedConfirmBillDownTaskRecordImpl.updateRedConfirmBillDownTaskRecord(downTaskRecord, "1", 0, 0);
                return;
            }
            // Without the head-only flag, each bill's detail is fetched on its own; with it, the
            // header rows themselves are stored.
            if (!request.getUpdateHead()) {
                for (int i = 0; i < responseList.size(); i++) {
                    String desc = String.format(ResManager.loadKDString("正在下载第%1$s页第%2$s条，共%3$s页，共%4$s条。", "RedConfirmBillDownloadTask_4", "imc-sim-formplugin"),
                            pageNo, i + 1, totalPage, response.getTotalElement());
                    itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
                    itemRequest.setRedConfirmBillNo(responseList.get(i).getRedConfirmBillNo());
                    itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
                    AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail;
                    if (isLqpt) {
                        detail = downloadRedConfirmDetailFromLq(saleInfo.getSaleTaxNo(), itemRequest);
                    } else {
                        detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
                    }
                    // Every bill is logged on the record, including a null or failed detail
                    // result.
                    RedConfirmBillDownTaskRecordImpl.saveRedConfirmBillDownItem(downTaskRecord, detail, responseList.get(i).getRedConfirmBillNo());
                    // Only successful details are queued for persisting and advance the progress
                    // bar.
                    if (detail != null && detail.getSuccess()) {
                        AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
                        if (detail.getSuccess()) {
                            pageResponseList.add(data);
                        }
                        // Integer percentage, e.g. page 2, first row, 100 per page, 230 total
                        // gives (100+0)*100/230 = 43.
                        int progress = (pageStart + i) * 100 / response.getTotalElement();
                        feedbackProgress(progress, desc, null);
                    }
                }
            } else {
                pageResponseList.addAll(response.getData());
                RedConfirmBillDownTaskRecordImpl.saveRedConfirmBillDownItem(downTaskRecord, pageResponseList);

                // E.g. page 2 of 3 gives 200/3 = 66 percent.
                int progress = pageNo * 100 / totalPage;
                String desc = String.format(ResManager.loadKDString("正在下载第%1$s页，共%2$s页", "RedConfirmBillDownloadTask_6", "imc-sim-formplugin"),
                        pageNo, totalPage);
                feedbackProgress(progress, desc, null);
            }

            // 按页入库，任一页入库失败即中断循环
            if (!CollectionUtils.isEmpty(pageResponseList)) {
                try {
                    // Only a KDBizException stops the loop here; any other runtime exception
                    // leaves this method and skips the rest of execute.
                    new RedConfirmBillHelper().download(request, pageResponseList);
                    // A page's rows count as successful only after they are persisted.
                    totalSuccessCount += pageResponseList.size();
                } catch (KDBizException e) {
                    persistFailed = true;
                    persistFailedMsg = e.getMessage();
                    LOGGER.error("downloadRedConfirmBill page persist failed, pageNo={}", pageNo, e);
                    break;
                }
            }

        } while (++pageNo <= totalPage);

        // A persist failure replaces the success message, but the record still gets status "1"
        // with the totals.
        if (persistFailed) {
            result.put("success", Boolean.FALSE);
            result.put("errMsg", persistFailedMsg);
        } else {
            result.put("success", Boolean.TRUE);
            result.put("errMsg", String.format(ResManager.loadKDString("下载成功：%s条。", "RedConfirmBillDownloadTask_5", "imc-sim-formplugin"), totalSuccessCount));
        }
        // downcount is the total reported by the last page queried.
        RedConfirmBillDownTaskRecordImpl.updateRedConfirmBillDownTaskRecord(downTaskRecord, "1", downcount, totalSuccessCount);
        // 正常结束
        feedbackCustomdata(result);
    }


    /**
     * Builds a Lqpt detail request from the seller tax number, uuid and bill number, plus the
     * caller's own tax number. The first data element is converted into the shared DTO and marked
     * with the success code. A null response returns null, which the caller's null check skips. A
     * response without data returns only its error code and description.
     */
    public AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> downloadRedConfirmDetailFromLq(String taxNo, AllEleRedConfirmItemDownLoadRequestDTO itemDownLoad) {
        RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
        lqDetailRequest.setXsfnsrsbh(itemDownLoad.getSalerTaxNo());
        lqDetailRequest.setUuid(itemDownLoad.getGovRedConfirmBillUuid());
        lqDetailRequest.setHzqrdbh(itemDownLoad.getRedConfirmBillNo());
        lqDetailRequest.setNsrsbh(taxNo);
        AllEleResponseListDTO<RedConfirmDetailResponse> detailResponseDTO = RedConfirmBillHelper.queryRedConfirmDetailByLqWithErrorCode(lqDetailRequest);
        if (null != detailResponseDTO && null != detailResponseDTO.getData()) {
            RedConfirmDetailResponse detailResponse = detailResponseDTO.getData().get(0);
            AllEleRedConfirmDownLoadResponseDTO parseDetail = RedConfirmBillHelper.parseDownloadResponse(detailResponse);
            AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> responseDTO = new AllEleResponseDTO<>();
            responseDTO.setErrcode(ErrorType.SUCCESS.getCode());
            responseDTO.setData(parseDetail);
            return responseDTO;
        }
        LOGGER.error(String.format("下载红字确认单失败，红字确认单编号[%s]", itemDownLoad.getRedConfirmBillNo()));
        if (null == detailResponseDTO) {
            return null;
        }
        AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> responseDTO = new AllEleResponseDTO<>();
        responseDTO.setErrcode(detailResponseDTO.getErrcode());
        responseDTO.setDescription(detailResponseDTO.getDescription());
        return responseDTO;
    }
}
