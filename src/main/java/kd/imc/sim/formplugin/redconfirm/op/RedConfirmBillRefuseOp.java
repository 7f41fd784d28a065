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
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRefuseResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBatchValidator;

/**
 * 拒绝流程
 */
public class RedConfirmBillRefuseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new RedConfirmBatchValidator());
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
            redConfirmBillRefuseMethod(redConfirmBill, account);

            //确认状态有变化且为05或06时才算成功
            if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmstatusOld)
                || (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), "05")
                    && !StringUtils.equals(redConfirmBill.getString("confirmstatus"), "06"))) {
                this.operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s拒绝失败，%2$s", "RedConfirmBillRefuseOp_2",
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

    static public void redConfirmBillRefuseMethod(DynamicObject redConfirmBill, String account) {
        String taxNo = RedConfirmBillHelper.getConfirmTaxNo(redConfirmBill);
        // 乐企渠道
        if(EnterpriseHelper.isLqptChannel(taxNo)){
            RedConfirmBillConfirmRequest redConfirmBillConfirmRequest = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            redConfirmBillConfirmRequest.setNsrsbh(taxNo);
            redConfirmBillConfirmRequest.setUuid(redConfirmBill.getString("govuuid"));
            redConfirmBillConfirmRequest.setQrlx("N");
            LqptResponse response = new LqptService().send(redConfirmBillConfirmRequest);
            String confirmstatus = redConfirmBill.getString("confirmstatus");
            if(StringUtils.equals(taxNo,redConfirmBill.getString("buyertaxno"))){
                confirmstatus = "05";
            }else if(StringUtils.equals(taxNo,redConfirmBill.getString("salertaxno"))){
                confirmstatus = "06";
            }
            if (response.success()) {
                redConfirmBill.set("confirmstatus", confirmstatus);
                redConfirmBill.set("failreason", "");
            } else {
                String msg = response.getDescription();
                if (StringUtils.isEmpty(msg)) {
                    msg = ResManager.loadKDString("拒绝失败", "RedConfirmBillRefuseOp_1",
                            "imc-sim-formplugin",
                            new Object[0]);
                }
                RedConfirmBillHelper.setFailReason(redConfirmBill, msg);
            }
        } else {
            AllEleResponseDTO<AllEleRedConfirmRefuseResponseDTO> allEleResponseDTO = RedConfirmBillHelper.requestConfirm(taxNo, "N", redConfirmBill, account);
            if (allEleResponseDTO.getSuccess()) {
                AllEleRedConfirmRefuseResponseDTO responseData = allEleResponseDTO.getData();
                redConfirmBill.set("confirmstatus", responseData.getRedConfirmBillStatus());
                redConfirmBill.set("failreason", "");
            } else {
                String msg = allEleResponseDTO.getDescription();
                if (StringUtils.isEmpty(msg)) {
                    msg = ResManager.loadKDString("拒绝失败", "RedConfirmBillRefuseOp_1",
                            "imc-sim-formplugin",
                            new Object[0]);
                }
                RedConfirmBillHelper.setFailReason(redConfirmBill, msg);
            }
        }

    }
}
