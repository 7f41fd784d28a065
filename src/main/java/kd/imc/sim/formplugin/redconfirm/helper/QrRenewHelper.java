/*
 * Builds a full-reversal red confirmation bill from a blue invoice for a scan-renew record, saves
 * and uploads it through the platform operation service, and records the outcome on the renew
 * record. submitRedConfirm only sets fields on the record passed in and never saves it, so the
 * caller must persist it. setFailAndSave instead reloads the record by key and writes status and
 * reason itself.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;

/**
 * 二维码扫码续开：审核时由原蓝票生成全额红冲的红字确认单并上传
 */
public class QrRenewHelper {

    public static final String RENEW_ENTITY = "sim_scan_renew_record";

    private QrRenewHelper() {
    }

    /**
     * 提交红字确认单（保存并上传），确认单流水号写入续开记录 redorderno
     *
     * @return 成功时为 null；失败时为失败结果，失败原因同时写入续开记录 reason
     */
    public static ApiResult submitRedConfirm(DynamicObject renewRecord, DynamicObject invoice) {
        // The same generated serial becomes the bill's orderno and, once the save succeeds, the
        // record's redorderno, which links the two.
        String orderNo = UUID.next();
        DynamicObject redConfirm = RedConfirmBillHelper.formatRedConfirm(invoice.getString("billno"), orderNo,
                RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode(), invoice, invoice.getString("account"));
        redConfirm.set("source", "1");
        OperationResult result = OperationServiceHelper.executeOperate("save", RedConfirmBillHelper.ENTITY,
                new DynamicObject[]{redConfirm}, null);
        if (result.isSuccess()) {
            renewRecord.set("redorderno", orderNo);
            // Upload runs only after a successful save, because it needs the saved primary key. A
            // failed save skips it, and its result falls through to the failure branch.
            result = OperationServiceHelper.executeOperate("upload", RedConfirmBillHelper.ENTITY,
                    new Object[]{redConfirm.getPkValue()}, null);
        }
        if (result.isSuccess()) {
            return null;
        }
        String msg = OperationConstant.getErrorMsg(result);
        renewRecord.set("reason", msg);
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(false);
        apiResult.setErrorCode(ErrorType.FAIL.getCode());
        apiResult.setMessage(msg);
        return apiResult;
    }

    /** 续开失败：状态置 3，原因最多 200 字，立即保存 */
    public static void setFailAndSave(Object pk, String reason) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, RENEW_ENTITY);
        if (record == null) {
            return;
        }
        record.set("status", "3");
        // A null reason is stored as null. Only text over 200 characters is cut: for example, 250
        // characters keep the first 200.
        record.set("reason", reason != null && reason.length() > 200 ? reason.substring(0, 200) : reason);
        ImcSaveServiceHelper.update(record);
    }
}
