package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 删除红字确认单
 *
 */
public class RedConfirmBillDeleteOp  extends AbstractOperationServicePlugIn {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] redConfirms = e.getDataEntities();
        RedConfirmBillRollbackOp redConfirmBillRollbackOp = new RedConfirmBillRollbackOp();
        redConfirmBillRollbackOp.updateLeqiLianYongRedConfirmStatus(redConfirms, "delete");
    }


    /**
     * 添加属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 上传状态
        e.getFieldKeys().add("uploadstatus");
        // 状态
        e.getFieldKeys().add("confirmstatus");
        // 申请编号
        e.getFieldKeys().add("number");
        // 原发票代码
        e.getFieldKeys().add("originalinvoicecode");
        // 原发票号码
        e.getFieldKeys().add("originalinvoiceno");
        // 数据来源
        e.getFieldKeys().add("source");
        // 占用状态
        e.getFieldKeys().add("occupystatus");
        // 申请人
        e.getFieldKeys().add("applicant");
        // 批次号
        e.getFieldKeys().add("uploadbatchno");
        e.getFieldKeys().add("orderno");

        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("returnstatus");
        // 销方识别号
        e.getFieldKeys().add("salertaxno");
        // 购方识别号
        e.getFieldKeys().add("buyertaxno");
        // 订单编号
        e.getFieldKeys().add("orderno");
        e.getFieldKeys().add("govuuid");
        // 上传日期
        e.getFieldKeys().add("uploaddate");

        e.getFieldKeys().add("failreason");
        e.getFieldKeys().add("batchstatus");
    }

}
