package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmMatchOperateValidator;

/**
 * 红字确认单开票Op
 */
public class RedConfirmBillIssueOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill",true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new RedConfirmMatchOperateValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        OperateOption option = getOption();
        String sellerOrgPk = option.getVariableValue("sellerOrgPk");
        Long sellerOrg = null;
        if (StringUtils.isNotBlank(sellerOrgPk)) {
            sellerOrg = Long.parseLong(sellerOrgPk);
        }
        String account = getOption().containsVariable("account") ? getOption().getVariableValue("account") : "";
        for (DynamicObject redConfirmBill : dataEntities) {
            // 创建待开发票并填充信息
            DynamicObject waitInvoice = createWaitInvoiceAndFillInfo(redConfirmBill, account, sellerOrg);
            // 开具发票
            MsgResponse msgResponse;
            if (InvoiceUtils.isVehicleInvoice(redConfirmBill.getString("invoicetype")) || InvoiceUtils.isUsedCarInvoice(redConfirmBill.getString("invoicetype"))) {
                msgResponse = IssueInvoiceService.doIssueEleVehicleInvoice(waitInvoice);
                VehicleInvoiceIssueResponseDTO vehicleInvoiceIssueResponseDTO = IssueInvoiceService.wrapMsgResponse(msgResponse);
                IssueInvoiceService.handleVehicleInvoiceIssueResponse(vehicleInvoiceIssueResponseDTO, waitInvoice);
            } else {
                // 开具发票
                msgResponse = IssueInvoiceService.doIssueInvoice(waitInvoice, false);
            }
            if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode()) || ErrorType.SUBMITED.getCode().equals(msgResponse.getErrorCode())) {
                if (StringUtils.isNotBlank(msgResponse.getRespData())) {
                    JSONObject json = JSONObject.parseObject(msgResponse.getRespData());
                    redConfirmBill.set("invoiceno", json.get("invoiceno"));
                }

                if (ErrorType.SUBMITED.getCode().equals(msgResponse.getErrorCode())) {
                    //异步发票
                    this.operationResult.addErrorInfo(new ValidationErrorInfo("", redConfirmBill.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), "imc", ErrorType.SUBMITED.getName(), ErrorLevel.Error));
                    redConfirmBill.set("issuestatus", IssueStatusEnum.underway.getCode());
                    SaveServiceHelper.update(redConfirmBill);
                } else {
                    redConfirmBill.set("issuestatus", IssueStatusEnum.ok.getCode());
                }
                successObj.add(redConfirmBill);
            } else {
                redConfirmBill.set("issuestatus", IssueStatusEnum.failed.getCode());
                redConfirmBill.set("failreason", GBKUtils.cutGBKString(msgResponse.getErrorMsg(), 100));
                SaveServiceHelper.update(redConfirmBill);
                waitInvoice.set("issuestatus", IssueStatusEnum.failed.getCode());
                waitInvoice.set("result", GBKUtils.cutGBKString(msgResponse.getErrorMsg(), 100));
                if (0L == DynamicObjectUtil.getDynamicObjectLongValue(waitInvoice.getPkValue())) {
                    ImcSaveServiceHelper.save(waitInvoice);
                } else {
                    ImcSaveServiceHelper.update(waitInvoice);
                }
                this.operationResult.addErrorInfo(new ValidationErrorInfo("", redConfirmBill.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), "imc", msgResponse.getErrorMsg(), ErrorLevel.Error));
            }
        }
        e.setDataEntities(successObj.toArray(new DynamicObject[0]));
    }

    private static DynamicObject createWaitInvoiceAndFillInfo(DynamicObject redConfirmBill, String account, Long sellerOrg) {
        String redConfirmNumber = redConfirmBill.getString("number");
        String redConfirmLockKey = RedConfirmBillHelper.redConfirmCreateWaitInvoiceLockKey(redConfirmBill);
        try (DLock dLock = DLock.create(redConfirmLockKey);) {
            if (!dLock.tryLock(20)) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单“%s”开票中，请稍后重试。", "RedConfirmBillIssueOp_17", "imc-sim-formplugin", new Object[0]), redConfirmNumber));
            }
            // 创建待开具
            DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirmBill);
            if (StringUtils.isNotBlank(account)) {
                waitInvoice.set("account", account);
            }
            String applicant = redConfirmBill.getString("applicant");
            if (null != sellerOrg && "1".equals(applicant)) {
                waitInvoice.set("orgid", sellerOrg);
            }
            // 乐企渠道时，按销方组织的授信信息设置开票人
            if (EnterpriseHelper.isLqptChannel(redConfirmBill.getString("salertaxno")) && null != sellerOrg) {
                try {
                    DrawerInfo drawerInfo = DrawerStrategyHelper.getLeQiRedDrawerInfo(sellerOrg);
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(drawerInfo.getDrawer())) {
                        waitInvoice.set("drawer", drawerInfo.getDrawer());
                    }
                } catch (Exception ex) {
                    // 获取失败时不设置开票人
                }
            }
            if (0L == waitInvoice.getLong("id")) {
                try (TXHandle tx = TX.requiresNew();) {
                    try {
                        ImcSaveServiceHelper.save(waitInvoice);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }
            return waitInvoice;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        try {
            for (DynamicObject redConfirm : dataEntities) {
                if (IssueStatusEnum.underway.getCode().equals(redConfirm.getString("issuestatus"))) {
                    DispatchServiceHelper.invokeBizService("imc","sim","AsyncIssueInvoiceQueryImpl", "queryAsyncIssueResult", new Object[]{redConfirm.getString("orderno")});
                }
            }
        } catch (Exception ex) {
        }
    }
}
