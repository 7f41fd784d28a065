package kd.imc.sim.formplugin.redconfirm.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBatchValidator;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmMatchOperateValidator;

/**
 * 去确认流程
 */
public class RedConfirmBillOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new RedConfirmBatchValidator());
        e.getValidators().add(new RedConfirmMatchOperateValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill",true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        String account = getOption().containsVariable("account") ? getOption().getVariableValue("account") : "";
        for (DynamicObject redConfirmBill : dataEntities) {
            String confirmstatusOld = redConfirmBill.getString("confirmstatus");
            RedConfirmBillHelper.redConfirmBillConfirmMethod(redConfirmBill, account);

            //确认状态有变化且为04时才算成功
            if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmstatusOld)
                || !StringUtils.equals(redConfirmBill.getString("confirmstatus"), "04")) {
                this.operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s确认操作失败：%2$s。",
                        "RedConfirmBillOp_4",
                        "imc-sim-formplugin",
                        new Object[0]),
                        redConfirmBill.getString("orderno"),redConfirmBill.getString("failreason"))));

            } else {
                successObj.add(redConfirmBill);
            }
        }
        e.setDataEntities(successObj.toArray(new DynamicObject[0]));
        ImcSaveServiceHelper.save(dataEntities);
    }

}
