/*
 * Collects customs declaration bills for one organisation from an external source and stores them
 * as sim_declaration_bill rows. collect builds the request from the organisation's tax number and
 * the DTO, then posts it through AllEleServiceHelper. It then adds new bills, updates existing
 * bills that have not been pushed, saves them in one batch and writes a sim_declaration_record
 * with the counts. A failed call returns early, so nothing is saved and no record is written.
 */
package kd.imc.sim.declarationbill.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.bgd.response.BgdCollectResponse;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 报关单采集：按组织税号和申报日期向报关单来源请求报关单，新报关单新增、已采集且未下推的更新，并记录采集记录
 */
public class BgdCollectService {

    /** 报关单采集接口 */
    public static final String COLLECT_PATH = "BGD_COLLECT";

    private static final String BILL = "sim_declaration_bill";

    public BgdCollectResponse collect(BgdCollectDTO dto) {
        BgdCollectResponse response = new BgdCollectResponse();
        DynamicObject org = dto.getOrg();
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(org.getLong("id"));
        // Without sale info, the tax number is null and the request is still sent with it.
        String taxNo = saleInfo == null ? null : saleInfo.getSaleTaxNo();
        JSONObject request = new JSONObject();
        request.put("request_path", COLLECT_PATH);
        request.put("source", dto.getBgdSource());
        request.put("taxNo", taxNo);
        // Null start or end dates are sent as null; other dates are sent as yyyy-MM-dd text.
        request.put("startDate", dto.getStart() == null ? null : DateUtils.format(dto.getStart(), "yyyy-MM-dd"));
        request.put("endDate", dto.getEnd() == null ? null : DateUtils.format(dto.getEnd(), "yyyy-MM-dd"));
        request.put("completeStatus", dto.getCompleteStatusCode());
        request.put("entryId", dto.getEntryid());
        AllEleResponseListDTO<JSONObject> result = AllEleServiceHelper.doPostList(taxNo, request, JSONObject.class);
        if (!Boolean.TRUE.equals(result.getSuccess())) {
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(result.getDescription() == null
                    ? ResManager.loadKDString("报关单采集失败。", "BgdCollectService_0", "imc-sim-formplugin") : result.getDescription());
            return response;
        }
        List<DynamicObject> saves = new ArrayList<>();
        int add = 0, update = 0, fail = 0;
        // A null data list counts as empty, giving a success with all counts at 0.
        for (JSONObject bgd : result.getData() == null ? new ArrayList<JSONObject>() : result.getData()) {
            String entryId = bgd.getString("entryId");
            // A row without an entryId cannot be matched to a bill, so it only raises the failure
            // count.
            if (entryId == null || entryId.trim().isEmpty()) {
                fail++;
                continue;
            }
            // The lookup is scoped to the organisation and reads only id, entryid and pushstatus,
            // which is enough to choose between insert, skip and update.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(BILL, "id,entryid,pushstatus",
                    new QFilter("entryid", "=", entryId).and("orgid", "=", org.getPkValue()).toArray());
            // No bill means a new one, counted as added. A pushstatus of "1" means the row is
            // skipped and counted nowhere, so the three counts can sum to less than the rows
            // returned.
            if (bill == null) {
                bill = BusinessDataServiceHelper.newDynamicObject(BILL);
                add++;
            } else if ("1".equals(bill.getString("pushstatus"))) {
                // 已下推开票申请单的报关单不再更新
                continue;
            } else {
                // The full bill is loaded by primary key; the lookup object carries only three
                // fields.
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL);
                update++;
            }
            for (String key : bgd.keySet()) {
                // Each response key is lowercased into a field name, for example entryId becomes
                // entryid.
                bill.set(key.toLowerCase(), bgd.get(key));
            }
            // These fields are set after the copy, so response keys with the same lowercased names
            // cannot override them.
            bill.set("entryid", entryId);
            bill.set("orgid", org.getPkValue());
            bill.set("org", org);
            bill.set("bgdsource", dto.getBgdSource());
            bill.set("collectdate", new Date());
            saves.add(bill);
        }
        // All bills are saved in one call before the record is written.
        ImcSaveServiceHelper.save(saves);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_declaration_record");
        record.set("collectorg", org);
        record.set("collector", RequestContext.get().getCurrUserId());
        record.set("collectdate", new Date());
        record.set("startdate", dto.getStart());
        record.set("enddate", dto.getEnd());
        record.set("newnums", add);
        record.set("updatenums", update);
        record.set("failnums", fail);
        ImcSaveServiceHelper.save(record);
        response.setErrorCode(ErrorType.SUCCESS.getCode());
        response.setNewBgdNums(add);
        response.setUpdateNums(update);
        response.setFailedBgdNums(fail);
        return response;
    }
}
