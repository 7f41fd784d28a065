/*
 * Runs a background job that pushes invoice files and messages for a list of invoice tasks parsed
 * from the job's "request" parameter. dispatchTask queues the job from a list plugin, and execute
 * loads every referenced invoice once, then hands each task to excutePushTask by its type: "1"
 * looks up file URLs, "2" downloads files into batch folders under a relative temp directory, "3"
 * zips, uploads and emails each batch, and "4" and "5" resend the original invoice by mail or by
 * SMS and mail. One PushProcessDTO is shared by all tasks of a run and carries the zip size limit,
 * the current and last used batch numbers, the batch-to-invoice map and the lists of failed
 * invoice numbers. Types 3 to 5 skip their work once that DTO reports errors, so URL and download
 * tasks need to come before them in the list. After all tasks, execute saves invoices changed by
 * URL lookups, deletes every batch folder and zip, and reports a success flag and message back to
 * the caller.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.constant.VatInvoicePushRecord;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.dto.PushProcessDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.FileUploadUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailOutLookService;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.ZipUtils;
import kd.imc.sim.formplugin.issuing.InvoiceQueryListPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.io.FileUtils;

/**
 * 发票文件推送任务，处理的任务类型
 * 1、查询发票文件url
 * 2、下载发票文件到本地
 * 3、压缩本地发票文件，上传压缩包并发送邮件
 * 4、邮件推送原始发票
 * 5、短信和邮件推送原始发票
 */
public class PushInvoiceTask extends AbstractTask implements SimFormPluginConstellationUntrans {
    private static Log LOGGER = LogFactory.getLog(PushInvoiceTask.class);
    private static String OFD = "ofd";
    private static String PDF = "pdf";
    private static String XML = "xml";
    /**
     * Relative path, so batch folders and zips are created under the process working directory;
     * each batch gets a subfolder named by its batch number plus a sibling "<batch>.zip".
     */
    private static String BASE_TEMP_DIRECTORY = "imcsimpushinvoice";
    /**
     * Path appended to the upload service base URL in the HTTP fallback of uploadFile.
     */
    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";

