/*
 * Runs as a scheduled job that e-mails pending invoices in batches. It loads mail-timing records
 * created from the start of the day 31 days ago up to now with pushstatus "0", and groups their
 * invoices by seller tax number, the configured grouping fields and each buyer address. For every
 * group it builds an ordered task list (URL queries, file downloads, then one send task) and runs
 * it against a single PushProcessDTO that tracks batch numbers, running zip size and download
 * errors. Files are written under per-batch folders, zipped and sent, the records are set to
 * pushstatus "1", and the temporary files are deleted.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.dto.InvoicePushTaskDTO;
import kd.imc.bdm.common.dto.PushProcessDTO;
import kd.imc.bdm.common.helper.DeviceHelper;
import kd.imc.bdm.common.helper.DownLoadCenterHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.InvoiceMailTimingHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

import org.apache.commons.io.FileUtils;

/**
 * 邮箱批量定时发送定时任务
 */
public class InvoiceMailTimingTask extends AbstractTask {

    private static Log LOGGER = LogFactory.getLog(InvoiceMailTimingTask.class);

    private static String OFD = "ofd";

    private static String PDF = "pdf";

    private static String XML = "xml";

    /**
     * Relative root for the per-batch work folders and zip files, so it resolves against the
     * process working directory.
     */
    private static String BASE_TEMP_DIRECTORY = "imcsimpushinvoice";

    private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("invoiceMailTimingTask start");
        // The window runs from midnight 31 days before the run up to the current moment.
        Date startDate = DateUtils.getDayStart(DateUtils.addDay(new Date(),-31));
        Date endDate = new Date();
        // 查询设定的一个月内未发送的发票
        QFilter qFilter = new QFilter("createtime", ">=", startDate).
                and("createtime", "<=", endDate).and("pushstatus", "=", "0");
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma(InvoiceMailTimingHelper.tabId, false);
        // Records are loaded newest first, and that order decides the order of invoices within
        // each group.
        DynamicObject[] mailtimings = BusinessDataServiceHelper.load(InvoiceMailTimingHelper.tabId, selectProperties,
                qFilter.toArray(), "createtime desc");
        // With nothing pending the task returns here, so the end log line is not written.
        if (null == mailtimings || 0 == mailtimings.length) {
            return;
        }

