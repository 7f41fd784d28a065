/*
 * Uploads the red confirmation bills made by the parent stage to the tax bureau, then hands the
 * bills that end up uploaded to the next stage. handleRedConfirms runs the parent's handling
 * first. It then uploads the bills not yet marked uploaded, reloads all of them to read their
 * current upload status, and calls handleUploaded with the uploaded ones. Subclasses override
 * handleUploaded to go on from there.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 负数开票申请单自动处理（下推类型 5）：生成红字确认单后上传税局
 */
public class BillAutoUploadRedConfirmHandler extends BillAutoCreateRedConfirmHandler {

    @Override
    protected void handleRedConfirms(List<DynamicObject> matchBills, List<DynamicObject> redConfirms) {
        super.handleRedConfirms(matchBills, redConfirms);
        // uploadstatus "1" marks a bill as already uploaded, so those are not sent again.
        List<DynamicObject> toUpload = redConfirms.stream().filter(r -> !"1".equals(r.getString("uploadstatus"))).collect(Collectors.toList());
        if (!toUpload.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("upload", RedConfirmBillHelper.ENTITY, ids(toUpload), null);
            // A failed upload is only logged; the flow goes on with whatever the reload shows as
            // uploaded.
            if (!result.isSuccess()) {
                LOGGER.info("自动开票上传红字确认单失败：" + OperationConstant.getErrorMsg(result));
            }
        }
        // Reloading reads the status the upload operation wrote, since the objects in memory still
        // hold the old value. Bills uploaded in an earlier run are included too.
        List<DynamicObject> uploaded = reload(RedConfirmBillHelper.ENTITY, redConfirms).stream()
                .filter(r -> "1".equals(r.getString("uploadstatus"))).collect(Collectors.toList());
        handleUploaded(matchBills, redConfirms, uploaded);
    }

    /** 上传后的处理：本类型只上传，记录上传成功的确认单 */
    protected void handleUploaded(List<DynamicObject> matchBills, List<DynamicObject> redConfirms, List<DynamicObject> uploaded) {
        // Logs the uploaded numbers; an empty list gives an empty list of numbers in the log line.
        LOGGER.info("自动开票上传红字确认单成功:" + uploaded.stream().map(r -> r.getString("number")).collect(Collectors.joining(",")));
    }
}
