/*
 * Revokes red confirmation bills through an external tax service and records each outcome on the
 * bill. For each bill, beginOperationTransaction calls redConfirmBillRevokeMethod, which picks one
 * of two channels by the bill's tax number, sends a revoke request and writes a new confirm status
 * or a fail reason back onto the bill. A bill counts as revoked only if its confirm status
 * changed, and the others get error entries in the operation result. All bills are then saved, and
 * push records are deleted only for the revoked ones.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillConfirmRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRevokeRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmRevokeResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBatchValidator;

public class RedConfirmBillRevokeOp extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillRevokeOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The batch validator is registered here so it runs before beginOperationTransaction sends
        // any revoke request.
        e.getValidators().add(new RedConfirmBatchValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields listed by PropertieUtil, so the getString calls and the bean copy below
        // find their values.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        // The account comes from an operation variable and falls back to an empty string; only the
        // RPA channel puts it into its request.
        String account = getOption().containsVariable("account") ? getOption().getVariableValue("account") : "";
        for (DynamicObject redConfirmBill : dataEntities) {
            // The status before the call is kept because the result is judged only by comparing it
            // with the status afterwards.
            String confirmStatus = redConfirmBill.getString("confirmstatus");
            redConfirmBillRevokeMethod(redConfirmBill, account);
            // An unchanged status means failure, so a call that reports success but sets no new
            // status is also listed as failed, with whatever failreason the bill then holds.
            if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)) {
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill, String.format(ResManager.loadKDString("流水号%1$s撤销操作失败：%2$s。", "RedConfirmBillRevokeOp_0", "imc-sim-formplugin", new Object[0]), redConfirmBill.getString("orderno"), redConfirmBill.getString("failreason"))));
            } else {
                successObj.add(redConfirmBill);
            }
        }
        // Later stages of the operation see only the revoked bills, while the save below still
        // writes every bill so failed ones keep their fail reasons.
        e.setDataEntities(successObj.toArray(new DynamicObject[0]));
        // 保存全部单据的撤销结果
        ImcSaveServiceHelper.save(dataEntities);
        // 删除撤销成功单据的推送记录
        RedConfirmBillMailHelper.deletePushRecord(successObj.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
    }

    /**
     * 单条数据的撤销操作
     *
     * @param redConfirmBill 红字确认单
     * @param account 账号
     */
    public static void redConfirmBillRevokeMethod(DynamicObject redConfirmBill, String account) {
        // The tax number chooses the channel: if isLqptChannel accepts it, the request goes
        // through LqptService and the method returns early; otherwise it goes through
        // AllEleServiceHelper.
        String taxNo = RedConfirmHelper.getRedConfirmRevokeTaxNo(redConfirmBill);
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            // Starts from fields copied off the bill into the request bean, then sets the tax
            // numbers, government uuid and bill number explicitly.
            RedConfirmBillConfirmRequest request = DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillConfirmRequest.class, redConfirmBill);
            request.setNsrsbh(taxNo);
            request.setXsfnsrsbh(redConfirmBill.getString("salertaxno"));
            request.setUuid(redConfirmBill.getString("govuuid"));
            request.setHzqrdbh(redConfirmBill.getString("number"));
            // 撤销标识
            request.setQrlx("C");
            // 红字确认信息撤销
            LOGGER.info("乐企撤销请求参数为：{}", JSON.toJSONString(request));
            LqptResponse response = new LqptService().send(request);
            LOGGER.info("乐企撤销返回为：{}", JSON.toJSONString(response));
            if (response.success()) {
                // On success, status "04" becomes "09" and any other status becomes "08", and the
                // fail reason is cleared.
                if (redConfirmBill.getString("confirmstatus").equals("04")) {
                    redConfirmBill.set("confirmstatus", "09");
                } else {
                    redConfirmBill.set("confirmstatus", "08");
                }
                redConfirmBill.set("failreason", "");
            } else {
                String desc = response.getDescription();
                // An empty description falls back to the generic localized message.
                if (StringUtils.isEmpty(desc)) {
                    desc = ResManager.loadKDString("撤销失败。", "RedConfirmBillRevokeOp_1", "imc-sim-formplugin", new Object[0]);
                }
                RedConfirmBillHelper.setFailReason(redConfirmBill, desc);
            }
            return;
        }
        // 撤销红字确认单请求入参
        AllEleRedConfirmRevokeRequestDTO requestDTO = new AllEleRedConfirmRevokeRequestDTO();
        requestDTO.setAccount(account);
        requestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE.getRequestPath());
        requestDTO.setSalerTaxNo(redConfirmBill.getString("salertaxno"));
        requestDTO.setGovRedConfirmBillUuid(redConfirmBill.getString("govuuid"));
        requestDTO.setConfirmType("C");
        // RPA请求税局撤销请求
        LOGGER.info("RPA请求税局撤销请求参数为：{}", JSON.toJSONString(requestDTO));
        // Posts under the tax number; the response data carries the new confirm status when the
        // service supplies one.
        AllEleResponseDTO<AllEleRedConfirmRevokeResponseDTO> response = AllEleServiceHelper.doPost(taxNo, requestDTO, AllEleRedConfirmRevokeResponseDTO.class);

        LOGGER.info("RPA请求税局撤销返回为：{}", JSON.toJSONString(response));
        if (response.getSuccess()) {
            AllEleRedConfirmRevokeResponseDTO revokeResponse = response.getData();
            // A blank status from the service leaves confirmstatus as it was, which the caller
            // then reports as a failure even though the fail reason is cleared below.
            if (StringUtils.isNotBlank(revokeResponse.getRedConfirmBillStatus())) {
                redConfirmBill.set("confirmstatus", revokeResponse.getRedConfirmBillStatus());
            }
            redConfirmBill.set("failreason", "");
        } else {
            String desc = response.getDescription();
            if (StringUtils.isEmpty(desc)) {
                desc = ResManager.loadKDString("撤销失败。", "RedConfirmBillRevokeOp_1", "imc-sim-formplugin", new Object[0]);
            }
            RedConfirmBillHelper.setFailReason(redConfirmBill, desc);
        }
    }
}