        // 匹配对应的规则map
        Map<String, DynamicObject[]> invoiceGroupMap =groupbyRule(mailtimings);
        // 准备下载到服务器中的文件并且发送邮件
        batchSendEmail(invoiceGroupMap);
        LOGGER.info("invoiceMailTimingTask end");
    }

    /**
     * Builds a group key per invoice from its field values, then one map entry per buyer address.
     * Invoices that cannot be loaded or have no address are set to pushstatus "1" at once and are
     * left out of every group.
     */
    private Map<String, DynamicObject[]> groupbyRule(DynamicObject[] mailtimings) {
        Map<String, List<DynamicObject>> mailsGroupMap = new HashMap<>(8);
        Set<String> keys = new HashSet<>();
        keys.add("salertaxno");
        for (DynamicObject mail : mailtimings) {
            // The rule string is comma separated. Blank entries and "buyeremail" are skipped
            // because addresses are appended to the key separately below.
            for (String rule : mail.getString("mailsendgrouprule").split(",")) {
                if (!StringUtils.isBlank(rule) && !"buyeremail".equals(rule)) {
                    keys.add(rule);
                }
            }
            String uniqKey = "";
            DynamicObject invoice;
            try {
                // A load failure is read as a deleted invoice: the record is closed with
                // pushstatus "1" and saved, so later runs do not pick it up again.
                invoice = BusinessDataServiceHelper.loadSingle(mail.getLong("invoiceid"), "sim_vatinvoice");
            } catch (Exception e) {
                // 发票已被删除
                LOGGER.error("发票号码{}已被删除", mail.getString("invoiceno"), e);
                mail.set("pushstatus","1");
                ImcSaveServiceHelper.update(mail);
                continue;
            }
            String mails = invoice.getString("buyeremail");
            // Field values are joined with "_", and fields the invoice entity lacks are skipped.
            // For example, seller tax number "A" and a rule field holding "B" give "A_B" or "B_A",
            // because a HashSet does not fix the key order.
            for (String key : keys) {
                if (!DynamicObjectUtil.checkDynamicObjectHasField(invoice, key)) {
                    LOGGER.info(invoice.getDataEntityType().getName() + "is not has field" + key);
                    continue;
                }
                if (StringUtils.isBlank(uniqKey)) {
                    uniqKey = invoice.getString(key);
                    continue;
                }
                uniqKey = uniqKey + "_" + invoice.getString(key);
            }

            if (!StringUtils.isBlank(mails)) {
                // Each address separated by ";" gets its own group, so an invoice addressed to
                // "x@a;y@b" goes into two groups and is sent twice. The separator "●◆■" is placed
                // between the field key and the address.
                for (int i = 0; i < mails.split(";").length; i++) {
                    String mailUniqKey = uniqKey + "●◆■" + mails.split(";")[i];
                    List<DynamicObject> invoiceList;
                    if (mailsGroupMap.containsKey(mailUniqKey)) {
                        invoiceList = mailsGroupMap.get(mailUniqKey);
                    } else {
                        invoiceList = new ArrayList<>(1);
                    }
                    invoiceList.add(invoice);
                    mailsGroupMap.put(mailUniqKey, invoiceList);
                }
            } else {
                // The record is closed even though nothing was sent, so an invoice without an
                // address is not retried.
                LOGGER.error("发票号码{}没有邮箱", mail.getString("invoiceno"));
                mail.set("pushstatus","1");
                ImcSaveServiceHelper.update(mail);
            }
        }

        // Converts the lists to arrays, keeping the full key, address included.
        Map<String, DynamicObject[]> invoiceGroupMaps = new HashMap<>(mailsGroupMap.size());
        for (Map.Entry<String, List<DynamicObject>> entry : mailsGroupMap.entrySet()) {
            DynamicObject[] invoiceArray = new DynamicObject[entry.getValue().size()];
            for (int i = 0 ; i < entry.getValue().size() ; i++) {
                invoiceArray[i] = entry.getValue().get(i);
            }
            LOGGER.info("邮箱批量定时发送分组key：{}", entry.getKey());
            invoiceGroupMaps.put(entry.getKey(),invoiceArray);
        }
        return invoiceGroupMaps;
    }

    /**
     * 批量发送邮件
     */
    private void batchSendEmail(Map<String, DynamicObject[]> invoiceGroupMap) {
        for (Map.Entry<String, DynamicObject[]> entry : invoiceGroupMap.entrySet()) {
            DynamicObject[] invoices = entry.getValue();
            if (null == invoices || invoices.length == 0) {
                continue;
            }
            // Takes the last segment after the separator as the address. If the field key was
            // empty the first segment is "", and the last segment is still the address.
            String mail = Arrays.stream(entry.getKey().split("●◆■")).reduce((first, second) -> second).orElse(null);
            downAndSendEmial(invoices, mail);
        }
    }

    /**
     * Handles one group end to end. Query tasks come first, then one download task per invoice,
     * then a single send task. All of them share one PushProcessDTO, so batch numbers and sizes
     * carry over from task to task.
     */
    private void downAndSendEmial(DynamicObject[] invoices, String email) {
        ArrayList<InvoicePushTaskDTO> task = new ArrayList<>();
        // This batch number is used only as the order number of the query tasks; file batches get
        // their own values below.
        String queryOrderNo = UUID.getBatchNumber();
        Map<Object, DynamicObject> invoicePkMap = new HashMap<>();
        // 2.1，添加所有相关的查询URL的任务
        addQueryUrlTask(task, queryOrderNo, invoices);
        // 2.2，添加所有相关的下载文件的任务
        addDownloadTask(task, invoices, email, invoicePkMap);
        Map<Object, DynamicObject> needUpdateInvoicesMap = new HashMap<>();
        PushProcessDTO pushProcess = new PushProcessDTO();
        try {
            getZipFileLimit(invoicePkMap, pushProcess);
            // Every task gets a fresh UUID as tempBatchNo, the folder a download switches to if
            // the size limit is exceeded. lastUsedBatchNo is seeded only once, from the first
            // task, so all files share that first batch until the limit forces a switch.
            for (int i = 0; i < task.size(); i++) {
                InvoicePushTaskDTO o = task.get(i);
                String orderNo = UUID.randomUUID();
                pushProcess.setTempBatchNo(orderNo);
                if (StringUtils.isBlank(pushProcess.getLastUsedBatchNo())) {
                    pushProcess.setLastUsedBatchNo(orderNo);
                }
                excutePushTask(needUpdateInvoicesMap, o, invoicePkMap, pushProcess);
            }
        } catch (MsgException e) {
            LOGGER.error("invoiceMailTimingTask" + e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.error("invoiceMailTimingTask" + e.getMessage(), e);
        }
        // Saves the invoices that queryUrl updated, even when sending failed, so URLs already
        // found are kept.
        if (needUpdateInvoicesMap.size() > 0) {
            ArrayList<DynamicObject> list = new ArrayList<>(needUpdateInvoicesMap.values());
            ImcSaveServiceHelper.update(list);
        }

        // 2.4 删除无用文件，目录
        deleteFileAndDirectory(pushProcess);
    }

    /**
     * Only all-e-invoice types get a query task. It lists the file types still missing, for
     * example "ofd,pdf" when only xmlfileurl is filled. OFD is judged by ofdstatus rather than by
     * a URL field.
     */
    private void addQueryUrlTask(List<InvoicePushTaskDTO> totalTask, String orderNo, DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            List<String> fileTypeStr = new ArrayList<>(1);
            if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                if (StringUtils.isBlank(invoice.get("xmlfileurl"))) {
                    fileTypeStr.add(XML);
                }
                if (StringUtils.isBlank(invoice.get("ofdstatus"))) {
                    fileTypeStr.add(OFD);
                }
                if (StringUtils.isBlank(invoice.get("pdffileurl"))) {
                    fileTypeStr.add(PDF);
                }
            }
            if (CollectionUtils.isEmpty(fileTypeStr)) {
                continue;
            }
            // Task type "1" dispatches to queryUrl, with the file types as its parameter.
            InvoicePushTaskDTO task = new InvoicePushTaskDTO("1", String.join(",", fileTypeStr), invoice.getPkValue(), orderNo);
            totalTask.add(task);
        }
    }

    /**
     * Registers every invoice in invoicePkMap, which later steps use to resolve primary keys, and
     * queues a type "2" download task for each one.
     */
    private void addDownloadTask(List<InvoicePushTaskDTO> totalTask, DynamicObject[] invoices, String email, Map<Object, DynamicObject> invoicePkMap) {
        // 2.1，添加下载所有文件的任务
        int size = invoices.length;
        Map<String, List<Object>> orderNoInvoicePkMap = new HashMap<>();
        for (int i = 0; i < size; i++) {
            Object needDownloadInvoicePk = invoices[i].getPkValue();
            // 将对应的信息存入
            invoicePkMap.put(invoices[i].getPkValue(), invoices[i]);
            InvoicePushTaskDTO task = new InvoicePushTaskDTO("2", null, needDownloadInvoicePk, null);
            totalTask.add(task);
        }

        // The single type "3" send task carries the address. The map given to it here is created
        // empty in this method.
        InvoicePushTaskDTO sendTask = new InvoicePushTaskDTO("3", null, null, null);
        sendTask.setEmail(email);
        sendTask.setOrderNoInovicePkListMap(orderNoInvoicePkMap);
        totalTask.add(sendTask);
    }

    /**
     * Sets the zip size limit from the mail setting matched to the first invoice in the map. Only
     * one iteration runs, because of the break when i is 1.
     */
    private void getZipFileLimit(Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        DynamicObject emailObject = null;
        long org = 0L;
        int i = 0;
        for (Map.Entry<Object, DynamicObject> entry : invoicePkMap.entrySet()) {
            i++;
            DynamicObject invoice = entry.getValue();
            // The org id is kept for the system-parameter lookup below.
            org = invoice.getDynamicObject("orgid").getLong("id");
            try {
                String mailSettingPk = SendMsgEmailService.matchMailSettingByInvoice(invoice);
                // When no mail setting matches, the loop stops with emailObject still null, and
                // the 30 MiB default applies.
                if (null == mailSettingPk) {
                    break;
                }
                emailObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(mailSettingPk),"bdm_mail");
            } catch (Exception e) {
                LOGGER.info(e.getMessage(), e);
            }
            if (i == 1) {
                break;
            }
        }

        // 如果开启了附件发送则用系统参数对应的
        if (null == emailObject) {
            LOGGER.info("noEmailConfig");
            pushProcess.setZipFileLimit(30 * 1024 * 1024);
            return;
        } else {
            if (emailObject.getBoolean("attachementsend")) {
                // The parameter counts megabytes and is accepted only from 1 to 10. For example, 5
                // gives 5 * 1024 * 1024 = 5,242,880 bytes, while 0 or 20 falls back to 10 MiB.
                int size = (Integer) SystemParameterHelper.getInvsmParameterValue(org, "mail_attachement_size");
                if (size <= 10 && size > 0) {
                    pushProcess.setZipFileLimit(size * 1024 * 1024);
                } else {
                    pushProcess.setZipFileLimit(10 * 1024 * 1024);
                }
                LOGGER.info("attachementsend");
                pushProcess.setSendAttachement(true);
            } else {
                LOGGER.info("noEmailConfigattachementsend");
                pushProcess.setZipFileLimit(30 * 1024 * 1024);
            }
        }
    }

    /**
     * Dispatches on the task type: "1" queries URLs, "2" downloads files, "3" zips and sends.
     * Unknown types are ignored.
     */
    private void excutePushTask(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task,
                                Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // 1.获取任务类型
        String taskType = task.getTaskType();
        // 2.调用对应类型的处理代码
        switch (taskType) {
            case "1":
                queryUrl(needUpdateInvoicesMap, task, invoicePkMap, pushProcess);
                break;
            case "2":
                downloadFile(task, invoicePkMap, pushProcess);
                break;
            case "3":
                // 如果存在下载出错的（文件很小），不再进行压缩和邮箱发送
                if (pushProcess.getErrorCount() > 0) {
                    return;
                }
                // Sending is skipped when any download was flagged as an error, so those records
                // keep pushstatus "0" and are picked up again by the next run. If zipFileAndSend
                // throws, the records are not marked either.
                PushInvoiceTask.zipFileAndSend(task, pushProcess, invoicePkMap);
                markMailTimingSendSuccess(pushProcess, invoicePkMap);
                break;
            default:
                break;
        }
    }

    /**
     * Marks every record as sent for each invoice in every used batch. All of an invoice's
     * mail-timing rows are reloaded and set to "1", including rows outside this group, and they
     * are saved in one update.
     */
    public static void markMailTimingSendSuccess(PushProcessDTO pushProcess, Map<Object, DynamicObject> invoicePkMap) {
        String[] orderNos = pushProcess.getUsedBatchNo().toArray(new String[0]);
        // 根据发票id查到对应的发送数据，标记状态
        List<DynamicObject> mailTimingList = new ArrayList<>();
        // Batch numbers come from usedBatchNo; their invoice keys come from the map that
        // addOrderNoMap fills.
        for (String orderNo : orderNos) {
            Map<String, Set<Object>> orderMap = pushProcess.getOrderNoInovicePkListMap();
            Set<Object> invoicePks = orderMap.get(orderNo);
            ArrayList<DynamicObject> invoiceList = new ArrayList<>();
            for (Object invoicePk : invoicePks) {
                DynamicObject invoice = invoicePkMap.get(invoicePk);
                invoiceList.add(invoice);
            }
            for (DynamicObject invoice : invoiceList) {
                QFilter qFilter = new QFilter("invoiceid", "=", invoice.getPkValue());
                DynamicObject[] mailTimings = BusinessDataServiceHelper.load(InvoiceMailTimingHelper.tabId,"id,pushstatus", qFilter.toArray());
                for (DynamicObject mailTiming : mailTimings) {
                    mailTiming.set("pushstatus","1");
                    mailTimingList.add(mailTiming);
                }
            }
        }
        ImcSaveServiceHelper.update(mailTimingList);
    }


    /**
     * 进行查询url，准备下载
     */
    private void queryUrl(Map<Object, DynamicObject> needUpdateInvoicesMap, InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // 1.获取发票相关信息
        Object invoicePk = task.getInvoicePk();
        // Queries each listed type in turn and writes the URL into the matching field of the
        // shared invoice object.
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        // 2.按文件类型逐个查询
        String fileTypeStr = task.getTaskParam();
        String[] array = fileTypeStr.split(",");
        for (String s : array) {
            // The type "file" is treated as "ofd".
            if ("file".equals(s)) {
                s = "ofd";
            }
            // 2.1，查询对应的URL信息
            int fileType = getFileType(s);
            // 2.1.1 ,查询URL
            if (0 != fileType) {
                String fieldKey = getFieldKey(s);
                String url = null;
                try {
                    // A "not found" business error is recorded per type and leaves url null, so
                    // the field is overwritten with null. Any other business error is rethrown and
                    // ends the group's task run.
                    url = InvoiceQueryControl.queryUrl(invoice, fileType);
                } catch (KDBizException e) {
                    if (String.valueOf(e.getMessage()).contains("未查询到")) {
                        pushProcess.addNoUrlInvoiceNo(s, invoice.getString("invoiceno"));
                    } else {
                        throw e;
                    }
                }
                invoice.set(fieldKey, url);
            }
        }
        // ofdstatus becomes "1" after the query whatever the results, so addQueryUrlTask no longer
        // requests OFD for this invoice.
        invoice.set("ofdstatus", "1");
        needUpdateInvoicesMap.put(invoice.getPkValue(), invoice);
    }

    /**
     * Maps an extension to the numeric file type passed to InvoiceQueryControl.queryUrl: xml 3,
     * pdf 2, ofd 1. Anything else gives 0, which means no query.
     */
    private int getFileType(String s) {
        int fileType;
        if ("xml".equalsIgnoreCase(s)) {
            fileType = 3;
        } else if ("pdf".equalsIgnoreCase(s)) {
            fileType = 2;
        } else if ("ofd".equalsIgnoreCase(s)) {
            fileType = 1;
        } else {
            fileType = 0;
        }
        return fileType;
    }

    /**
     * OFD, like any other type that is not xml or pdf, is stored in "fileurl".
     */
    private String getFieldKey(String s) {
        String fieldKey;
        if ("xml".equalsIgnoreCase(s)) {
            fieldKey = "xmlfileurl";
        } else if ("pdf".equalsIgnoreCase(s)) {
            fieldKey = "pdffileurl";
        } else {
            fieldKey = "fileurl";
        }
        return fieldKey;
    }


    /**
     * Removes each used batch folder with its contents, then that batch's zip. An error on one
     * batch is logged and the rest are still processed.
     */
    private void deleteFileAndDirectory(PushProcessDTO pushProcess) {
        Set<String> usedBatchNo = pushProcess.getUsedBatchNo();
        String[] orderNoArray = usedBatchNo.toArray(new String[0]);
        for (String orderNo : orderNoArray) {
            try {
                // 删除文件和目录
                File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
                // The folder is emptied first because File.delete removes only empty directories.
                if (file.exists() && file.isDirectory()) {
                    FileUtils.cleanDirectory(file);
                    if (file.exists()) {
                        boolean delete = file.delete();
                        LOGGER.info(String.format("目录:%s删除%s", orderNo, delete));
                    }
                }
                // 删除压缩包
                File zipFile = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + ".zip");
                if (zipFile.exists()) {
                    boolean delete = zipFile.delete();
                    LOGGER.info(String.format("压缩包:%s删除成功,%s", orderNo, delete));
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }


    }

    /**
     * 下载发票文件
     */
    private void downloadFile(InvoicePushTaskDTO task, Map<Object, DynamicObject> invoicePkMap, PushProcessDTO pushProcess) {
        // 1.获取基础数据
        Object invoicePk = task.getInvoicePk();
        DynamicObject invoice = invoicePkMap.get(invoicePk);
        String invoiceOrderNo = invoice.getString("orderno");
        // For all-e-invoice types the PDF, OFD and XML URLs are downloaded in that order. Only the
        // PDF can move to a new batch, so the other two files follow it into the same folder.
        String invoiceType = invoice.getString("invoicetype");
        // 2.下载发票
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 2.1 若是数电发票，则需要下载三个文件
            downloadFile(invoice, invoice.getString("pdffileurl"), FileType.PDF.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("fileurl"), FileType.OFD.getFileExtension(), pushProcess);
            downloadFile(invoice, invoice.getString("xmlfileurl"), FileType.XML.getFileExtension(), pushProcess);
        } else {
            // 进行发票下载，记录异常，校验文件大小
            String issueSource = invoice.getString("issuesource");
            // Other invoices are fetched by order number from the download center. Their file type
            // comes from the issuing device: OFD devices give .ofd, others .pdf.
            JSONArray orderNoJson = DownLoadCenterHelper.getOrderNoJson(invoiceOrderNo);
            String ismcFileType = DeviceHelper.isOfdDevice(issueSource) ? OFD : PDF;
            byte[] bytes;
            int fileSize;
            try {
                // Two attempts are made. An empty result, or one under 1000 bytes, is raised as a
                // size error, so only the error is recorded and nothing is written or registered.
                bytes = reGetFileBytesFromIsmc(orderNoJson, 2);
                fileSize = bytes.length;
                if (fileSize < 1000) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票：%s下载的文件大小异常",
                            "PushInvoiceTask_17", "imc-sim-formplugin"), invoice.getString("invoiceno")));
                }
            } catch (Exception e) {
                // 记录错误信息，压缩未下载到文件，而不是直接压缩
                pushProcess.addDownloadErrorInvoiceNo(ismcFileType, invoice.getString("invoiceno"));
                LOGGER.error(e.getMessage(), e);
                return;
            }

            // 2.1 判断条件，是否超过size和文件数，定义压缩路径
            resetBatchNoAndSize(pushProcess, fileSize);
            // 2.2 添加至数组
            addOrderNoMap(invoice, pushProcess);
            // 2.3 记录批次和大小
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            // 3.1 创建文件目录
            String fileFullName;
            // The file goes into the ofd or pdf subfolder of the current batch, which the size
            // check above has just chosen.
            if (DeviceHelper.isOfdDevice(issueSource)) {
                createDirectory(pushProcess.getCurrentBatchNo(), OFD);
                fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.OFD.getFileExtension());
            } else {
                createDirectory(pushProcess.getCurrentBatchNo(), PDF);
                fileFullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), FileType.PDF.getFileExtension());
            }

            // A write failure throws a KDBizException that ends the group's task run.
            write2File(new ByteArrayInputStream(bytes), fileFullName);
        }

    }

    /**
     * Decides which batch a file joins. For example, with a limit of 10,485,760 and a running
     * total of 9,000,000, a 2,000,000-byte file gives 11,000,000, which is over the limit. It
     * moves to tempBatchNo, that becomes lastUsedBatchNo, and the total restarts at 2,000,000.
     */
    private void resetBatchNoAndSize(PushProcessDTO pushProcess, int fileSize) {
        // A single file larger than the limit still gets a batch of its own rather than being
        // refused.
        if ((pushProcess.getCurrentTotalSize() + fileSize) > (pushProcess.getZipFileLimit())) {
            // 超限了只能重置
            pushProcess.setCurrentBatchNo(pushProcess.getTempBatchNo());
            pushProcess.setLastUsedBatchNo(pushProcess.getCurrentBatchNo());
            pushProcess.setCurrentTotalSize(fileSize);
        } else {
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            pushProcess.setCurrentTotalSize(fileSize + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * Each attempt uses a new random request id. Exceptions from the download center are not
     * caught here but reach the caller.
     */
    private byte[] reGetFileBytesFromIsmc(JSONArray orderNoJson, int retryTime) throws Exception {
        for (int i = 0; i < retryTime; i++) {
            String uuid = java.util.UUID.randomUUID().toString();
            InputStream is = DownLoadCenterHelper.getFileFromIsmc(uuid, orderNoJson);
            byte[] bytes = streamToByteArray(is);
            // A result counts as valid only above 1000 bytes. Between attempts the method pauses
            // 30 ms.
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            }
            sleep();
        }
        // After all attempts fail it returns an empty array, which the caller's size check turns
        // into a recorded error.
        return new byte[0];
    }


    /**
     * Downloads one file of an all-e-invoice into the current batch and checks its size. Invoices
     * from the query step may have a null URL for types that were not found.
     */
    private void downloadFile(DynamicObject invoice, String ofdUrl, String fileType, PushProcessDTO pushProcess) {
        // 1.下载文件，记录大小
        if (StringUtils.isBlank(ofdUrl)) {
            // With no URL the file is skipped without an error: the last used batch is made
            // current, its folders are created and it is marked used, but the invoice is not
            // registered for that batch.
            pushProcess.setCurrentBatchNo(pushProcess.getLastUsedBatchNo());
            createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
            pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
            return;
        }
        // Null means every attempt threw; otherwise these are the bytes of the last attempt, even
        // if small.
        byte[] fileByteArray = reGetFileInputStream(ofdUrl, 2);
        // 1.1.将文件放入，更新目录和大小
        int fileLength;
        if (null == fileByteArray) {
            fileLength = 0;
        } else {
            fileLength = fileByteArray.length;
        }
        // 1.2.校验文件大小：除xml外小于1.8k视为下载失败，xml小于700字节视为下载失败
        if (StringUtils.isBlank(ImcConfigUtil.getValue("downloadSizeCheck", "downloadSizeCheck"))) {
            LOGGER.info(String.format("%s的文件大小：%s",fileType,fileLength));
            // The check runs only when the "downloadSizeCheck" setting is blank. Non-XML files
            // under 1800 bytes are errors, so a 1500-byte OFD is flagged, and XML files under 700
            // bytes are errors. A flagged file is neither written nor registered.
            if (!FileType.XML.getFileExtension().equals(fileType) && (fileLength < 1800)) {
                pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                return;
            } else {
                if (fileLength < 700) {
                    pushProcess.addDownloadErrorInvoiceNo(fileType, invoice.getString("invoiceno"));
                    return;
                }
            }
        }
        // 1.3. 将对应的附件大小进行叠加，如果超限，则用tempBatchNo
        recordSizeAndBatchNo(fileType, pushProcess, fileLength);

        // 2.添加到订单map中
        addOrderNoMap(invoice, pushProcess);

        // 3.定义文件名，下载文件放置路径创建new 目录
        createDirectory(pushProcess.getCurrentBatchNo(), OFD, PDF, XML);
        // The path has the form BASE/batch/type/name.type, and its folders are created on the way.
        String fullName = getFileFullName(invoice, pushProcess.getCurrentBatchNo(), fileType);
        // 4.如果是xml文件，以zip格式保存
        if ("xml".equals(fileType)) {
            // An XML file is saved as a zip by swapping the last three characters, so "name.xml"
            // becomes "name.zip".
            fullName = fullName.substring(0, fullName.length() - 3) + "zip";
        }
        // 5.写入文件
        if (null != fileByteArray) {
            // Null bytes can get this far only with the size check switched off. The invoice is
            // then registered but no file is written.
            write2File(new ByteArrayInputStream(fileByteArray), fullName);
        }
    }

    /**
     * Only the PDF may trigger a batch switch. OFD and XML sizes are added to the current total
     * even if that passes the limit, so they stay next to their PDF.
     */
    private void recordSizeAndBatchNo(String fileType, PushProcessDTO pushProcess, int fileLength) {
        if (FileType.PDF.getFileExtension().equals(fileType)) {
            resetBatchNoAndSize(pushProcess, fileLength);
        } else {
            pushProcess.setCurrentTotalSize(fileLength + pushProcess.getCurrentTotalSize());
        }
    }

    /**
     * Unlike the download-center variant, this returns the last attempt's bytes, possibly small or
     * null, and leaves the size judgement to the caller.
     */
    private byte[] reGetFileInputStream(String ofdUrl, int retryTime) {
        byte[] bytes = null;
        for (int i = 0; i < retryTime; i++) {
            bytes = getBytesFromUrl(ofdUrl);
            if (null != bytes && bytes.length > 1000) {
                return bytes;
            }
            sleep();
        }
        return bytes;
    }

    /**
     * Pause between retries. An interruption is swallowed, and Thread.sleep clears the thread's
     * interrupt status when it throws.
     */
    private void sleep() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Any failure is logged and returned as null, so a retry loop can go on.
     */
    private byte[] getBytesFromUrl(String ofdUrl) {
        try {
            InputStream inputStream = DownLoadCenterHelper.getInputStream(ofdUrl);
            return streamToByteArray(inputStream);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Records the invoice under the current batch. The set drops repeats, so PDF, OFD and XML of
     * one invoice count once, and the batch is also added to usedBatchNo.
     */
    private void addOrderNoMap(DynamicObject invoice, PushProcessDTO pushProcess) {
        Map<String, Set<Object>> orderNoMap = pushProcess.getOrderNoInovicePkListMap();
        Set<Object> invoicePks = orderNoMap.computeIfAbsent(pushProcess.getCurrentBatchNo(), k -> new HashSet<>());
        invoicePks.add(invoice.getPkValue());
        pushProcess.getUsedBatchNo().add(pushProcess.getCurrentBatchNo());
    }


    /**
     * 将输入流转换为byte[]字节数组
     *
     * @param is 输入流
     */
    private static byte[] streamToByteArray(InputStream is) throws Exception {
        // Copies in 1 KiB chunks and closes the input stream in finally, even when reading fails.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024];
            int len;
            while ((len = is.read(b)) != -1) {
                bos.write(b, 0, len);
            }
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
        // The file name comes from SendMsgEmailService.getFileName, given the extension with a
        // leading dot.
        String fileName = SendMsgEmailService.getFileName(invoice, "." + fileType);
        return baseDirectory + File.separator + fileName;
    }

    /**
     * InputStream输入流写入文件
     *
     * @param input        输入流
     * @param fileFullName 文件整路径
     */
    private void write2File(InputStream input, String fileFullName) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            File file = new File(fileFullName);
            // The file is created ahead of time, and FileOutputStream then overwrites any existing
            // content.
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
            // The failure is rethrown as a KDBizException, so the caller's batch processing stops.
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
            // The original stream is closed as well as the buffered wrappers, so the caller does
            // not have to close it.
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Creates BASE/orderNo and one subfolder for each given type. Folders that already exist are
     * left as they are.
     */
    private void createDirectory(final String orderNo, String... types) {
        File file = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo);
        if (!file.exists()) {
            file.mkdirs();
        }
        for (String type : types) {
            File ofdDirectory = new File(BASE_TEMP_DIRECTORY + File.separator + orderNo + File.separator + type);
            if (!ofdDirectory.exists()) {
                // mkdir, which creates one level only, is enough because the batch folder was
                // created just above.
                ofdDirectory.mkdir();
            }
        }
    }
}
