/*
 * Builds history-invoice import tasks in "sim_his_inv_data_import": one task per enterprise, each
 * with one waiting detail row for every month and invoice-type pair. setBaseData fills the header,
 * and getHistoryImportTaskData builds one unsaved task with its rows. The save methods loop over
 * the chosen enterprises and save all tasks in one batch.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;

/**
 * 历史发票数据同步任务（sim_his_inv_data_import）：按企业生成任务，每个开票月份、发票种类一行明细
 */
public class HistoryInvoiceDataImportService {

    public static final String ENTITY = "sim_his_inv_data_import";
    /** 导入方式：1 接口获取，2 文件导入 */
    public static final String IMPORT_INTERFACE = "1";
    /** 执行状态：0 待执行 */
    public static final String STATUS_WAIT = "0";

    private HistoryInvoiceDataImportService() {
    }

    /** 任务头：批次号、企业、组织、数据类型、发票种类、导入方式、待执行 */
    public static void setBaseData(DynamicObject task, String dataType, String invoiceType, String importMethod, DynamicObject epInfo) {
        // Each call gets a new batch number, "HIS" followed by UUID.next().
        task.set("billno", "HIS" + UUID.next());
        task.set("epinfo", epInfo);
        // The org is copied from the enterprise only when the enterprise and its org are present.
        if (epInfo != null && epInfo.get("org") != null) {
            task.set("org", epInfo.get("org"));
        }
        task.set("datatype", dataType);
        task.set("invoicetype", invoiceType);
        task.set("importmethod", importMethod);
        task.set("executionstatus", STATUS_WAIT);
        // Creator and create time come from the current request user and the server clock.
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
    }

    /**
     * 接口获取任务（未保存）：每个月份（yyyy-MM）与发票种类（逗号分隔，空为不限）一行明细
     */
    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType, String downloadChannel,
                                                         String issueAccount, List<String> dateRangeList) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        setBaseData(task, dataType, invoiceType, IMPORT_INTERFACE, epInfo);
        // A blank channel is stored as a single space, not as empty or null.
        task.set("downloadchannel", StringUtils.isBlank(downloadChannel) ? " " : downloadChannel);
        task.set("issueaccount", issueAccount);
        // A blank invoiceType gives one "" type, so each month still gets a single row. Otherwise
        // the value is split on commas and blanks are dropped, so "A,B,," gives [A, B].
        List<String> types = StringUtils.isBlank(invoiceType) ? Arrays.asList("")
                : Arrays.stream(invoiceType.split(",")).filter(StringUtils::isNotBlank).collect(java.util.stream.Collectors.toList());
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        // A null month list gives a task with no rows. Two months with types A and B give four
        // rows, ordered month first.
        for (String month : dateRangeList == null ? new ArrayList<String>() : dateRangeList) {
            for (String type : types) {
                DynamicObject entry = entries.addNew();
                entry.set("detailinvoicedate", month);
                entry.set("detailinvoicetype", type);
                entry.set("detailexecutionstatus", STATUS_WAIT);
                entry.set("detailfailreason", "");
            }
        }
        return task;
    }

    /** 每个所选企业（多选基础资料行的 fbasedataId）生成并保存接口获取任务 */
    public static void saveHistoryImportTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType, String downloadChannel,
                                                 String issueAccount, List<String> dateRangeList) {
        List<DynamicObject> tasks = new ArrayList<>(epInfos.size());
        for (DynamicObject row : epInfos) {
            // Uses the row's fbasedataId object when there is one, otherwise the row itself as the
            // enterprise.
            DynamicObject epInfo = row.getDynamicObject("fbasedataId") != null ? row.getDynamicObject("fbasedataId") : row;
            tasks.add(getHistoryImportTaskData(epInfo, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList));
        }
        ImcSaveServiceHelper.save(tasks);
    }

    /** 发票文件下载任务：与接口获取任务相同的明细，按数据类型区分 */
    public static void saveInvoiceFileDownloadTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType,
                                                       String downloadChannel, String issueAccount, List<String> dateRangeList) {
        // Delegates completely: dataType is the only difference, and importmethod is still set to
        // interface.
        saveHistoryImportTaskData(epInfos, dataType, invoiceType, downloadChannel, issueAccount, dateRangeList);
    }
}
