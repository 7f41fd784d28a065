/*
 * Scheduled job that re-creates invoice files still pending transfer and then follows up on the
 * invoices. Under a cluster lock, execute loads file rows whose status is not 1 for their local or
 * remote callback type. It groups them by invoice id into ordinary and vehicle sets, loads each
 * set's invoices and rebuilds their OFD, PDF and XML files or RPA downloads. It then saves
 * invoices and file rows. Ordinary invoices whose ofdstatus is 1 then get mail or SMS pushes, an
 * asynchronous save through invokeRim and an open-invoice callback.
 */
package kd.imc.sim.schedule.vatinvoicefile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.BatchPushMailSettingHelper;
import kd.imc.bdm.common.helper.ConfigCacheHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.invoicecallback.impl.InvoiceCallBackServiceImpl;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.allele.AllEleQueryInvoiceRequestDTO;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.helper.allele.RpaInvoiceFileHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

import org.apache.commons.lang3.StringUtils;

/**
 * 描述: 发票录入ofd、xml
 **/
public class SimVatInvoiceFileTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SimVatInvoiceFileTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // The lock is named after this class and waits up to 1000 ms; if another run holds it,
        // this run returns without work, and try-with-resources releases it on exit.
        try (DLock lock = DLock.create(SimVatInvoiceFileTask.class.getName())) {
            if (!lock.tryLock(1000L)) {
                return;
            }

            // Example: with the default of 10 days, getQueryDay gives -10, so rows issued on or
            // after midnight ten days before today qualify; JPG rows are never picked up.
            QFilter qFilter = new QFilter("issuetime", ">=", DateUtils.addDay(DateUtils.trunc(new Date()), getQueryDay()))
                .and("filetype", "!=", FileType.JPG.getFileExtension());

            QFilter localFail = new QFilter("localfilestatus", "!=", "1").and("callbacktype", "=", "local");
            QFilter remoteFail = new QFilter("remotefilestatus", "!=", "1").and("callbacktype", "=", "remote");

            // A row qualifies when the status for its own callback type is anything but 1: local
            // rows by localfilestatus, remote rows by remotefilestatus. The or result is not
            // reassigned, and localFail is the filter passed on to the load call.
            localFail.or(remoteFail);

            // Oldest issue time first, at most SyncTGInvoiceTask.getQueryCount() rows per run, so
            // a backlog is worked off across runs.
            DynamicObject[] invoiceFiles = BusinessDataServiceHelper.load("sim_vatinvoice_file", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_file"),
                    qFilter.and(localFail).toArray(), String.format("%s asc", "issuetime"), SyncTGInvoiceTask.getQueryCount());
            if (invoiceFiles.length == 0) {
                return;
            }
            // Vehicle and used-car invoice types are read from sim_vatinvoice_vehicles, the rest
            // from sim_vatinvoice. Grouping by invoiceid lets each invoice's files be handled
            // together.
            try {
                // 非全电车全电二手车
                Map<Long, List<DynamicObject>> invoiceIdFileMap = Arrays.stream(invoiceFiles)
                        .filter(o-> !InvoiceUtils.isAllEVehicleOrAllEUsedCar(o.getString("invoicetype")))
                        .collect(Collectors.groupingBy(k -> k.getLong("invoiceid")));

                // 全电车 全电二手车
                Map<Long, List<DynamicObject>> vehicleInvoiceIdFileMap = Arrays.stream(invoiceFiles)
                        .filter(o-> InvoiceUtils.isAllEVehicleOrAllEUsedCar(o.getString("invoicetype")))
                        .collect(Collectors.groupingBy(k -> k.getLong("invoiceid")));

                if(LOGGER.isInfoEnabled()){
                    LOGGER.info(String.format("SimVatInvoiceFileTask size: %d", invoiceIdFileMap.size()));
                }
                // 非全电车全电二手车
                DynamicObject[] invoices = queryDbInvoice(invoiceIdFileMap,"sim_vatinvoice");
                // 全电车 全电二手车
                DynamicObject[] vehicleInvoices = queryDbInvoice(vehicleInvoiceIdFileMap,"sim_vatinvoice_vehicles");

                // 非全电车全电二手车
                this.executeCreateFile(invoiceIdFileMap, invoices);

                // 全电车 全电二手车
                this.executeCreateFile(vehicleInvoiceIdFileMap, vehicleInvoices);

                // File rows are saved even when their invoice was not found and executeCreateFile
                // skipped them.
                this.saveInvoiceAndFile(invoiceFiles, invoices, vehicleInvoices);
                // 发送邮件提醒, 发送回调
                this.sendEmailAndCallBack(invoices);
            } catch (Exception e) {
                LOGGER.error("SimVatInvoiceFileTask error ", e);
            }
        }
    }

    /**
     * Each invoice runs in its own try, so one failure does not stop the rest. The callback-type
     * config value is only logged here.
     */
    private void sendEmailAndCallBack(DynamicObject[] invoices) {
        String systemSourceCallbackType = ConfigCacheHelper.getCacheValue("sim_system_source_callback_type");
        LOGGER.info("ofdStatusSuccessList systemSourceCallbackType: " +  systemSourceCallbackType);
        try {
            // Pauses 20 seconds before any invoice is handled; an interrupt during the wait goes
            // to the outer catch and skips every invoice.
            Thread.sleep(20000);
            // Captured on the task thread so the pool thread started in invokeRim can copy it.
            RequestContext context = RequestContext.get();
            for (DynamicObject invoice : invoices) {
                try {
                if ("1".equals(invoice.getString("ofdstatus"))) {
                    String systemSource = invoice.getString("systemsource");
                    // A blank system source is looked up from buyer-downloaded red info only when
                    // that config switch is 1; the result is passed only to the callback.
                    if (StringUtils.isBlank(systemSource) && "1".equals(ImcConfigUtil.getValue(
                            CacheKeyEnum.INVOICE_SYSTEMSOURCE_FROM_BUYER_RED_INFO))) {
                        systemSource = RelationHelper.getSystemSourceFromBuyerDownloadRedInfo(invoice);
                    }
                    if (PushStatusEnum.underway.getCode().equals(invoice.getString("pushstatus"))) {
                        DynamicObject pushMailStrategy = BatchPushMailSettingHelper.matchBatchPushMailSetting(invoice);
                        InvoiceMailTimingHelper.sendSmsOrEmail(invoice, pushMailStrategy);
                    }
                    invokeRim(context, invoice);
                    String businessType = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
                    QFilter filter = new QFilter("invoicecode", "=", invoice.getString("invoicecode")).and("invoiceno",
                            "=", invoice.getString("invoiceno"));
                    // A callback goes out only when invsm_callback_log has no row for this invoice
                    // code and number, and only once the OFD file check passes.
                    if (!QueryServiceHelper.exists("invsm_callback_log", filter.toArray())) {
                        // 判断OFD文件是否ok了;
                        if (InvoiceCallBackServiceImpl.checkFileExists(invoice.getDate("issuetime"),
                                invoice.getString("invoiceno"))) {
                            CallbackHelperUtil.sendCallbackMessage(invoice, systemSource, businessType);
                        }
                    }
                }
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage(), ex);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Looks up every file row with the same invoice number issued within one day either side.
     * Example: issued at noon on the 10th, rows issued from noon on the 9th to noon on the 11th
     * match. Any Throwable is swallowed, so this step never stops the mail or callback steps for
     * the invoice.
     */
    private void invokeRim(RequestContext context, DynamicObject invoice) {
        try {
            QFilter qFilter = new QFilter("issuetime", ">=", DateUtils.addDay(invoice.getDate("issuetime"),-1))
                    .and("issuetime", "<=", DateUtils.addDay(invoice.getDate("issuetime"), 1))
                    .and("invoiceno", "=", invoice.getString("invoiceno"));
            DynamicObject[] files = BusinessDataServiceHelper.load("sim_vatinvoice_file",
                    String.join(",", "callbacktype", "localfilestatus","remotefilestatus","issuechannel"),
                    qFilter.toArray());
            if(files == null || files.length == 0){
                return;
            }
            // The status field is picked from the first row's callback type and applied to every
            // row; all rows must read 1 before the save is queued.
            if(Stream.of(files).allMatch(file->"1".equals(file.getString( "remote".equals(files[0].getString("callbacktype")) ?  "remotefilestatus" : "localfilestatus")))){
                // 发票文件全部传输成功，异步请求融合发票保存
                ThreadPoolsHelper.invokeRimSaveInvoiceThreadPool.execute(() -> {
                    // 复制上下文
                    RequestContext.copyAndSet(context);
                    IssueInvoiceService.invokeRimSaveInvoice(invoice);
                });
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Empty invoice arrays are skipped, but the file rows are always updated.
     */
    private void saveInvoiceAndFile(DynamicObject[] invoiceFiles, DynamicObject[] invoices, DynamicObject[] vehicleInvoices) {
        if(invoices.length > 0){
            ImcSaveServiceHelper.update(invoices);
        }
        if(vehicleInvoices.length > 0){
            ImcSaveServiceHelper.update(vehicleInvoices);
        }
        ImcSaveServiceHelper.update(invoiceFiles);
    }

    /**
     * An empty group returns an empty array without querying, which executeCreateFile then treats
     * as nothing to do.
     */
    private DynamicObject[] queryDbInvoice(Map<Long, List<DynamicObject>> invoiceIdFileMap, String billKey) {

        DynamicObject[] invoices = new DynamicObject[0];
        if (invoiceIdFileMap.size() > 0) {
            invoices = BusinessDataServiceHelper.load(billKey, PropertieUtil.getAllPropertiesSplitByComma(billKey, true),
                    new QFilter("id", "in", invoiceIdFileMap.keySet()).toArray());
        }
        return invoices;
    }


    private void executeCreateFile(Map<Long, List<DynamicObject>> invoiceIdFileMap, DynamicObject[] invoices) {
        if (invoices.length == 0) {
            return;
        }

        // Keyed by primary key so each file group finds its invoice; a duplicate key keeps the
        // first object.
        Map<Object, DynamicObject> invoiceMap = Stream.of(invoices)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1, v2) -> v1));

        // One request object is shared by every RPA batch download in this call.
        AllEleQueryInvoiceRequestDTO request = new AllEleQueryInvoiceRequestDTO();
        Set<Map.Entry<Long, List<DynamicObject>>> entries = invoiceIdFileMap.entrySet();
        for (Map.Entry<Long, List<DynamicObject>> entry : entries) {
            DynamicObject invoice= invoiceMap.get(entry.getKey());
            // Files whose invoice was not loaded are left unchanged here.
            if (invoice == null) {
                continue;
            }
            List<DynamicObject> invoiceFileList = entry.getValue();
            // The first file's issue channel decides the whole group: rpa groups go to batch
            // download and skip the per-type loop and push-status step.
            if("rpa".equals(invoiceFileList.get(0).getString("issuechannel"))){
                RpaInvoiceFileHelper.rpaFileBatchDownload(request, invoice, invoiceFileList);
                continue;
            }
            boolean isCreateFailed= false;

            // File types other than ofd, pdf and xml are ignored. A failure on one file is logged
            // with the file serialized, and the remaining files still run.
            for (DynamicObject invoiceFile : invoiceFileList) {
                try {
                    switch (invoiceFile.getString("filetype")) {
                        case "ofd":
                            // Records whether this OFD row had local status -1 before re-creation;
                            // with several OFD rows the last one wins, and the value appears only
                            // in the log line below.
                            isCreateFailed = "-1".equals(invoiceFile.getString("localfilestatus"));
                            // 重新请求文件
                            AllEleInvoiceFileHelper.createOfd(invoice, invoiceFile);
                            break;
                        case "pdf":
                            AllEleInvoiceFileHelper.createPdf(invoice, invoiceFile);
                            break;
                        case "xml":
                            AllEleInvoiceFileHelper.createXml(invoice, invoiceFile);
                            break;
                        default:
                    }
                } catch (Exception e) {
                    LOGGER.error(String.format("文件记录定时同步失败,文件为:[%s]", SerializationUtils.toJsonString(invoiceFile)), e);
                }
            }

            LOGGER.info(String.format("isCreateField:%s,pushStatus:%s", isCreateFailed, invoice.getString("pushstatus")));
            // Only invoices whose push status is still none are passed to warpPushStatus.
            if (PushStatusEnum.none.getCode().equals(invoice.getString("pushstatus"))) {
                IssueInvoiceService.warpPushStatus(invoice);
            }
        }
    }


    /**
     * Reads query_file_day from the async_issue_invoice config; a missing or non-numeric value
     * keeps the default of 10.
     */
    private int getQueryDay() {
        int queryDay = 10;
        try {
            String queryDayStr = ImcConfigUtil.getValue("async_issue_invoice", "query_file_day");
            queryDay = Integer.parseInt(queryDayStr);
        } catch (Exception ignore) {
        }
        // Negated for DateUtils.addDay, so a configured 3 yields -3, meaning three days back.
        return 0 - queryDay;
    }

}
