/*
 * Reconciles issued invoices for one seller tax number by paging through the remote invoice-body
 * query. A list plugin calls dispatchTask, which launches this class as a real-time background job
 * carrying the query DTO. When the job ends, the plugin receives a close callback. In execute, a
 * distributed lock keyed by the seller tax number lets only one reconciliation run per tax number
 * at a time. All pages are fetched, with progress reported after each one. The result is fed back
 * as one map holding "success", "errMsg" and, on success, every row in "responseLists".
 */
package kd.imc.sim.schedule.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceBodyResponseDTO;
import kd.imc.sim.formplugin.report.plugin.SimAllEleAccountCheckPlugin;

/**
 * 数电对账任务
 * */
public class AllEleInvoiceBodyQueryTask extends AbstractTask {

     /**
      * Records the start of each run and any query failure.
      */
     private static Log LOGGER = LogFactory.getLog(AllEleInvoiceBodyQueryTask.class);

     /**
      * Builds and dispatches the job from the calling list plugin. The job gets a random UUID id,
      * runs as the current user, and takes the plugin view's app id. The plugin later gets a close
      * callback with action id "dispatchTask".
      */
     public static void dispatchTask(SimAllEleAccountCheckPlugin listPlugin, AllEleQueryInvoiceBodyDTO request) {

         JobInfo jobInfo = new JobInfo();
         jobInfo.setAppId(listPlugin.getView().getFormShowParameter().getAppId());
         jobInfo.setJobType(JobType.REALTIME);
         jobInfo.setName(ResManager.loadKDString("\u6570\u7535\u5bf9\u8d26\u5b9a\u65f6\u4efb\u52a1","AllEleInvoiceBodyQueryTask_10","imc-sim-formplugin", new Object[0]));
         jobInfo.setId(UUID.randomUUID().toString());
         jobInfo.setTaskClassname(AllEleInvoiceBodyQueryTask.class.getName());
         jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
         Map<String,Object> params = new HashMap<>();
         params.put("request",request);
         jobInfo.setParams(params);

         JobFormInfo formInfo = new JobFormInfo(jobInfo);
         CloseCallBack closeCallBack = new CloseCallBack(listPlugin, "dispatchTask");
         formInfo.setCloseCallBack(closeCallBack);
         // Setting this to true lets the user close the waiting window while the job keeps
         // running.
         formInfo.setCanBackground(true);
         // 任务启动多久之后还没执行，就可以放弃窗口，任务在后台执行
         formInfo.setTimeout(600);
         JobForm.dispatch(formInfo, listPlugin.getView());
     }

     @Override
     public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
         this.feedbackProgress(0, ResManager.loadKDString("\u5f00\u59cb\u8fdb\u884c\u6570\u7535\u5bf9\u8d26","AllEleInvoiceBodyQueryTask_5","imc-sim-formplugin", new Object[0]), null);
         LOGGER.info("AllEleInvoiceBodyQueryTaskStart");
         //获取页面传递信息
         AllEleQueryInvoiceBodyDTO request = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map.get("request")), AllEleQueryInvoiceBodyDTO.class);
         //获取前端传入的销方税号
         String sellerTaxNo = request.getSellerTaxNo();
         // 防止重复点击对账按钮，造成后台任务重复处理
         try (
                DLock lock = DLock.create(sellerTaxNo + "allEleInvoiceBodyQuery",ResManager.loadKDString("\u6570\u7535\u5bf9\u8d26\u9501","AllEleInvoiceBodyQueryTask_6","imc-sim-formplugin", new Object[0]))
         ) {
             // The lock is tried for at most 1000 ms. If another run for the same tax number holds
             // it, this run reports failure and returns without querying. Try-with-resources
             // closes the lock whether or not it was acquired.
             if (!lock.tryLock(1000L)) {
                 Map<String, Object> result = new HashMap<>();
                 result.put("success", Boolean.FALSE);
                 result.put("errMsg", String.format(ResManager.loadKDString("\u7a0e\u53f7%s\u6b63\u5728\u5bf9\u8d26\uff0c\u8bf7\u7b49\u5f85\u672c\u6b21\u5bf9\u8d26\u4efb\u52a1\u5b8c\u6210\u540e\u518d\u64cd\u4f5c\u3002","AllEleInvoiceBodyQueryTask_3","imc-sim-formplugin", new Object[0]), sellerTaxNo));
                 this.feedbackCustomdata(result);
                 return;
             }
            queryInvoiceBody(request, sellerTaxNo);
         }

     }

    /**
     * 接口分页查询发票明细
     * @param request 查询参数
     * @param sellerTaxNo 销方税号
     */
    private void queryInvoiceBody(AllEleQueryInvoiceBodyDTO request, String sellerTaxNo) {
        // The caller's request object is changed in place: its path, page size and page number are
        // all set here.
        try {
            request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_INVOICE_BODY.getRequestPath());
            // This page size must match the divisor of 50 used below to count pages.
            request.setPageSize(50);
            int page = 1;
            List<AllEleQueryInvoiceBodyResponseDTO> responseLists = new ArrayList<>();
            int total;
            do {
                request.setPage(page);
                AllEleResponseListDTO<AllEleQueryInvoiceBodyResponseDTO> response = AllEleServiceHelper
                        .doPostList(sellerTaxNo, request, AllEleQueryInvoiceBodyResponseDTO.class);
                // A failed page ends the query; the catch below reports the bureau's description.
                if (!response.getSuccess()) {
                    throw new KDBizException(response.getDescription());
                }
                // The page count is the ceiling of totalElement divided by 50 and is recomputed
                // from every response; for example, 120 rows give 2 with remainder 20, so 3 pages.
                int totalElement = response.getTotalElement();
                int remainder = totalElement % 50;
                total = totalElement / 50;
                if (remainder > 0) {
                    total = total + 1;
                }
                List<AllEleQueryInvoiceBodyResponseDTO> data = response.getData();
                // A page with no data list adds nothing but still advances the loop.
                if (null != data) {
                    responseLists.addAll(data);
                }
                String desc = String.format(ResManager.loadKDString("\u6b63\u5728\u4e0b\u8f7d\u7b2c%1$s\u9875\uff0c\u5171%2$s\u9875","AllEleInvoiceBodyQueryTask_9","imc-sim-formplugin", new Object[0]), page, total);
                // A zero total shows 100; page 2 of 3 shows 66.
                int progress = total == 0 ? 100 : page * 100 / total;
                this.feedbackProgress(progress, desc, new HashMap<>());
            }while(page++ < total);
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.TRUE);
            result.put("errMsg", ResManager.loadKDString("\u67e5\u8be2\u6210\u529f\u3002","AllEleInvoiceBodyQueryTask_8","imc-sim-formplugin", new Object[0]));
            // On success, every fetched row is returned in one list inside the result map.
            result.put("responseLists", responseLists);
            this.feedbackCustomdata(result);
        }catch (Exception e) {
            LOGGER.error("AllEleInvoiceBodyQueryTask" + e.getMessage(), e);
            Map<String, Object> result = new HashMap<>();
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
            this.feedbackCustomdata(result);
        }
    }

 }
