/*
 * Handles the list page for historical invoice import batches. Toolbar operations terminate or
 * retry batches, open the import dialog, or open the auto-task settings dialog, and closedCallBack
 * acts on what those dialogs return. Terminate and retry each take a per-record distributed lock,
 * reload the batch, rewrite the header and entry status codes, and save. For datatype "2" batches
 * they also copy entry statuses into a separate table. Import requests are first checked against
 * running batches with overlapping conditions, then routed to a file-download task, a file import
 * with content-hash duplicate detection, or an interface task. The settings dialog reads and
 * writes bdm_auto_task records of types 3, 4 and 7 in the current organisation.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.enums.EnableStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.util.ErrorType;
import kd.imc.sim.common.utils.CollectionsUtils;
import kd.imc.sim.common.utils.MD5Util;

/**
 * 已开发票同步列表界面插件
 *
 */
public class HistoryInvoiceDataImportListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportListPlugin.class);
    /**
     * Auto-task type codes this page manages. queryAutoTaskData limits its query to them, and
     * queryAutoTask and saveAutoTask map 3, 4 and 7 to the invoicedata, invoicestatus and
     * invoicefile switches.
     */
    private static final String[] types =  new String[] {"3","4","7"};
    /**
     * Copies an entry's status and fail reason into the rows keyed by fimportentryid. Rows already
     * holding status '4' are excluded by the where clause, so neither retry nor terminate changes
     * them.
     */
    private static final String UPDATE_STATUS_SQL = "update t_sim_his_inv_data_imp_st set fexecutionstatus = ?,ffailreason=? where fimportentryid= ? and fexecutionstatus!='4'";


    /**
     * The keys of getBillNos() in the operation result are used as the selected primary keys for
     * terminate and retry.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("btn_terminate".equals(operateKey)) {
            int successNum = 0;
            Map<Object, String> billNos = args.getOperationResult().getBillNos();
            for (Object primaryKeyValue : billNos.keySet()){
                // A KDBizException from terminateData ends this loop. Records handled before it
                // stay saved, and the refresh and notice below are skipped.
                successNum += terminateData(primaryKeyValue);
            }
            //刷新列表
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功提交%s条终止操作记录数据。", "HistoryInvoiceDataImportListPlugin_8", "imc-sim-formplugin" ), successNum ));
        }else if ("btn_restart".equals(operateKey)) {
            int successNum = 0;
            Map<Object, String> billNos = args.getOperationResult().getBillNos();
            for (Object primaryKeyValue : billNos.keySet()){
                // Each call returns 1 or 0. With five selected batches, of which two are locked
                // elsewhere or not in a failed status, the notice reports 3.
                successNum += restartData(primaryKeyValue);
            }
            //刷新列表
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功提交%s条重试操作数据。", "HistoryInvoiceDataImportListPlugin_7", "imc-sim-formplugin" ), successNum ));
        }else if ("btn_add".equals(operateKey)){ //新增操作
            // The dialog's result comes back in closedCallBack under action id
            // sim_his_inv_data_imp_pop.
            ViewUtil.openDialog( this, ResManager.loadKDString("历史发票导入","HistoryInvoiceDataImportListPlugin_13", "imc-sim-formplugin"),null,
                    "sim_his_inv_data_imp_pop", "sim_his_inv_data_imp_pop");
        }else if ("btn_autoconfig".equals(operateKey)){ //自动任务配置操作
            // The enabled flags are passed as dialog parameters so the settings dialog opens
            // showing them. Its answer returns through closedCallBack under action id
            // sim_his_inv_data_imp_conf.
            Map<String, Object> autoTaskMap = queryAutoTask(); //查询自动任务的启用状态
            ViewUtil.openDialog( this, autoTaskMap, "sim_his_inv_data_imp_conf", "sim_his_inv_data_imp_conf");
            this.getView().updateView();
        }
    }

    /**
     * 重试数据
     *
     * @param primaryKeyValue
     * @return
     */
    private int restartData(Object primaryKeyValue){
        // Returns 1 only when the batch was reset and saved. Returns 0 when the lock is not
        // obtained within 60 seconds or the header status is neither 3 nor 5.
        int successNum = 0;
        // The lock name includes the primary key, so retries of different batches do not wait on
        // each other while retries of the same batch do. Try-with-resources releases the lock on
        // every exit path, early returns included.
        try (DLock lock = DLock.create(HistoryInvoiceDataImportListPlugin.class.getName()+"_restartData_"+primaryKeyValue)) {
            if (!lock.tryLock(60000)) {
                return successNum;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_his_inv_data_import");
            String executionStatus = dynamicObject.getString("executionstatus");
            String dataType = dynamicObject.getString("datatype");
            // For datatype "2" batches, each reset entry is also written to
            // t_sim_his_inv_data_imp_st through updateSyncInvoiceSt, in addition to saving the
            // loaded object.
            boolean isSt = "2".equals(dataType);

            //失败或部分成功才需要重试
            if (!checkDataStatusFail(executionStatus)) {
                return successNum;
            }
            // The header goes back to "0", but only entries in status 3 or 5 are reset. Entries in
            // any other status keep their status and reason.
            dynamicObject.set("executionstatus","0");
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity");
            //修改状态
            for (DynamicObject item : items) {
                String detailStatus = item.getString("detailexecutionstatus");
                if (checkDataStatusFail(detailStatus)) {
                    // The mirrored row receives an empty string as its reason, while the entry
                    // field itself is set to null.
                    String status = "0" , reason="";
                    item.set("detailexecutionstatus", status);
                    item.set("detailfailreason", null);
                    if (isSt){
                        updateSyncInvoiceSt(status, reason, item.getPkValue());
                    }
                }
            }
            successNum += 1;
            //更新数据
            ImcSaveServiceHelper.update(dynamicObject);
        }
        return successNum;
    }

    /**
     * 终止数据
     *
     * @param primaryKeyValue
     * @return
     */
    private int terminateData(Object primaryKeyValue){
        // Follows restartData's locking and 1/0 return contract, but acts only on batches whose
        // header status is 0, 1 or 2.
        int operSuccessNum = 0;
        try (DLock lock = DLock.create(HistoryInvoiceDataImportListPlugin.class.getName() + "_terminateData_" + primaryKeyValue)) {
            if (!lock.tryLock(60000)) {
                return operSuccessNum;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_his_inv_data_import");
            String executionStatus = dynamicObject.getString("executionstatus");
            String dataType = dynamicObject.getString("datatype");
            boolean isSt = "2".equals( dataType);

            //未完成才可以进行终止操作
            if (!checkDataStatusNotFinish(executionStatus)) {
                return operSuccessNum;
            }
            // A non-datatype-2 batch on download channel "1" can only be terminated while its
            // status is still "0". Otherwise the KDBizException escapes through afterDoOperation
            // and stops the remaining selected records from being processed.
            if (!isSt) {
                String downloadChannel = dynamicObject.getString("downloadchannel");
                if ("1".equals(downloadChannel) && !"0".equals(executionStatus)) {
                    throw new KDBizException(ResManager.loadKDString("发票数据同步，乐企通道暂不支持此操作。", "HistoryInvoiceDataImportListPlugin_9", "imc-sim-formplugin" ));
                }
            }

            // The header becomes "3" when successnum is positive and "5" otherwise. For example,
            // successnum 4 gives "3" and successnum 0 gives "5".
            int successNum = dynamicObject.getInt("successnum");
            //已经有成功的，整体调整为部分成功
            String execStatus = "5";
            if (successNum > 0) {
                execStatus = "3";
            }
            dynamicObject.set("executionstatus", execStatus);
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("entryentity");
            //修改状态
            for (DynamicObject item : items) {
                String detailStatus = item.getString("detailexecutionstatus");
                //未完成的明细才需要终止
                if (checkDataStatusNotFinish(detailStatus)) {
                    //已经有成功的，整体调整为部分成功
                    int itemSuccessNum = item.getInt("detailsuccessnum");
                    String failStatus = "5";
                    if (itemSuccessNum > 0) {
                        failStatus = "3";
                    }
                    // Every terminated entry gets this description as its reason, both on the
                    // entry and, for datatype 2, in the mirrored row.
                    String failReason = ErrorType.USER_ERROR_A0507.getDescription();
                    item.set("detailexecutionstatus", failStatus);
                    item.set("detailfailreason", failReason);
                    if (isSt){
                        updateSyncInvoiceSt(failStatus, failReason, item.getPkValue());
                    }
                }
            }
            operSuccessNum += 1;
            //更新数据
            ImcSaveServiceHelper.update(dynamicObject);
        }
        return operSuccessNum;
    }

    /**
     * 对发票数据同步进行修改
     *
     * @param executionStatus
     * @param failReason
     * @param entryKey
     */
    private void updateSyncInvoiceSt(String executionStatus,String failReason, Object entryKey){
        //更新发票同步明细
        DB.update(DBRoute.of("taxc"), UPDATE_STATUS_SQL, new Object[]{executionStatus, failReason, entryKey});
    }

    /**
     * 检查是否未完成
     *
     * @param executionStatus
     * @return
     */
    private boolean checkDataStatusNotFinish(String executionStatus){
        //未完成才可以进行终止操作
        if (!"0".equals(executionStatus)
                && !"1".equals(executionStatus)
                && !"2".equals(executionStatus)) {
            // Reached for null and for every code other than "0", "1" and "2", because the
            // comparisons call equals on the literals.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 检查是否失败
     *
     * @param executionStatus
     * @return
     */
    private boolean checkDataStatusFail(String executionStatus){
        //失败或部分成功才需要重试
        if (!"5".equals(executionStatus)&& !"3".equals(executionStatus)) {
            // Only "3" and "5" pass. Null and all other codes, including the unfinished ones, fall
            // here, so restartData never resets a batch that is still running.
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Handles both dialogs opened by afterDoOperation and tells them apart by the action id they
     * were opened with.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Map<String, Object> returnMap = (Map<String, Object>) event.getReturnData();

        //取消
        if (returnMap == null) {
            // Returning here also skips the list refresh at the end.
            return;
        }

        if ("sim_his_inv_data_imp_pop".equals(actionId) ) {
            DynamicObject returnData = (DynamicObject) returnMap.get("paramData");
            if (returnData == null) {
                // Thrown before checkExistTask or any save, so nothing is written for an empty
                // request.
                throw new KDBizException(ResManager.loadKDString("请求数据不能为空，请检查。", "HistoryInvoiceDataImportListPlugin_0", "imc-sim-formplugin" ));
            }
            String dataType = returnData.getString("datatype");
            //导入方式
            String importMethod = returnData.getString("importmethod");
            //是否存在相同的任务
            this.checkExistTask(returnData);
            // The duplicate-task check above runs before every branch, so its exception prevents
            // any saving. Datatype "3" takes precedence over the import method: a datatype 3
            // request with importmethod 2 still goes to saveDownRimInvoiceFileData.
            if ("3".equals(dataType)){//新增下载类型（包括识别码）新增操作
                this.saveDownRimInvoiceFileData(returnMap);
            }else if ("2".equals(importMethod)){ //新增通过文件导入
                this.saveInvoiceFileData(returnMap);
            }else {
                this.saveInvoiceInterFaceData(returnMap);
            }
            // Shown whenever the branch returns normally. saveData catches its own failures, so
            // this notice can appear right after saveData's error notice.
            this.getView().showSuccessNotification( ResManager.loadKDString("操作成功", "HistoryInvoiceDataImportListPlugin_12", "imc-sim-formplugin" ));
        } else if ("sim_his_inv_data_imp_conf".equals(actionId)) {
            // saveAutoTask shows its own success or error notice. The refresh below follows either
            // way.
            this.saveAutoTask(returnMap);
        }
        //刷新列表
        this.getView().invokeOperation("refresh");
    }

    /**
     * 保存发票文件下载任务数据
     *
     * @param returnMap
     */
    private void saveDownRimInvoiceFileData(Map<String, Object> returnMap) {
        DynamicObject paramData = (DynamicObject) returnMap.get("paramData");
        String downloadChannel = paramData.getString("downloadchannel");
        String invoiceDate = paramData.getString("invoicedate");
        // Validates the date before anything is written. An empty selection, or one that expands
        // to no months, throws here.
        List<String> dateRangeList = checkInvoiceDate(invoiceDate);
        String invoiceType = paramData.getString("invoicetype");
        DynamicObjectCollection epInfos = paramData.getDynamicObjectCollection("epinfo"); // 销方信息
        String issueAccount = paramData.getString("issueaccount");
        // On download channel "1", the issue account is not passed to the service, whatever the
        // dialog held.
        if ("1".equals(downloadChannel)) {
            issueAccount = null;
        }
        String dataType = paramData.getString("datatype");
        HistoryInvoiceDataImportService.saveInvoiceFileDownloadTaskData(epInfos, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
    }

    /**
     * 通过接口（包括识别码）获取正式发票数据
     *
     * @param returnMap
     */
    private void saveInvoiceInterFaceData(Map<String, Object> returnMap){
        // Extracts the same parameters as saveDownRimInvoiceFileData. The month list, sellers and
        // other values go to saveHistoryImportTaskData instead of the file-download service.
        DynamicObject paramData = (DynamicObject) returnMap.get("paramData");
        String downloadChannel = paramData.getString("downloadchannel");
        String invoiceDate = paramData.getString("invoicedate");
        List<String> dateRangeList = checkInvoiceDate(invoiceDate);
        String invoiceType = paramData.getString("invoicetype");
        DynamicObjectCollection epInfos = paramData.getDynamicObjectCollection("epinfo");   // 销方信息
        String issueAccount = paramData.getString("issueaccount");
        if("1".equals(downloadChannel)){
            issueAccount = null;
        }
        String dataType = paramData.getString("datatype");
        HistoryInvoiceDataImportService.saveHistoryImportTaskData(epInfos, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
    }

    /**
     * 检查开票日期
     *
     * @param invoiceDate
     * @return
     */
    private List<String> checkInvoiceDate(String invoiceDate){
        // Produces yyyy-MM strings through getMonthsByYears. An empty input and a selection that
        // expands to nothing, such as one holding only years after the current one, raise the same
        // prompt.
        if (StringUtils.isEmpty(invoiceDate)) {
            throw new KDBizException(ResManager.loadKDString("请选择“开票日期”。", "HistoryInvoiceDataImportListPlugin_6", "imc-sim-formplugin" ));
        }
        List<String> dateRangeList = this.getMonthsByYears(invoiceDate);
        if (dateRangeList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择“开票日期”。", "HistoryInvoiceDataImportListPlugin_6", "imc-sim-formplugin" ));
        }
        return dateRangeList;
    }

    /**
     * 处理发票下载文件后的数据入库
     *
     * @param returnMap
     */
    private void saveInvoiceFileData( Map<String, Object> returnMap) {
        // Only the first attachment is hashed for duplicate detection, but saveData uploads every
        // attachment in the list.
        List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) returnMap.get("attachmentpanel");
        if (attachmentDataList != null && !attachmentDataList.isEmpty()) {
            Map<String, Object> attachmentDataMap = attachmentDataList.get(0);
            // 生成文件内容的标识（MD5），用于判断是否已经上传过相同的文件
            String fileHash = this.getFileHashByUrl((String) attachmentDataMap.get("url"));
            DynamicObject paramData = (DynamicObject) returnMap.get("paramData");
            // Must run before the epinfo lookup below. It throws when epinfo is null or empty,
            // which is what makes epInfos.get(0) safe.
            this.checkFileRecordIsExist(paramData, fileHash);
            DynamicObjectCollection epInfos = paramData.getDynamicObjectCollection("epinfo");   // 销方信息
            // Only the first seller row is linked to the new batch and used in the duplicate
            // check.
            DynamicObject epInfo = epInfos.get(0).getDynamicObject("fbasedataId");
            // 保存数据
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
            String dataType = paramData.getString("datatype");
            String invoiceType = paramData.getString("invoicetype");
            String importMethod = paramData.getString("importmethod");
            HistoryInvoiceDataImportService.setBaseData(dynamicObject, dataType, invoiceType, importMethod, epInfo);
            // 下载文件类型插入文件标识
            dynamicObject.set("filehash", fileHash);
            saveData(dynamicObject, attachmentDataList);
        }else {
            throw new KDBizException(ResManager.loadKDString("文件不能为空，请等待文件上传完成再操作。", "HistoryInvoiceDataImportListPlugin_1", "imc-sim-formplugin" ));
        }
    }

    /**
     * 保存发票数据
     *
     * @param dynamicObject
     * @param attachmentDataList
     */
    private void saveData(DynamicObject dynamicObject, List<Map<String, Object>> attachmentDataList){
        try {
            // Saving first gives the new batch its primary key. Both the file-service path and the
            // attachment binding below need that key.
            ImcSaveServiceHelper.save(dynamicObject);
            if (attachmentDataList != null && !attachmentDataList.isEmpty()) {
                for (Map<String, Object> data : attachmentDataList) {
                    // Each map's url is replaced in place by the file-service path before upload.
                    // The caller's list therefore holds file-service paths afterwards.
                    String filePath = AttachmentServiceHelper.saveTempToFileService(data.get("url").toString(), "sim",
                            "sim_his_inv_data_import", dynamicObject.getPkValue(), data.get("name").toString());
                    data.put("url", filePath);
                }
                AttachmentServiceHelper.upload("sim_his_inv_data_import", dynamicObject.getPkValue(), "attachmentpanel", attachmentDataList);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "HistoryInvoiceDataImportListPlugin_2", "imc-sim-formplugin" ));
        } catch (Throwable e) {
            LOGGER.error("历史数据导入保存出错：",e);
            // Any Throwable, including one from the save itself, marks the batch as "5" and shows
            // the message instead of rethrowing. closedCallBack then continues to its success
            // notice and refresh.
            dynamicObject.set("executionstatus", "5");
            ImcSaveServiceHelper.update(dynamicObject);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * 校验是否是重复文件
     * @param popData 历史发票导入弹窗数据
     * @param fileHash 文件的MD5值
     */
    private void checkFileRecordIsExist(DynamicObject popData, String fileHash){
        DynamicObjectCollection epInfos = popData.getDynamicObjectCollection("epinfo"); // 销方信息
        if (epInfos != null && !epInfos.isEmpty()) {
            DynamicObject epInfo = epInfos.get(0).getDynamicObject("fbasedataId");
            // A match needs the same first seller, import method 2, the same hash, and status 0 or
            // 2. The or-pair is built as one filter before being and-ed, so it does not widen the
            // other conditions. A batch in any other status, for example "5" after a failed save,
            // does not block uploading the same file again.
            QFilter filter = new QFilter("epinfo", "=", epInfo.getPkValue())
                    .and(new QFilter("importmethod", "=", "2"))
                    .and(new QFilter("filehash", "=", fileHash))
                    .and(new QFilter("executionstatus" , "=", "0")
                            .or(new QFilter("executionstatus" , "=", "2")));
            String queryField = "id,billno";
            // Only one match is needed; its billno is shown in the message.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_his_inv_data_import", queryField, filter.toArray());
            if (dynamicObject != null) {
                String taxNo = epInfo.getString("number"); // 销方税号
                String billNo = dynamicObject.getString("billno"); // 下载批次号
                throw new KDBizException(String.format(ResManager.loadKDString("当前税号“%1$s”已经上传了相同的文件，下载批次号“%2$s”，请检查。", "HistoryInvoiceDataImportListPlugin_4", "imc-sim-formplugin" ), taxNo, billNo));
            }
        }else{ // 需要保证文件重复性校验
            throw new KDBizException(ResManager.loadKDString("请选择一条销方信息用于做数据关联。", "HistoryInvoiceDataImportListPlugin_3", "imc-sim-formplugin" ));
        }
    }

    /**
     * 通过文件URL获取文件的MD5值
     *
     * @param url
     * @return
     */
    private String getFileHashByUrl(String url) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Reads the whole temporary upload into memory in 1024-byte chunks and hashes the bytes.
        // The hash depends only on the content, not on the file's name or URL.
        try (InputStream inputStream = tempFileCache.getInputStream(url);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return MD5Util.md5Hex(buffer.toByteArray());
        } catch (Exception e) {
            // Any exception while reading or hashing becomes this one prompt, and the original
            // exception is not attached.
            throw new KDBizException(ResManager.loadKDString("读取文件信息出错，请重新上传。", "HistoryInvoiceDataImportListPlugin_5", "imc-sim-formplugin" ));
        }
    }

    /**
     * 转换为每月集合
     * @param years
     * @return
     */
    private List<String> getMonthsByYears(String years){
        // Splits the stored selection with CollectionsUtils.getListFromStr and expands each
        // non-empty piece. The order follows the selection, and duplicate months are not removed.
        List<String> yearArrList = CollectionsUtils.getListFromStr(years) ;
        //年根据12个月分解
        List<String> invoiceDateList = new ArrayList<>(8);
        //获取每个月开票日期
        for (String invoiceDataStr : yearArrList){
            if (StringUtils.isNotEmpty(invoiceDataStr)) {
                invoiceDateList.addAll(getMonthsByYear(invoiceDataStr));
            }
        }
        return invoiceDateList;
    }

    /**
     * 转换为每月集合
     *
     * @param year
     * @return
     */
    private List<String> getMonthsByYear(String year) {
        // A seven-character value is kept as an already formatted yyyy-MM month. Any other length
        // is parsed as a year, and a non-numeric value throws NumberFormatException. A year
        // expands to its months up to the first day of the current month. If today is in April of
        // that year, the result is yyyy-01 through yyyy-04. A past year gives all twelve months,
        // and a future year gives none.
        if (year.length() == 7) { //如果是月份直接放入
            List<String> list = new ArrayList<String>(1);
            list.add(year);
            return list;
        }
        // 获取当前日期
        LocalDate now = LocalDate.now().withDayOfMonth(1);
        // 生成月份列表
        return IntStream.rangeClosed(1, 12)
                .mapToObj(month -> LocalDate.of(Integer.parseInt(year), month, 1)) // 生成每个月的第一天
                .filter(date -> !date.isAfter(now)) // 过滤掉未来的月份
                .map(date -> date.format(DateTimeFormatter.ofPattern("yyyy-MM"))) // 格式化为 "yyyy-MM"
                .collect(Collectors.toList());
    }

    /** 自动任务管理 */

    /**
     * 查询自动任务
     */
    private Map<String, Object> queryAutoTask(){
        // Only enabled tasks count, so a disabled task shows its switch as off. Several tasks of
        // one type still give a single true, and types missing from the result stay false.
        boolean invoiceData = Boolean.FALSE ,invoiceStatus = Boolean.FALSE, invoiceFile = Boolean.FALSE;
        Map<String, Object> map = new HashMap<>();
        DynamicObject[] dynamicObjects = queryAutoTaskData(Boolean.TRUE);
        for (DynamicObject dynamicObject : dynamicObjects){
            String type =  dynamicObject.getString("type");
            if ("3".equals(type)) {
                invoiceData = Boolean.TRUE;
            } else if ("4".equals(type)) {
                invoiceStatus = Boolean.TRUE;
            } else if ("7".equals(type)) {
                invoiceFile = true;
            }
        }
        //判断后进行赋值
        map.put("invoicedata", invoiceData);
        map.put("invoicestatus", invoiceStatus);
        map.put("invoicefile", invoiceFile);
        return map;
    }

    /**
     * 查询自动任务数据
     *
     * @param queryEnable
     * @return
     */
    private DynamicObject[] queryAutoTaskData(boolean queryEnable){
        // The enable condition is added only when queryEnable is true. saveAutoTask passes false
        // so it also sees disabled tasks and can switch them back on instead of creating another
        // one.
        QFilter qFilter = new QFilter("type", "in",types);
        if (queryEnable) {
            qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus()));
        }
        //只允许设置当前组织的自动任务
        qFilter.and(new QFilter("org", "=", RequestContext.get().getOrgId()));
        // Loads only id, type, enable and submitstatus, which covers everything queryAutoTask and
        // saveAutoTask read or change.
        return BusinessDataServiceHelper.load("bdm_auto_task", "id,type,enable,submitstatus", qFilter.toArray());
    }

    /**
     * 保存自动任务
     *
     * @param returnMap
     */
    public void saveAutoTask(Map<String, Object> returnMap){
        //已存在的任务按开关更新启用状态；不存在且开启时新建
        Boolean invoiceDataFlag = (Boolean)returnMap.get("invoicedata");
        Boolean invoiceStatusFlag = (Boolean)returnMap.get("invoicestatus");
        Boolean invoiceFileFlag = (Boolean)returnMap.get("invoicefile");
        // Each switch becomes "1" or "0" and is compared with the stored enable value. A task
        // joins updateList only when the two differ, so confirming the dialog with unchanged
        // switches updates nothing.
        String invoiceDataStr = invoiceDataFlag ? "1" : "0";
        String invoiceStatusStr = invoiceStatusFlag ? "1" : "0";
        String invoiceFileStr = invoiceFileFlag ? "1" : "0";
        // Loads tasks of all three types in the current org, whatever their enable state.
        DynamicObject[] dynamicObjects = queryAutoTaskData(Boolean.FALSE);
        boolean invoiceDataExist = Boolean.FALSE,invoiceStatusExist = Boolean.FALSE,invoiceFileExist = Boolean.FALSE;
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<DynamicObject> updateList = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String type = dynamicObject.getString("type");
                String enable = dynamicObject.getString("enable");
                if ("3".equals(type)) {
                    invoiceDataExist = Boolean.TRUE;
                    if (!invoiceDataStr.equals(enable)) {
                        dynamicObject.set("enable", invoiceDataStr);
                        updateList.add(dynamicObject);
                    }
                } else if ("4".equals(type)) {
                    invoiceStatusExist = Boolean.TRUE;
                    if (!invoiceStatusStr.equals(enable)) {
                        dynamicObject.set("enable", invoiceStatusStr);
                        updateList.add(dynamicObject);
                    }
                } else if ("7".equals(type)){
                    invoiceFileExist = Boolean.TRUE;
                    if (!invoiceFileStr.equals(enable)) {
                        dynamicObject.set("enable", invoiceFileStr);
                        // Changing a type 7 task also resets submitstatus to ",0,", the same value
                        // a new type 7 task starts with.
                        dynamicObject.set("submitstatus", ",0,");
                        updateList.add(dynamicObject);
                    }
                }
            }
            if (!updateList.isEmpty()) {
                //进行更新操作
                ImcSaveServiceHelper.update(updateList);
            }
        }

        //保存对象
        List<DynamicObject> saveList = new ArrayList<>(2);
        //分别去校验
        if (invoiceDataFlag && !invoiceDataExist) {
            //创建自动任务
            saveList.add(getAutoTaskDynamicObject(Boolean.TRUE));
        }
        // A switch that is on with no task of its type creates one, while a switch that is off
        // with no task creates nothing. For example, invoicestatus on and no type 4 task adds one
        // task from getAutoTaskDynamicObject(false).
        if (invoiceStatusFlag && !invoiceStatusExist) {
            //创建自动更新服务
            saveList.add(getAutoTaskDynamicObject(Boolean.FALSE));
        }
        if (invoiceFileFlag && !invoiceFileExist) {
            //创建自动下载发票文件任务
            saveList.add(getAutoInvoicFileTaskDynamicObject());
        }
        if (!saveList.isEmpty()) {
            //直接保存
            DynamicObject[] saveArray = saveList.toArray(new DynamicObject[]{});
            // New tasks go through the bdm_auto_task "save" operation together, so that
            // operation's validation applies to them.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bdm_auto_task", saveArray, OperateOption.create());
            //校验所有的结果
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            if (!operationResult.isSuccess()) {
                // Only the first error of the first validation result is shown, and the success
                // notice below is skipped. Enable changes to existing tasks were already saved
                // above and stay saved.
                this.getView().showErrorNotification(((OperateErrorInfo) validateErrors.get(0).getAllErrorInfo().get(0)).getMessage());
                return ;
            }
        }
        //执行成功
        this.getView().showSuccessNotification( ResManager.loadKDString("操作成功", "HistoryInvoiceDataImportListPlugin_12", "imc-sim-formplugin" ));
    }

    /**
     * 获取自动发票文件下载任务
     *
     * @return
     */
    private DynamicObject getAutoInvoicFileTaskDynamicObject(){
        // Combines a second-resolution timestamp with five random characters, so tasks built in
        // the same second, as when several switches are turned on at once, still get different
        // numbers.
        String number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_" + RandomString.nextString(5, true, false);
        String  name = ResManager.loadKDString( "自动下载发票文件任务", "HistoryInvoiceDataImportListPlugin_29", "imc-sim-formplugin" );
        String type = "7";
        //进行创建
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_auto_task");
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);
        dynamicObject.set("datatype", "2");
        dynamicObject.set("type", type);
        dynamicObject.set("timeperiod", "0");
        dynamicObject.set("invoicetype", ",10xdp,08xdp,");
        dynamicObject.set("enable", EnableStatusEnum.ENABLE.getStatus());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        String desc = ResManager.loadKDString("支持为已在销项发票池中存在，无版式文件的发票数据，下载版式文件。", "HistoryInvoiceDataImportListPlugin_30", "imc-sim-formplugin" );
        dynamicObject.set("description", desc);

        dynamicObject.set("ctrlstrategy", "7");
        // The current org is loaded once and set as the creating, using and owning org. The org
        // field is the one queryAutoTaskData filters on, so the new task is found by later queries
        // from this org.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bdm_org");
        dynamicObject.set("createorg", org);
        dynamicObject.set("useorg", org);
        // srccreateorg is set only when the entity defines that field.
        if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, "srccreateorg")) {
            dynamicObject.set("srccreateorg", org);
        }
        dynamicObject.set("org", org);
        dynamicObject.set("status", "C");
        dynamicObject.set("timeperiod", "0");
        dynamicObject.set("querytime", ",5,");
        dynamicObject.set("submitstatus", ",0,");
        return dynamicObject;
    }

    /**
     * 获取自动任务数据
     *
     * @param isInvoiceData
     * @return
     */
    private DynamicObject getAutoTaskDynamicObject(boolean isInvoiceData){
        // Builds a type 3 task when isInvoiceData is true and a type 4 task otherwise. Both share
        // every field except name, type and description. Unlike the type 7 task, it sets no
        // querytime or submitstatus.
        String number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_" + RandomString.nextString(5, true, false);
        String  name = "";
        if (isInvoiceData) {
            name = ResManager.loadKDString( "自动下载发票任务", "HistoryInvoiceDataImportListPlugin_10", "imc-sim-formplugin" );
        }else{
            name = ResManager.loadKDString( "自动更新发票用途状态任务", "HistoryInvoiceDataImportListPlugin_11", "imc-sim-formplugin" );
        }
        String type =  isInvoiceData ? "3" : "4";
        //进行创建
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_auto_task");
        dynamicObject.set("name", name);
        dynamicObject.set("number", number);
        dynamicObject.set("datatype", "2");
        dynamicObject.set("type", type);
        dynamicObject.set("timeperiod", "0");
        dynamicObject.set("invoicetype", ",026,028,007,004,10xdp,08xdp,");
        dynamicObject.set("enable", EnableStatusEnum.ENABLE.getStatus());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        String desc = null;
        if (isInvoiceData) {
            desc = ResManager.loadKDString( "支持自动下载发票数据，如需使用乐企更新，请确认已开通乐企的归集能力。默认每月五号下载。", "HistoryInvoiceDataImportListPlugin_14", "imc-sim-formplugin" );
        }else {
            desc = ResManager.loadKDString( "支持自动更新发票用途状态，如需使用乐企更新，请确认已开通乐企的归集能力。默认每月五号下载。", "HistoryInvoiceDataImportListPlugin_15", "imc-sim-formplugin" );
        }
        dynamicObject.set("description", desc);

        dynamicObject.set("ctrlstrategy", "7");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bdm_org");
        dynamicObject.set("createorg", org);
        dynamicObject.set("useorg", org);
        if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, "srccreateorg")) {
            dynamicObject.set("srccreateorg", org);
        }
        dynamicObject.set("org", org);
        dynamicObject.set("status", "C");
        return dynamicObject;
    }

    /**
     * 检查是否有存在任务
     *
     * @param returnData
     */
    private  void checkExistTask(DynamicObject returnData){
        // Rejects a new import when a batch for any chosen seller, with the same datatype, import
        // method and download channel, is still in status 0, 1 or 2 and matches the chosen months
        // and invoice types.
        String dataType = returnData.getString("datatype");
        //导入方式
        String importMethod = returnData.getString("importmethod");
        String downloadChannel = returnData.getString("downloadchannel");
        DynamicObjectCollection epInfos = returnData.getDynamicObjectCollection("epinfo"); // 销方信息
        // With no seller chosen, the check is skipped entirely.
        if (null == epInfos || epInfos.size() == 0){
            return ;
        }
        String invoiceDate = returnData.getString("invoicedate");
        //处理日期
        List<String> dateRangeList = null ;
        if (!StringUtils.isEmpty(invoiceDate)) {
            // The date is expanded into yyyy-MM months only when present, and this expansion
            // throws if it yields none.
            dateRangeList = checkInvoiceDate(invoiceDate);
        }
        String invoiceType = returnData.getString("invoicetype");
        List<String> invoiceTypeList = null ;
        if (!StringUtils.isEmpty(invoiceType)) {
            // Splits on commas and drops empty pieces, so ",a,b," gives [a, b].
            invoiceTypeList =  Arrays.stream(invoiceType.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        }
        //非文件导入时，缺少开票日期或发票类型则不校验
        if (!"2".equals(importMethod)) {
            // For a non-file import, a null date or null type skips the check. A file import is
            // checked even without them.
            if(null == invoiceDate || null == invoiceType){
                return ;
            }
        }

        // Each seller row's fbasedataId holds the seller, and its primary key is matched against
        // the batch's epinfo.
        List<Object> epIds = epInfos.stream().map(epInfo -> epInfo.getDynamicObject("fbasedataId").getPkValue()).collect(Collectors.toList());
        QFilter filter = new QFilter("epinfo", "in", epIds).and(new QFilter("datatype", "=", dataType))
                .and(new QFilter("importmethod", "=", importMethod)).and(new QFilter("executionstatus", "in", new String[]{"0", "1", "2"}));
        if(!StringUtils.isEmpty(downloadChannel)){
            filter = filter.and(new QFilter("downloadchannel", "=", downloadChannel));
        }else {
            // With no channel chosen, batches are matched on a downloadchannel holding a single
            // space.
            filter = filter.and(new QFilter("downloadchannel", "=", ' '));
        }
        if (null != dateRangeList){
            // A batch matches when any of its entries has one of the chosen months, so overlapping
            // a single month is enough.
            filter = filter.and(new QFilter("entryentity.detailinvoicedate", "in", dateRangeList));
        }
        if(null != invoiceTypeList){
            // For datatype "2", each chosen type is matched as a substring of the entry's type and
            // the conditions are OR-joined. For example, [a, b] gives like %a% or like %b%. Other
            // datatypes use exact membership.
            if ("2".equals(dataType)) { // 查询类似条件
                QFilter invoiceTypesOrFilter = null;
                for (int i = 0; i < invoiceTypeList.size(); i++) {
                    if (i == 0) {
                        invoiceTypesOrFilter = new QFilter("entryentity.detailinvoicetype", "like", "%" + invoiceTypeList.get(i) + "%");
                    } else {
                        invoiceTypesOrFilter = invoiceTypesOrFilter.or(new QFilter("entryentity.detailinvoicetype", "like", "%" + invoiceTypeList.get(i) + "%"));
                    }
                }

                if (invoiceTypesOrFilter != null) {
                    filter = filter.and(invoiceTypesOrFilter);
                }
            } else {
                filter = filter.and(new QFilter("entryentity.detailinvoicetype", "in", invoiceTypeList));
            }
        }
        String queryField = "id,billno";
        // Any single matching batch is enough to reject the request, and its billno appears in the
        // message.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_his_inv_data_import", queryField, filter.toArray());
        if (null != dynamicObject){
            throw new KDBizException(String.format(ResManager.loadKDString("当前导入条件，已存在正在进行中的任务,导入批次号为%s，请勿重复创建。", "HistoryInvoiceDataImportListPlugin_16", "imc-sim-formplugin" ), dynamicObject.getString("billno")));
        }
    }

}
