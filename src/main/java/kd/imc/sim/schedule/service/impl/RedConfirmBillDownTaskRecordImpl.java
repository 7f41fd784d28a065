/*
 * Keeps the record of one red confirmation bill download run in sim_red_down_record. The call
 * order is saveRedConfirmBillDownTaskRecord when the run starts, then the
 * saveRedConfirmBillDownItem overloads as pages or single bills arrive, and
 * updateRedConfirmBillDownTaskRecord at the end. All of them share the DynamicObject returned by
 * the first call. Each item call appends rows to the record's "items" entry and writes the whole
 * record straight away.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;

/**
 * 红字确认单下载任务记录（sim_red_down_record）：一次下载一条记录，明细记录每张确认单的下载结果
 */
public class RedConfirmBillDownTaskRecordImpl {

    public static final String ENTITY = "sim_red_down_record";

    /** 下载中 */
    public static final String STATUS_RUNNING = "2";

    /**
     * Private constructor: every member is static.
     */
    private RedConfirmBillDownTaskRecordImpl() {
    }

    /** 下载开始时创建任务记录 */
    public static DynamicObject saveRedConfirmBillDownTaskRecord(String taskId, AllEleRedConfirmDownLoadRequestDTO request, boolean isLqpt) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        record.set("taskid", taskId);
        record.set("orgid", request.getOrgId());
        record.set("salertaxno", request.getSalerTaxNo());
        record.set("buyertaxno", request.getBuyerTaxNo());
        record.set("identity", request.getIdentity());
        record.set("startdate", request.getStartDate());
        record.set("enddate", request.getEndDate());
        // channel tells the two download routes apart: "lqpt" when isLqpt is true, "allele"
        // otherwise.
        record.set("channel", isLqpt ? "lqpt" : "allele");
        // The run starts in STATUS_RUNNING ("2") until updateRedConfirmBillDownTaskRecord writes
        // "0" or "1".
        record.set("status", STATUS_RUNNING);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        // The record is saved here so that later calls can use update on it.
        ImcSaveServiceHelper.save(record);
        return record;
    }

    /**
     * 下载结束时更新任务记录
     *
     * @param status    "0" 失败，"1" 完成
     * @param downCount 税局返回总数
     * @param successCount 入库条数
     */
    public static void updateRedConfirmBillDownTaskRecord(DynamicObject record, String status, int downCount, int successCount) {
        // downCount and successCount are written as given; nothing checks that successCount is at
        // most downCount.
        record.set("status", status);
        record.set("downcount", downCount);
        record.set("successcount", successCount);
        record.set("endtime", new Date());
        // Update rather than save, because the record was already stored when the run started.
        ImcSaveServiceHelper.update(record);
    }

    /** 记录一张确认单的明细下载结果（明细为空或失败时记失败原因） */
    public static void saveRedConfirmBillDownItem(DynamicObject record, AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail,
            String redConfirmBillNo) {
        // Success needs a non-null response, getSuccess exactly Boolean.TRUE and non-null data; a
        // null getSuccess counts as failure.
        boolean success = detail != null && Boolean.TRUE.equals(detail.getSuccess()) && detail.getData() != null;
        // The failure reason is a fixed text when there is no response at all, and the response
        // description otherwise.
        addItem(record, redConfirmBillNo, success, success ? "" : (detail == null ? "明细查询无返回" : detail.getDescription()));
        ImcSaveServiceHelper.update(record);
    }

    /** 记录一页已下载的确认单表头 */
    public static void saveRedConfirmBillDownItem(DynamicObject record, List<AllEleRedConfirmDownLoadResponseDTO> list) {
        // Each header in the page is recorded as downloaded with an empty reason. The record is
        // written once per page, not once per header.
        for (AllEleRedConfirmDownLoadResponseDTO data : list) {
            addItem(record, data.getRedConfirmBillNo(), true, "");
        }
        ImcSaveServiceHelper.update(record);
    }

    private static void addItem(DynamicObject record, String number, boolean success, String msg) {
        // Rows only pile up on the in-memory record; callers must write the record, as both public
        // item methods do.
        DynamicObjectCollection items = record.getDynamicObjectCollection("items");
        DynamicObject item = items.addNew();
        item.set("redconfirmbillno", number);
        item.set("downstatus", success ? "1" : "0");
        // A null message becomes an empty string. Other messages are cut with
        // GBKUtils.cutGBKString to a limit of 255.
        item.set("failreason", msg == null ? "" : GBKUtils.cutGBKString(msg, 255));
        item.set("downtime", new Date());
    }
}