    /**
     * Queues this class as a realtime job run by the current user. The whole task list travels as
     * one JSON string under "request", which execute parses back into InvoicePushTaskDTO objects,
     * and closing the progress form calls the plugin back with the action id "dispatchTask".
     */
    public static void dispatchTask(InvoiceQueryListPlugin plugin, List<InvoicePushTaskDTO> totalTask) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("发票文件推送", "PushInvoiceTask_0", "imc-sim-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(PushInvoiceTask.class.getName());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        Map<String, Object> map = new HashMap<>();
        map.put("request", JSONObject.toJSONString(totalTask));
        jobInfo.setParams(map);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The progress form can be sent to the background, and the 600 passed to setTimeout bounds
        // how long the form waits for the job.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, "dispatchTask"));
        jobFormInfo.setTimeout(600);
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getAppId());
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }

    /**
     * Job entry point. Errors from single tasks are collected and do not stop the loop, while an
     * exception outside the loop (parsing, loading, zip limit lookup) skips all remaining tasks.
     * Saving, temp file cleanup and the result feedback run whether or not anything failed.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> result = new HashMap<>();
        Map<Object, DynamicObject> needUpdateInvoicesMap = new HashMap<>();
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();
        List<InvoicePushTaskDTO> task = null;
        PushProcessDTO pushProcess = new PushProcessDTO();
        try {
            // When the params hold a "unittest" key, progress feedback is skipped, so the method
            // can run outside a job runtime.
            if (null == map.get("unittest")) {
                feedbackProgress(0, ResManager.loadKDString("开始进行发票推送", "PushInvoiceTask_1", "imc-sim-formplugin"), null);
            }
            LOGGER.info("PushInvoiceTaskStart");
            // A missing or malformed "request" value fails here and ends in the generic catch with
            // success false.
            task = JSONObject.parseArray((String) map.get("request"), InvoicePushTaskDTO.class);
            // 任务总量
            int totalTask = task.size();
            // 1、获取所有发票
            invoicePkMap = getAllInvoices(task);
            // 2、获取压缩包大小设置
            getZipFileLimit(invoicePkMap, pushProcess);
            LOGGER.info("isSendAttachement:" + pushProcess.isSendAttachement());
            List<String> taskErrors = new ArrayList<>();
            // 3、循环处理任务
            for (int i = 0; i < task.size(); i++) {
                InvoicePushTaskDTO pushTask = task.get(i);
                // 生成的BatchNo是临时批次号，有可能用上，有可能不用上
                String orderNo = kd.imc.bdm.common.util.UUID.randomUUID();
                pushProcess.setTempBatchNo(orderNo);
                // 当前使用的批次号未设置，只有第一次执行循环可以到达此
                if (StringUtils.isBlank(pushProcess.getLastUsedBatchNo())) {
                    pushProcess.setLastUsedBatchNo(orderNo);
                }
                try {
                    // Any exception from one task, such as a failed send or a file write error,
                    // becomes one line of the final error message and the loop moves on to the
                    // next task.
                    excutePushTask(needUpdateInvoicesMap, pushTask, invoicePkMap, pushProcess);
                } catch (Exception e) {
                    LOGGER.error("excutePushTask error: " + e.getMessage(), e);
                    taskErrors.add(e.getMessage());
                }
                // Integer percentage of tasks done; for example with 3 tasks the reports are 33,
                // 66 and 100.
                int progress = (i + 1) * 100 / totalTask;
                String desc = ResManager.loadKDString("推送中", "PushInvoiceTask_2", "imc-sim-formplugin");
                if (null == map.get("unittest")) {
                    this.feedbackProgress(progress, desc, new HashMap<>());
                }
            }
            // Task errors are joined with the platform line separator into one message.
            if (!taskErrors.isEmpty()) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", String.join(System.lineSeparator(), taskErrors));
            } else {
                result.put("success", Boolean.TRUE);
                result.put("errMsg", ResManager.loadKDString("推送成功。", "PushInvoiceTask_3", "imc-sim-formplugin"));
            }
        } catch (MsgException e) {
            LOGGER.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("dealPushInvoiceTask" + e.getMessage(), e);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", e.getMessage());
        }
        // Missing URLs and failed downloads are kept in the DTO rather than thrown, so they
        // overwrite whatever result was set above, including a success message.
        if (pushProcess.getErrorCount() > 0) {
            String errorMsg = getErrorMsg(pushProcess);
            result.put("success", Boolean.FALSE);
            result.put("errMsg", errorMsg);
        }
        // Saves only invoices that type "1" tasks put into this map (URLs and ofdstatus). The
        // pushstatus set in memory by getAllInvoices or by the resend methods reaches the database
        // here only for invoices that are also in this map.
        if (needUpdateInvoicesMap.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
            ImcSaveServiceHelper.update(list);
        }
        // Cleanup runs for every batch number marked as used, after sending, so the zips exist for
        // the whole send step.
        deleteFileAndDirectory(pushProcess);
        // The caller receives a map with "success" (Boolean) and "errMsg" (String).
        this.feedbackCustomdata(result);
    }

    /**
     * 根据第一张发票匹配的邮箱设置确定压缩包大小限制
     */
    public void getZipFileLimit(Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // Looks at a single invoice: the loop below stops after its first iteration, and which
        // entry comes first depends on HashMap iteration order.
        DynamicObject emailObject = null;
        long org = 0;
        int i = 0;
        for (Map.Entry<Object, DynamicObject> entry : invoicePkMap.entrySet()) {
            i++;
            DynamicObject invoice = entry.getValue();
            org = invoice.getDynamicObject("orgid").getLong("id");
            try {
                // A failure while matching or loading the setting is only logged; emailObject then
                // stays null and the default limit applies.
                String mailSettingPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
                if (null == mailSettingPk) {
                    // 没有邮箱配置，直接使用全局配置
                    break;
                }
                emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mailSettingPk), "bdm_mail");
            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
            }
            if (i == 1) {
                break;
            }
        }
        // Without a mail setting the limit is 30 * 1024 * 1024 = 31457280 bytes and attachments
        // stay off.
        if (null == emailObject) {
            LOGGER.info("noEmailConfig");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
            return;
        }
        if (emailObject.getBoolean("attachementsend")) {
            // The org parameter is clamped to 1..10 MB: a value of 5 gives 5242880 bytes, while 0,
            // negative values or 12 all fall back to 10 MB (10485760 bytes).
            int size = (int) SystemParameterHelper.getInvsmParameterValue(org, "mail_attachement_size");
            if (size > 10 || size <= 0) {
                size = 10;
            }
            pushProcess.setZipFileLimit(size * 1024 * 1024);
            LOGGER.info("attachementsend");
            // Turns on sending the zip as an attachment; sendEmail passes this flag on to every
            // send path.
            pushProcess.setSendAttachement(true);
        } else {
            // 未开启附件发送，使用默认大小
            LOGGER.info("noEmailConfigattachementsend");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
        }
    }

    /**
     * Builds the user-facing error text from six invoice number lists in the DTO: three for
     * missing URLs per file type and three for failed downloads per file type. Empty lists add
     * nothing, so the text can be empty.
     */
    public String getErrorMsg(PushProcessDTO pushProcess) {
        StringBuilder tipBuilder = new StringBuilder();
        appendErrorDescription(tipBuilder, pushProcess.getNoOfdPathPks(), FileType.OFD.getFileExtension(), ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getNoPdfPathPks(), FileType.PDF.getFileExtension(), ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getNoXmlPathPks(), FileType.XML.getFileExtension(), ResManager.loadKDString("未查询到", "PushInvoiceTask_4", "imc-sim-formplugin"), "1", true);
        appendErrorDescription(tipBuilder, pushProcess.getOfdDownloadErrorPks(), FileType.OFD.getFileExtension(), ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", true);
        appendErrorDescription(tipBuilder, pushProcess.getPdfDownloadErrorPks(), FileType.PDF.getFileExtension(), ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", true);
        // The XML download line is the only one written without a trailing line separator.
        appendErrorDescription(tipBuilder, pushProcess.getXmlDownloadErrorPks(), FileType.XML.getFileExtension(), ResManager.loadKDString("下载", "PushInvoiceTask_5", "imc-sim-formplugin"), "2", false);
        return tipBuilder.toString();
    }

    /**
     * Type "1" selects the "no URL found" wording and any other value selects the "download
     * failed" wording; the list holds invoice numbers even though the parameter name suggests
     * primary keys.
     */
    private void appendErrorDescription(StringBuilder tipBuilder, List<Object> noOfdPathPks, String fileType, String baseDescription, String type, boolean appendLineSeparator) {
        if (noOfdPathPks.size() > 0) {
            if ("1".equalsIgnoreCase(type)) {
                tipBuilder.append(baseDescription).append(fileType).append(ResManager.loadKDString("地址的“发票号码”：", "PushInvoiceTask_6", "imc-sim-formplugin"));
                tipBuilder.append(getInvoiceNos(noOfdPathPks));
            } else {
                tipBuilder.append(baseDescription).append(fileType).append(ResManager.loadKDString("文件失败的发票号码：", "PushInvoiceTask_7", "imc-sim-formplugin"));
                tipBuilder.append(getInvoiceNos(noOfdPathPks));
            }
            if (appendLineSeparator) {
                tipBuilder.append(System.lineSeparator());
            }
        }
    }

    /**
     * Joins with the '、' separator and then drops the final separator, e.g. ["001", "002"] becomes
     * "001、002". Callers pass only non-empty lists, because an empty one would make the substring
     * end -1 and throw.
     */
    public String getInvoiceNos(List<Object> invoiceNos) {
        StringBuilder invoiceNoBuilder = new StringBuilder();
        for (Object invoiceNo : invoiceNos) {
            invoiceNoBuilder.append(invoiceNo).append('、');
        }
        String str = invoiceNoBuilder.toString();
        return str.substring(0, str.length() - 1);
    }

    /**
     * 删除所有已经生成过的文件，包括文件夹
     */
    public void deleteFileAndDirectory(PushProcessDTO pushProcess) {
        // Copies the set to an array so the loop does not iterate the live set held by the DTO.
        Set<String> usedBatchNo = pushProcess.getUsedBatchNo();
        String[] orderNoArray = usedBatchNo.toArray(new String[0]);
        for (String orderNo : orderNoArray) {
            try {
                File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
                if (file.exists() && file.isDirectory()) {
                    // The directory has to be emptied first because File.delete removes only empty
                    // directories.
                    FileUtils.cleanDirectory(file);
                    if (file.exists()) {
                        boolean delete = file.delete();
                        LOGGER.info(String.format("目录:%s删除%s", orderNo, delete));
                    }
                }
                File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
                if (zipFile.exists()) {
                    boolean delete = zipFile.delete();
                    LOGGER.info(String.format("压缩包:%s删除成功,%s", orderNo, delete));
                }
            } catch (Exception e) {
                // A failure on one batch is logged and cleanup continues with the next batch
                // number.
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 获取所有发票DynamicObject
     */
    public Map<Object, DynamicObject> getAllInvoices(List<InvoicePushTaskDTO> task) {
        // Duplicate task keys collapse into one query value and null keys are dropped, so several
        // tasks on one invoice share a single DynamicObject and see each other's changes.
        Set<Object> invoicePkSet = task.stream().map(InvoicePushTaskDTO::getInvoicePk).filter(Objects::nonNull).collect(Collectors.toSet());
        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");
        // Loads every property of sim_vatinvoice, because later steps read file URLs, buyer
        // contacts, org, invoice type and order number from these objects.
        DynamicObject[] allInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, new QFilter("id", "in", invoicePkSet.toArray()).toArray());
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();
        for (DynamicObject invoice : allInvoices) {
            // Each invoice starts as failed in memory; only a successful send changes it to
            // success.
            invoice.set("pushstatus", PushStatusEnum.failed.getCode());
            invoicePkMap.put(invoice.getPkValue(), invoice);
        }
        return invoicePkMap;
    }

    /**
     * Dispatches on the task type string; unknown types do nothing. Types 3, 4 and 5 return
     * without sending when URL lookups or downloads earlier in the same run recorded errors.
     */
    public void excutePushTask(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        String taskType = task.getTaskType();
        switch (taskType) {
            case "1":
                // 第一步：获取发票url
                queryUrl(needUpdateInvoicesMap, task, invoicePkMap, pushProcess);
                break;
            case "2":
                // 第二步：获取url并保存下载
                downloadFile(task, invoicePkMap, pushProcess);
                break;
            case "3":
                // 第三步：压缩并发送邮件
                // 如果当前任务中有错误，则后续的任务不执行
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                zipFileAndSend(task, pushProcess, invoicePkMap);
                break;
            case "4":
                // 该步骤主要是推送原始发票
                // 如果当前任务中有错误，则后续的任务不执行
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                // 先保存已更新的发票
                if (needUpdateInvoicesMap.size() > 0) {
                    ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
                    ImcSaveServiceHelper.update(list);
                }
                oriSendEmail(task, invoicePkMap);
                break;
            case "5":
                // 该步骤主要是短信和邮件推送原始发票
                // 如果当前任务中有错误，则后续的任务不执行
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                // 先保存已更新的发票
                if (needUpdateInvoicesMap.size() > 0) {
                    ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
                    ImcSaveServiceHelper.update(list);
                }
                oriSendEmailAndPhone(task, invoicePkMap);
                break;
            default:
                break;
        }
    }

    /**
     * Mails the original invoice to the task's address; the invoice comes from the preloaded map,
     * so all tasks on one invoice share it. Every failure is rethrown as a KDBizException that
     * contains the invoice number, and execute collects it.
     */
    private void oriSendEmail(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap) {
        String email = task.getEmail();
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        try {
            MsgResponse response = SendMsgEmailService.emailMultiDefaultOrBySelf(invoice, email);
            // Any error code other than SUCCESS counts as a failure even when no exception was
            // thrown.
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票号码：%s推送失败。", "PushInvoiceTask_10", "imc-sim-formplugin"),invoice.getString("invoiceno")));
            }
            // Only the in-memory status changes here; it is persisted by the final save in execute
            // if the invoice is in the update map.
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        } catch (MsgException e) {
            LOGGER.error(e.getErrorMsg(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%1$s”,失败原因：%2$s。", "PushInvoiceTask_19", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getErrorMsg()));
        } catch (KDBizException kde) {
            LOGGER.error(kde.getMessage(), kde);
            throw kde;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%1$s”推送失败,失败原因：%2$s。", "PushInvoiceTask_20", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getMessage()));
        }
    }

    /**
     * Sends the original invoice by SMS and mail through a service that returns a JSON status. Any
     * failure is rethrown as a KDBizException, as in oriSendEmail.
     */
    private void oriSendEmailAndPhone(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap) {
        String email = task.getEmail();
        String phone = task.getPhone();
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        try {
            // The buyer's stored phone and email are used only when the task has neither value; if
            // the task gives just one, the other stays null.
            if (phone == null && email == null) {
                phone = invoice.getString("buyerphone");
                email = invoice.getString("buyeremail");
            }
            // Both targets blank, after the fallback, means there is nothing to push, so the task
            // fails without calling the service.
            if(StringUtils.isBlank(phone) && StringUtils.isBlank(email)){
                throw new KDBizException(ResManager.loadKDString("发票号码“%s”手机号和邮箱均未填写，不推送。","InvoiceQueryListPlugin_110","imc-sim-formplugin",invoice.getString("invoiceno")));
            }
            JSONObject pushJson = SendMsgEmailService.sendMultiMsgJson(invoice, phone, email);
            String pushStatus = pushJson.getString("pushStatus");
            String emailErrorMsg = pushJson.getString("emailErrorMsg");
            // An email error is reported before a phone error, and either one beats the pushStatus
            // code.
            if(StringUtils.isNotBlank(emailErrorMsg)){
                throw new KDBizException(emailErrorMsg);
            }
            String phoneErrorMsg = pushJson.getString("phoneErrorMsg");
            if(StringUtils.isNotBlank(phoneErrorMsg)){
                throw new KDBizException(phoneErrorMsg);
            }
            // "0" is the only success code. "4" reports that SMS push is not enabled and "6"
            // reports partial success; both are raised as failures, like every other code.
            if (!pushStatus.equals("0")) {
                if (pushStatus.equals("4")) {
                    throw new KDBizException(ResManager.loadKDString("发票号码“%s”未开启短信推送权限，不推送。","InvoiceQueryListPlugin_111","imc-sim-formplugin",invoice.getString("invoiceno")));
                } else if (pushStatus.equals("6")) {
                    throw new KDBizException(ResManager.loadKDString("发票号码“%s”部分推送成功","InvoiceQueryListPlugin_112","imc-sim-formplugin",invoice.getString("invoiceno")));
                } else {
                    throw new KDBizException(ResManager.loadKDString("发票号码“%s”重新推送失败","InvoiceQueryListPlugin_113","imc-sim-formplugin", invoice.getString("invoiceno")));
                }
            }
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        } catch (MsgException e) {
            LOGGER.error(e.getErrorMsg(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%1$s”,失败原因：%2$s。", "PushInvoiceTask_19", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getErrorMsg()));
        } catch (KDBizException kde) {
            LOGGER.error(kde.getMessage(), kde);
            throw kde;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票号码“%1$s”推送失败,失败原因：%2$s。", "PushInvoiceTask_20", "imc-sim-formplugin"), invoice.getString("invoiceno"), e.getMessage()));
        }
    }

    /**
     * 按批次压缩本地文件，上传压缩包并发送邮件
     */
    public static void zipFileAndSend(InvoicePushTaskDTO task, PushProcessDTO pushProcess, Map<Object, DynamicObject> invoicePkMap) {
        // Processes each used batch separately: zip the batch folder, upload the zip, mail the
        // link or attachment for the invoices in that batch, then save those invoices as pushed.
        // An exception stops the remaining batches, while batches already sent stay saved as
        // success.
        String[] orderNos = pushProcess.getUsedBatchNo().toArray(new String[0]);
        for (String orderNo : orderNos) {
            // 递归处理文件夹
            try {
                // Packs the whole batch folder, including its ofd, pdf and xml subfolders, into
                // "<batch>.zip" next to it.
                ZipUtils.fileToZip(new File(BASE_TEMP_DIRECTORY + File.separator + orderNo), BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(ResManager.loadKDString("压缩发票文件失败。", "PushInvoiceTask_13", "imc-sim-formplugin"));
            }
            File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
            if (!zipFile.exists()) {
                throw new KDBizException(ResManager.loadKDString("未找到下载的zip文件。", "PushInvoiceTask_14", "imc-sim-formplugin"));
            }
            // 上传压缩包
            String uploadZipFileUrl = uploadFile(zipFile);
            String emails = task.getEmail();
            LOGGER.info("email:" + emails);
            Map<String, Set<Object>> orderMap = pushProcess.getOrderNoInovicePkListMap();
            // Rebuilds the batch's invoice list from the primary keys that addOrderNoMap recorded
            // for this batch number.
            Set<Object> invoicePks = orderMap.get(orderNo);
            ArrayList<DynamicObject> invoiceList = new ArrayList<>();
            for (Object invoicePk : invoicePks) {
                DynamicObject invoice = invoicePkMap.get(invoicePk);
                invoiceList.add(invoice);
            }
            // Every batch goes to the same addresses, those of the current type "3" task.
            sendEmail(uploadZipFileUrl, emails, invoiceList, pushProcess.isSendAttachement());
            // 成功后修改发票配送状态为成功
            markInvoicesSendSuccess(invoiceList);
        }
    }

    /**
     * 修改发票配送状态为成功
     */
    private static void markInvoicesSendSuccess(ArrayList<DynamicObject> invoiceList) {
        // Saves the invoices right away instead of waiting for execute, so a failure in a later
        // batch does not undo this batch's status.
        for (DynamicObject invoice : invoiceList) {
            invoice.set("pushstatus", PushStatusEnum.success.getCode());
        }
        ImcSaveServiceHelper.update(invoiceList);
    }

    /**
     * Mails one uploaded zip link to each address in a ';'-separated list. The mail setting is
     * matched only from the first invoice of the batch. The method builds one push record per
     * invoice and adds one entry per address to each of these records. The template path depends
     * on two settings: whether the setting uses its own mailbox, and whether that mailbox uses a
     * custom style.
     */
    public static void sendEmail(String uploadZipFileUrl, String emails, ArrayList<DynamicObject> dynamicObjects, boolean isSendAttachement) {
        String[] emailArray = emails.split(";");
        DynamicObject invoice = dynamicObjects.get(0);
        // With no matching mail setting the whole batch fails before any record is built or any
        // mail is sent.
        String emailPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
        if (StringUtils.isBlank(emailPk)) {
            throw new KDBizException(ResManager.loadKDString("未找到匹配的“邮箱设置”，请前往“发票云>基础资料>开票参数设置>发票推送邮箱设置”进行设置。", "PushInvoiceTask_21", "imc-sim-formplugin"));
        }
        DynamicObject emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(emailPk), "bdm_mail");
        String sendOption = emailObject.getString("sendinvoiceoption");
        // 是否是自建邮箱
        boolean isSelfEmail = sendOption.equals(MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue());
        // 是否是自定义样式
        String template = emailObject.getString("mailtempoption");
        boolean isCustomStyle = template.equals(MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue());
        // 如果自建邮箱就取自建邮箱的邮件模板
        String emailBody = emailObject.getString("multimailbody_tag");
        String multiTitle = emailObject.getString("multimailtitle");
        String multiFields = emailObject.getString("multifields");
        if (StringUtils.isBlank(multiFields)) {
            // 为空则使用默认字段
            multiFields = String.join(",", "buyername", "totalamount", "invoicecode", "invoiceno", "issuetime");
        }
        // Push records are built once and shared by all addresses, so every send adds its entries
        // to the same records.
        DynamicObject[] pushRecords = new DynamicObject[dynamicObjects.size()];
        // 处理组成发票推送日志
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject pushRecord = VatInvoicePushRecord.getPushRecord(dynamicObjects.get(i));
            pushRecords[i] = pushRecord;
        }
        // 逐个邮箱发送，并为每条推送记录添加邮箱明细
        for (String emailAddress : emailArray) {
            try {
                for (DynamicObject pushRecord : pushRecords) {
                    // Each address adds one email detail row to every invoice's record before the
                    // send is attempted, so a failed send still leaves its row.
                    DynamicObjectCollection emailEntryEntity = pushRecord.getDynamicObjectCollection("entryentity");
                    DynamicObject emailEntry = emailEntryEntity.addNew();
                    emailEntry.set("epushtime", new Date());
                    // The address is cut to 50 characters by getCutString before it is stored.
                    emailEntry.set("email", VatInvoicePushRecord.getCutString(50, emailAddress));
                    if (isSelfEmail) {
                        emailEntry.set("epushtemplate", template);
                    } else {
                        // Without its own mailbox the template code "2" is recorded instead of the
                        // setting's option.
                        emailEntry.set("epushtemplate", "2");
                    }
                }
                // 自建邮箱且为自定义样式，使用自定义的邮件模板
                if (isSelfEmail && StringUtils.isNotBlank(emailBody) && StringUtils.isNotBlank(multiTitle) && isCustomStyle) {
                    String invoiceListTemp = MailSettingHelper.generateContentTable(multiFields, dynamicObjects, MailSettingHelper.getSelectMap());
                    // The invoice table is built from the configured field list, or from the five
                    // default fields set above.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[发票列表]", invoiceListTemp);
                    LOGGER.info("emailBody:" + emailBody);
                    // The link placeholder is matched in its HTML-escaped form, the way it appears
                    // in the stored body. Because emailBody is reassigned, later addresses start
                    // from text whose list and link placeholders are already filled.
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);
                    String emailContent = MailSettingHelper.replacePlaceholder(emailBody, emailObject, invoice, Boolean.FALSE, dynamicObjects.size());
                    LOGGER.info("emailBody:" + emailContent);
                    // 生成邮件标题
                    String emailTitle = MailSettingHelper.replacePlaceholder(multiTitle, null, invoice, Boolean.TRUE, dynamicObjects.size());
                    if (StringUtils.isBlank(emailTitle)) {
                        emailTitle = "【示例票务平台】您申请的发票数据已送达";
                    }
                    sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailContent, emailAddress, emailTitle, pushRecords);
                }
                // 兼容保留默认
                else if (isSelfEmail && !isCustomStyle) {
                    emailBody = MailSettingHelper.generateDefaultContent(dynamicObjects);
                    emailBody = MailSettingHelper.replacceKey2Value(emailBody, "[&amp;zip文件下载地址&amp;]", uploadZipFileUrl);
                    sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailBody, emailAddress, "【示例票务平台】您申请的发票数据已送达", pushRecords);
                }
                // 默认邮箱发票模板
                else {
                    // Default sender, which also receives the push records.
                    SendMsgEmailService.sendEmailZip(emailAddress, uploadZipFileUrl, dynamicObjects, isSendAttachement,pushRecords);
                }
            } catch (KDBizException kde) {
                throw kde;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private void sendCustomEmail(String uploadZipFileUrl, boolean isSendAttachement, DynamicObject emailObject, String emailBody, String s, String emailTitle) {
        sendCustomEmail(uploadZipFileUrl, isSendAttachement, emailObject, emailBody, s, emailTitle, null);
    }

    /**
     * 发送upload返回的zip
     *
     */
    private static void sendCustomEmail(String uploadZipFileUrl, boolean isSendAttachement, DynamicObject emailObject
            , String emailBody, String email, String emailTitle, DynamicObject[] pushRecords) {
        // Sends one custom mail through one of three routes, then saves the push records with the
        // outcome before throwing on failure, so failed sends are recorded too.
        MsgResponse msgResponse;
        // When the setting's oauthtype matches CHINA_OUTLOOK, the Graph API route always attaches
        // the zip URL under a fixed file name, whatever isSendAttachement says.
        if (MailSettingConstant.OauthType.CHINA_OUTLOOK.getValue().equals(emailObject.getString("oauthtype"))) {
            Map<String, String> attachedMap = new HashMap<>();
            attachedMap.put(uploadZipFileUrl, "发票压缩包.zip");
            msgResponse = SendMsgEmailOutLookService.sendViaGraphAPIChina(emailObject, email, emailTitle, emailBody, attachedMap);
        } else if (isSendAttachement) {
            Map<String, String> attachedMap = new HashMap<>();
            attachedMap.put(uploadZipFileUrl, "发票压缩包.zip");
            msgResponse = SendMsgEmailService.sendAttachementEmailBySelf(email, emailTitle, emailBody, attachedMap, emailObject);
        } else {
            msgResponse = SendMsgEmailService.sendEmailBySelf(emailBody, email, emailObject, emailTitle);
        }
        // Success means the response's error code equals ErrorType.SUCCESS; anything else is
        // raised with the response's message.
        boolean isSuccess = ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode());
        SendMsgEmailService.savePushRecords(pushRecords, isSuccess, msgResponse.getErrorMsg());
        if (!isSuccess) {
            throw new KDBizException(msgResponse.getErrorMsg());
        }
    }

    /**
     * 压缩包上传接口
     */
    public static String uploadFile(File zipFile) {
        // Uploads the zip and returns its download URL. If the upload_service config has at least
        // four comma-separated parts, the file is stored with FileUploadUtils and the named
        // service is invoked; otherwise it is posted over HTTP to the configured upload service.
        // Failures in either route become a KDBizException.
        InputStream is = null;
        String uploadService = ImcConfigUtil.getValue("invoicefile_config", "upload_service");
        // A config with fewer than four parts is ignored and the HTTP route below is used.
        if (StringUtils.isNotEmpty(uploadService)) {
            String[] configVal = uploadService.split(",");
            if (configVal.length >= 4) {
                try {
                    Map<String, Object> map = new HashMap<>(4);
                    String dir = FileUploadUtils.getInvoiceDir("simeinv");
                    // The stored name follows the pattern invoice_<yyyyMMddHHmmss>.zip; two
                    // uploads within the same second get the same name.
                    String fileName = "invoice_" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + ".zip";
                    is = Files.newInputStream(zipFile.toPath());
                    String localUrl = FileUploadUtils.upload(dir + fileName, fileName, is);
                    map.put("filePath", localUrl);
                    map.put("fileType", "zip");
                    map.put("fileName", fileName);
                    // The first four config parts name the service and method to call; the map
                    // with the stored path, type and name is the only argument, and the result
                    // must hold "remoteUrl".
                    Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeService(configVal[0],
                            configVal[1], configVal[2], configVal[3], new Object[]{map});
                    return (String) result.get("remoteUrl");
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new KDBizException(String.format(ResManager.loadKDString("发票压缩包文件上传失败：%s。", "PushInvoiceTask_16", "imc-sim-formplugin"), e.getMessage()));
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // Only the key set of this config is logged, not its values.
        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        LOGGER.info("获取aws配置信息" + SerializationUtils.toJsonString(awsConfigMap == null ? null : awsConfigMap.keySet()));
        // Each credential is read from the first of two possible keys that is present in the
        // config map.
        String clientId = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientid", "dim_imc_config_fpy_clientid"});
        String clientSecret = ImcConfigUtil.getValue(awsConfigMap, new String[]{"clientsecret", "dim_imc_config_fpy_clientsecret"});
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            String accessToken = awsFpyService.getAccessToken(clientId, clientSecret);
            // A new access token is requested for every upload and sent as a query parameter,
            // together with encry_type=GCM.
            String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=GCM";
            String proxy = awsFpyService.getProxy();
            is = new BufferedInputStream(new FileInputStream(zipFile));
            String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmss");
            HashMap<String, String> headers = new HashMap<>();
            headers.put("client-platform", "common");
            // The response must contain a "data" object with "originalUrl"; if it does not, the
            // resulting exception is wrapped into the upload-failed message.
            JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is,
                    "invoice_" + dateStr + ".zip", headers, clientId, true);
            JSONObject json = uploadResult.getJSONObject("data");
            return json.getString("originalUrl");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("发票压缩包文件上传失败：%s。", "PushInvoiceTask_16", "imc-sim-formplugin"), e.getMessage()));
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 保存ofd、pdf、xml文件到本地，按批次号存放
     */
    public void downloadFile(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // Writes one invoice's files into the current batch folder. All-electronic invoice types
        // are fetched from the URLs on the invoice, and other types from the download center by
        // order number. Failures are recorded in the DTO, not thrown, except write errors.
        Object invoicePk = task.getInvoicePk();
        // 发票详情
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String invoiceOrderNo = invoice.getString("orderno");
        String invoiceType = invoice.getString("invoicetype");
        // 如果是电子发票，就不从DownLoadCenter里面拿
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 按发票上的url下载文件
            downloadFile(invoice, invoice.getString("pdffileurl"), FileType.PDF.getFileExtension(), pushProcess);
            // The PDF call above has to run first: only a PDF picks or switches the batch in
            // recordSizeAndBatchNo, and this OFD and the following XML then join that batch.
            downloadFile(invoice, invoice.getString("fileurl"), FileType.OFD.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("xmlfileurl"), FileType.XML.getFileExtension(), pushProcess);
            return;
        }
        String issueSource = invoice.getString("issuesource");
        // The download center is keyed by the invoice's order number, not by invoice number or
        // primary key.
        JSONArray orderNoJson = DownLoadCenterHelper.getOrderNoJson(invoiceOrderNo);
        // The device type of the issue source decides both the folder name and the extension used
        // for the fetched file.
        String ismcFileType = DeviceHelper.isOfdDevice(issueSource) ? OFD : PDF;
        byte[] bytes;
        int fileSize;
        try {
            // Two attempts; an empty array comes back when neither attempt returned more than 1000
            // bytes.
            bytes = reGetFileBytesFromIsmc(orderNoJson, 2);
            fileSize = bytes.length;
            // Less than 1000 bytes counts as a failed download; the throw is caught just below and
            // turned into a recorded download error for the file type chosen above.
            if (fileSize < 1000) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票：%s下载的文件大小异常", "PushInvoiceTask_17", "imc-sim-formplugin"), invoice.getString("invoiceno")));
            }
        } catch (Exception e) {
            pushProcess.addDownloadErrorInvoiceNo(ismcFileType, invoice.getString("invoiceno"));
            LOGGER.error(e.getMessage(), e);
            return;
        }
        // Only a successful download affects batch size and membership; a failed invoice is kept
        // out of every batch.
        resetBatchNoAndSize(pushProcess, fileSize);
        addOrderNoMap(invoice, pushProcess);
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
        String fileFullName;
        // OFD设备生成ofd文件夹，否则生成pdf文件夹
        if (DeviceHelper.isOfdDevice(issueSource)) {
            createDirectory(pushProcess.getCurrentBatchNo(), OFD);
            fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.OFD.getFileExtension());
        } else {
            createDirectory(pushProcess.getCurrentBatchNo(), PDF);
            fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.PDF.getFileExtension());
        }
        write2File(new ByteArrayInputStream(bytes), fileFullName);
    }

    /**
     * 超过压缩包大小限制时切换到新批次，否则沿用当前批次
     */
    private void resetBatchNoAndSize(PushProcessDTO pushProcess, int fileSize) {
        // Overflow check against the zip limit. With a 10485760 limit, a running total of 10000000
        // and a 600000-byte file, the sum 10600000 exceeds the limit, so this task's temp number
        // becomes the new batch and the total restarts at 600000; with a 400000-byte file the
        // batch stays and the total becomes 10400000.
        if (pushProcess.getCurrentTotalSize() + fileSize > pushProcess.getZipFileLimit()) {
            // The switch is remembered as the last used batch, so later tasks that do not overflow
            // keep joining it. A single file larger than the limit still goes alone into a new
            // batch.
            pushProcess.setCurrentBatchNo(pushProcess.getTempBatchNo());
            pushProcess.setLastUsedBatchNo(pushProcess.getCurrentBatchNo());
            pushProcess.setCurrentTotalSize(fileSize);
        } else {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            pushProcess.setCurrentTotalSize(fileSize + pushProcess.getCurrentTotalSize());
        }
    }

    // 从ISMC获取文件，文件过小时稍等后重试
    private byte[] reGetFileBytesFromIsmc(JSONArray orderNoJson, int retryTime) throws Exception {
        // Each attempt asks the download center with a new random id and waits 30 ms after a short
        // result.
        for (int i = 0; i < retryTime; i++) {
            String uuid = UUID.randomUUID().toString();
            InputStream is = DownLoadCenterHelper.getFileFromIsmc(uuid, orderNoJson);
            byte[] bytes = streamToByteArray(is);
            // More than 1000 bytes is accepted; exactly 1000 bytes counts as too small.
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            } else {
                sleep();
            }
        }
        return new byte[]{};
    }

    /**
     * 下载到本地文件
     */
    private void downloadFile(DynamicObject invoice, String ofdUrl, String fileType, PushProcessDTO pushProcess) {
        // A blank URL only makes sure the folders of the last used batch exist and marks that
        // batch as used; no error is recorded here, since missing URLs are recorded by queryUrl.
        if (StringUtils.isBlank(ofdUrl)) {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            return;
        }
        byte[] fileByteArray = null;
        // A local copy recorded in sim_vatinvoice_file for the same invoice number and file type
        // is preferred over the remote URL.
        DynamicObject invoiceFile = QueryServiceHelper.queryOne("sim_vatinvoice_file", "localfileurl", new QFilter("invoiceno", "=", invoice.getString("invoiceno"))
                .and("filetype", "=", fileType).toArray());
        if (invoiceFile != null && StringUtils.isNotBlank(invoiceFile.getString("localfileurl"))) {
            try {
                fileByteArray = streamToByteArray(DownLoadCenterHelper.getLocalInputStream(invoiceFile.getString("localfileurl")));
                // A local XML file is packed into zip bytes that hold the XML under the invoice's
                // file name; a read failure leaves the bytes null.
                if (FileType.XML.getFileExtension().equals(fileType)) {
                    fileByteArray = ZipUtils.compressFileDataToZIP(fileByteArray, SendMsgEmailService.getFileName(invoice, "." + fileType));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        } else {
            // 从url获取文件流，文件过小时重试
            fileByteArray = reGetFileInputStream(ofdUrl, 2);
        }
        int fileLength;
        if (null == fileByteArray) {
            fileLength = 0;
        } else {
            fileLength = fileByteArray.length;
        }

        // Size checks run only while the downloadSizeCheck config is blank; any non-blank value
        // skips them, so even a missing file goes on with length 0.
        if (StringUtils.isBlank(ImcConfigUtil.getValue("downloadSizeCheck", "downloadSizeCheck"))) {
            LOGGER.info(String.format("%s的文件大小：%s", fileType, fileLength));

            // Non-XML files need at least 1800 bytes and XML files at least 700: a 1500-byte PDF
            // is recorded as failed, while a 1500-byte XML passes.
            if (!FileType.XML.getFileExtension().equals(fileType) && fileLength < 1800) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            } else if (fileLength < 700) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            }
        }

        // Size and batch are updated before the folders are made, so the file goes into the batch
        // chosen for it.
        recordSizeAndBatchNo(fileType, pushProcess, fileLength);
        addOrderNoMap(invoice, pushProcess);
        createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
        String fullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), fileType);
        // XML files are stored with a .zip name: the last three characters, "xml", become "zip".
        if ("xml".equals(fileType)) {
            fullName = fullName.substring(0, fullName.length() - 3) + "zip";
        }
        // With null bytes (possible only when the size check is off) the invoice is still added to
        // the batch, but no file is written.
        if (null != fileByteArray) {
            write2File(new ByteArrayInputStream(fileByteArray), fullName);
        }
    }

    private void recordSizeAndBatchNo(String fileType, PushProcessDTO pushProcess, int fileLength) {
        // A PDF may switch batches; OFD and XML only add their size to the current batch, so an
        // oversized OFD or XML never starts a new zip.
        if (FileType.PDF.getFileExtension().equals(fileType)) {
            // PDF文件决定批次号，其余文件沿用当前批次
            resetBatchNoAndSize(pushProcess, fileLength);
        } else {
            pushProcess.setCurrentTotalSize(fileLength + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * Unlike the download-center retry, this returns the last attempt's bytes even when they are
     * short or null, and the size check in the caller decides.
     */
    private byte[] reGetFileInputStream(String ofdUrl, int retryTime) {
        byte[] bytes = null;
        for (int i = 0; i < retryTime; i++) {
            bytes = getBytesFromUrl(ofdUrl);
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            } else {
                sleep();
            }
        }
        return bytes;
    }

    private void sleep() {
        try {
            // A 30 ms pause; an interrupt ends it early and is otherwise ignored.
            Thread.sleep(30);
        } catch (InterruptedException ignored) {
        }
    }

    private byte[] getBytesFromUrl(String ofdUrl) {
        InputStream inputStream;
        try {
            // Any failure to open or read the URL is logged and turned into null, which the caller
            // treats as an empty download.
            inputStream = DownLoadCenterHelper.getInputStream(ofdUrl);
            return streamToByteArray(inputStream);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    private void addOrderNoMap(DynamicObject invoice, PushProcessDTO pushProcess) {
        Map<String, Set<Object>> orderNoMap = pushProcess.getOrderNoInovicePkListMap();
        // Maps the current batch number to the set of invoice primary keys that zipFileAndSend
        // later mails; the set ignores the same invoice added again for its second or third file.
        Set<Object> invoicePks = orderNoMap.computeIfAbsent(pushProcess.getCurrentBatchNo(), k -> new HashSet<>());
        invoicePks.add(invoice.getPkValue());
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
    }

    private static byte[] streamToByteArray(InputStream is) throws Exception {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks until the end of the stream; the input stream is closed in the
            // finally block even when reading fails.
            while ((len = is.read(buffer)) != -1) {
                // 将字节数组写入到ByteArrayOutputStream中
                bos.write(buffer, 0, len);
            }
            // 返回字节数组
            return bos.toByteArray();
        } finally {
            if (null != is) {
                is.close();
            }
        }
    }

    private String getFileFullName(DynamicObject invoice, String batchNo, String fileType) {
        String baseDirectory = BASE_TEMP_DIRECTORY + File.separator + batchNo + File.separator + fileType;
        File file = new File(baseDirectory);
        if (!file.exists()) {
            boolean isSuccess = file.mkdirs();
            LOGGER.info("" + isSuccess);
        }
        // The file name comes from the shared mail service with the dotted extension, so files in
        // the folder match the names used elsewhere for the same invoice.
        String fileName = SendMsgEmailService.getFileName(invoice, "." + fileType);
        return baseDirectory + File.separator + fileName;
    }

    private void write2File(InputStream input, String fileFullName) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            File file = new File(fileFullName);
            // Creating the file first is optional, since FileOutputStream also creates or
            // truncates it; an existing file of the same name is overwritten.
            if (!file.exists()) {
                boolean isSuccess = file.createNewFile();
                LOGGER.info("" + isSuccess);
            }
            in = new BufferedInputStream(input);
            out = new BufferedOutputStream(new FileOutputStream(fileFullName));
            int len = -1;
            byte[] b = new byte[1024];
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // A write failure is raised as a task error, unlike download failures, which are only
            // recorded.
            throw new KDBizException(e.getMessage());
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            // The caller's stream is closed as well, even though closing the buffered wrapper
            // above already closed it.
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    private void createDirectory(String orderNo, String... types) {
        // Creates the batch folder and one subfolder per type, skipping those that exist; the zip
        // step relies on these folders being present.
        File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
        if (!file.exists()) {
            file.mkdirs();
        }
        for (String type : types) {
            File ofdDirectory = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + File.separator + type);
            if (!ofdDirectory.exists()) {
                ofdDirectory.mkdir();
            }
        }
    }

    /**
     * Fills the invoice's URL fields for each file type listed in the task parameter and marks the
     * invoice for saving. A "not found" lookup is recorded in the DTO and leaves that field null;
     * any other lookup error stops the task.
     */
    private void queryUrl(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String fileTypeStr = task.getTaskParam();
        // The parameter is a comma list such as "file,pdf,xml"; names other than file, ofd, pdf
        // and xml are ignored because getFileType maps them to 0.
        String[] array = fileTypeStr.split(",");
        for (String fileTypeItem : array) {
            // file 视为 ofd
            if ("file".equals(fileTypeItem)) {
                // "file" is treated exactly like "ofd", so both its code and its field key are the
                // OFD ones.
                fileTypeItem = OFD;
            }
            int fileType = getFileType(fileTypeItem);
            if (0 != fileType) {
                String fieldKey = getFieldKey(fileTypeItem);
                String url = null;
                try {
                    url = InvoiceQueryControl.queryUrl(invoice, fileType);
                } catch (KDBizException e) {
                    // Only a message containing "未查询到" counts as "no URL"; the invoice number is
                    // recorded under that type, and the field below is set to null, overwriting
                    // any earlier URL.
                    if (String.valueOf(e.getMessage()).contains("未查询到")) {
                        pushProcess.addNoUrlInvoiceNo(fileTypeItem, invoice.getString("invoiceno"));
                    } else {
                        throw e;
                    }
                }
                invoice.set(fieldKey, url);
            }
        }
        // The ofdstatus field is set to "1" even when some lookups found no URL.
        invoice.set("ofdstatus", "1");
        needUpdateInvoicesMap.put(invoice.getPkValue(), invoice);
    }

    /**
     * Case-insensitive name to code mapping passed to InvoiceQueryControl.queryUrl: xml 3, pdf 2,
     * ofd 1, anything else 0, which skips the type.
     */
    private int getFileType(String typeName) {
        if (XML.equalsIgnoreCase(typeName)) {
            return 3;
        } else if (PDF.equalsIgnoreCase(typeName)) {
            return 2;
        } else if (OFD.equalsIgnoreCase(typeName)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Field on the invoice that stores the URL; any name other than xml or pdf maps to the OFD
     * field "fileurl".
     */
    private String getFieldKey(String typeName) {
        if (XML.equalsIgnoreCase(typeName)) {
            return "xmlfileurl";
        } else if (PDF.equalsIgnoreCase(typeName)) {
            return "pdffileurl";
        } else {
            return "fileurl";
        }
    }
}
