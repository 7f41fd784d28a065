/*
 * Looks up, at the tax bureau, the result of a red confirm bill upload that an async record
 * tracks. On success it copies the returned number, uuid, confirm status and entry date onto the
 * bill, clears its fail reason and deletes the async record. Callers pass the async record
 * together with its bill. A returned errcode equal to UPLOADING_CODE, tested with isUploading,
 * means there was no key to query by yet. The bill is only changed in memory here and is not saved
 * by this method, while the async record is deleted in storage at once.
 */
package kd.imc.sim.async;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.formplugin.redconfirm.RedConfirmBatchEnum;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 乐企联用渠道红字确认单上传结果查询：按异步上传记录向税局查询，查到即回写确认单并删除异步记录
 */
public class LqCombineRedConfirmQueryImpl {

    /** 税局尚未录入完成 */
    public static final String UPLOADING_CODE = "uploading";

    public AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> queryRedConfirmUploadResult(DynamicObject asyncObj, DynamicObject redConfirmBill) {
        String serialNo = asyncObj.getString("serialno");
        String uuid = asyncObj.getString("govuuid");
        // With both serial number and uuid blank there is nothing to query by, so a failed
        // response marked "uploading" is built locally and no request is sent.
        if (StringUtils.isBlank(serialNo) && StringUtils.isBlank(uuid)) {
            AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> uploading = new AllEleResponseDTO<>();
            uploading.setSuccess(false);
            uploading.setErrcode(UPLOADING_CODE);
            uploading.setDescription("红字确认单录入中");
            return uploading;
        }
        // The async record's seller tax number wins, and when it is blank the bill's is used; the
        // same number is also passed to doPost as its first argument.
        String taxNo = StringUtils.defaultIfBlank(asyncObj.getString("salertaxno"), redConfirmBill.getString("salertaxno"));
        AllEleRedConfirmItemDownLoadRequestDTO request = new AllEleRedConfirmItemDownLoadRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        request.setSalerTaxNo(taxNo);
        request.setRedConfirmBillNo(serialNo);
        request.setGovRedConfirmBillUuid(uuid);
        request.setAccount(redConfirmBill.getString("account"));
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response =
                AllEleServiceHelper.doPost(taxNo, request, AllEleRedConfirmBillUploadResponseDTO.class);
        // A null reply is handed back as null, which isUploading treats as not uploading.
        if (response == null) {
            return null;
        }
        AllEleRedConfirmBillUploadResponseDTO data = response.getData();
        // A failed or data-less reply leaves the bill and the async record untouched, so the same
        // record can be queried again later.
        if (Boolean.TRUE.equals(response.getSuccess()) && data != null) {
            redConfirmBill.set("uploadstatus", "1");
            redConfirmBill.set("number", data.getRedConfirmBillNo());
            redConfirmBill.set("govuuid", data.getGovRedConfirmBillUuid());
            redConfirmBill.set("confirmstatus", data.getRedConfirmBillStatus());
            // When the parsed entry date is null the current time is stored instead.
            Date enterDate = DateUtils.stringToDate(data.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss");
            redConfirmBill.set("uploaddate", enterDate == null ? new Date() : enterDate);
            redConfirmBill.set("failreason", "");
            // Batch status is cleared only while it still reads the uploading description; any
            // other batch state is kept.
            if (RedConfirmBatchEnum.UPLOADING.getStatusDescription().equals(redConfirmBill.getString("batchstatus"))) {
                redConfirmBill.set("batchstatus", null);
            }
            DeleteServiceHelper.delete(RedConfirmBillHelper.ASYNC_ENTITY, new kd.bos.orm.query.QFilter("id", "=", asyncObj.getPkValue()).toArray());
        }
        return response;
    }

    /** 查询结果是否表示税局仍在录入中 */
    public boolean isUploading(AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response) {
        // True for the locally built "uploading" result or any reply carrying the same errcode; a
        // null response gives false.
        return response != null && UPLOADING_CODE.equals(response.getErrcode());
    }
}
