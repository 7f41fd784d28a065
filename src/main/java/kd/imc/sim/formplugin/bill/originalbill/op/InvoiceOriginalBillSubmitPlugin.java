/*
 * Operation plugin for submitting original bills. onPreparePropertys loads the sim_original_bill
 * field set, and onAddValidators registers OriginalBillSubmitValidator and clears travelers on
 * non-E09 bills. beforeExecuteOperationTransaction then checks each valid bill on its own and
 * records a per-bill error through BillValidaterHelper.addErrMessage when it fails. Only passing
 * bills stay in the operation. On the way, bills may get AR fields, a tax rate and a tax
 * organisation, and comprehensivestatus may move from "11" to "12". If no bill passes, the
 * operation is cancelled.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.op.validator.OriginalBillSubmitValidator;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 原始凭证提交校验
 */
public class InvoiceOriginalBillSubmitPlugin extends AbstractOperationServicePlugIn {
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillSubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the field keys PropertieUtil returns for sim_original_bill, so the checks below
        // can read and write those properties.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Submit提交校验
        e.addValidator(new OriginalBillSubmitValidator());

        //非E09特殊票种时清空旅客信息
        DynamicObject[] objs = e.getDataEntities();
        // Travelers entries are kept only for specialtype E09. For any other type the collection
        // is emptied here, so the later traveler checks see nothing on those bills.
        if(objs!=null){
            for (DynamicObject obj : objs) {
                if(!"E09".equals(obj.getString("specialtype"))){
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("travelers");
                    items.clear();
                }
            }
        }
    }


    /**
     * 提交前逐单校验，未通过的单据移出本次操作
     *
     * @param e e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        if (arr == null || arr.length == 0) {
            return;
        }

        // The batch limit is a configured string. Integer.parseInt throws NumberFormatException if
        // it is not numeric. For example, with a limit of "200" a batch of 201 bills is rejected
        // as a whole.
        String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_SUB_LIMIT);
        if (arr.length > Integer.parseInt(sizeLimit))
        {
            // Exceeding the limit stops the whole batch at once, unlike the per-bill failures
            // below, which only drop the failing bill.
            e.setCancel(true);
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString(
                        "批量提交申请单数量不能超过%s个",
                        "InvoiceOriginalBillSavePlugin_83",
                        "imc-sim-formplugin", new Object[]{sizeLimit}),
                    sizeLimit));
        }

        List<ExtendedDataEntity> passDataEntitys = new ArrayList();
        // Starts null and is passed into and back out of checkCloseStatusClosed, so whatever that
        // call returns for one AR-sourced bill is handed to the next.
        HashMap<Object, String> billStatusMap = null;
        // Each key listed in needRemoveItemKey turns off the closed-bill check for one operation.
        // This plugin looks for "submit".
        Set<String> removeItemKeys = ImcConfigUtil.getConfigStringArray("CheckCloseItemKey", "needRemoveItemKey");
        // Each valid bill ends either in passDataEntitys or with an error message. Any exception
        // inside the try, including the KDBizExceptions thrown here and by checkSubmit, fails only
        // that bill.
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            try {
                // closestatus "1" marks a closed bill, which is refused unless the check is
                // configured off.
                if (!removeItemKeys.contains("submit") && "1".equals(dynamicObject.getString("closestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("所选单据“%s”为已关闭单据，请重新选择。", "InvoiceOriginalBillPlugin_69", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno")));
                }
                // The AR fields and the tax rate are applied before the source-type test, so C and
                // B bills get them too.
                BotpHelper.dealPushArFields(new DynamicObject[]{dynamicObject});

                //计算税率信息
                AbstractOriginalBillSavePlugin.setBillTaxRate(dynamicObject);

                //来源类型为C或B的单据不做后续校验
                if ("C".equals(dynamicObject.getString("billsourcetype")) || "B".equals(dynamicObject.getString("billsourcetype"))) {
                    passDataEntitys.add(dataEntity);
                    continue;
                }
                //电票校验
                String errorMsg = BillValidaterHelper.checkDigitalInvoiceBuyerSellerInfo(dynamicObject);
                if (StringUtils.isNotBlank(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }
                if (StringUtils.isBlank(dynamicObject.get("invoicetype"))) {
                    LOGGER.info("InvoiceOriginalBillSavePlugin setCancel");
                    throw new KDBizException(ResManager.loadKDString("“发票种类”未传入。", "CheckBillService_3", "imc-sim-common", new Object[0]));
                }
                //校验信息
                BillCheckProcessDto billCheckProcessDto = new BillCheckProcessDto(false, true);
                // The full error list is asked for only when a single bill is submitted and the
                // operation result has no failure yet. In a batch, each bill gets one message.
                if (1 == arr.length && operationResult.isSuccess()) {
                    billCheckProcessDto.setCheckBackAll(true);
                } else {
                    billCheckProcessDto.setCheckBackAll(false);
                }

                ApiResult apiResult = BillValidaterHelper.validBillInvoice(dynamicObject, false, billCheckProcessDto);
                String systemSource = dynamicObject.getString("systemsource");
                // For AR-sourced bills the closing check runs whether or not validBillInvoice
                // succeeded.
                if (BotpHelper.isFromAr(systemSource)) {
                    // 下游来源单据 校验是否结账
                    billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, dynamicObject);
                }
                // Only the OK error code lets the bill continue. Any other code turns into a
                // KDBizException for this bill.
                if (apiResult.getErrorCode().equals(ApiErrCodeEnum.OK.getCode())) {
                    // 设置发票组织
                    updateTaxOrg(dynamicObject);
                    //提交前校验
                    checkSubmit(dynamicObject);
                    // Only "11" is moved to "12". Every other status value is left as it was.
                    if ("11".equals(dynamicObject.getString("comprehensivestatus"))) {
                        dynamicObject.set("comprehensivestatus", "12");
                    }
                    passDataEntitys.add(dataEntity);
                    continue;
                }
                LOGGER.info("InvoiceOriginalBillSavePlugin setCancel");
                // When the full list was requested, the returned error strings are joined one per
                // line. An empty or null list falls back to the result message.
                if (billCheckProcessDto.isCheckBackAll()) {
                    List<String> list = (List)apiResult.getData();
                    if (list != null && !list.isEmpty()) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String error : list) {
                            stringBuilder.append(error).append("\n");
                        }

                        throw new KDBizException(stringBuilder.toString());
                    } else {
                        throw new KDBizException(apiResult.getMessage());
                    }
                } else {
                    throw new KDBizException(apiResult.getMessage());
                }
            } catch (Exception ex) {
                // A lone bill's error is shown without its number. In a batch, each message is
                // prefixed as "billno： message", for example "B001： …".
                if (arr.length == 1 && operationResult.isSuccess()) {
                    BillValidaterHelper.addErrMessage(dataEntity, ex.getMessage(), ResManager.loadKDString("提交", "OriginalBillSubmitValidator_2", "imc-sim-formplugin", new Object[0]), operationResult);
                } else {
                    BillValidaterHelper.addErrMessage(dataEntity, String.format("%s： %s", dynamicObject.getString("billno"), ex.getMessage()), ResManager.loadKDString("提交", "OriginalBillSubmitValidator_2", "imc-sim-formplugin", new Object[0]), operationResult);
                }
            }
        }
        // The valid entities are replaced by the passing ones, so the save runs only on bills that
        // passed every check.
        e.getValidExtDataEntities().clear();
        if (passDataEntitys.isEmpty()) {
            LOGGER.info("没有校验通过的单据。");
            // With no passing bill the operation is cancelled rather than run on an empty set.
            e.cancel = true;
        } else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }


    /**
     * Finds the bastax_taxorg record whose unifiedsocialcode equals the bill's salertaxno and
     * copies its org into taxorg. If nothing matches, or the lookup throws, taxorg is left
     * unchanged and the submit continues.
     */
    private void updateTaxOrg(DynamicObject dynamicObject) {
        try {
            QFilter qFilter = new QFilter("unifiedsocialcode", "=", dynamicObject.getString("salertaxno"));
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", qFilter.toArray());
            if (taxMain != null) {
                dynamicObject.set("taxorg", taxMain.get("org"));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs the save-time checks in a fixed order. The first one that throws ends the checks for
     * this bill, and the loop above turns that into the bill's error.
     */
    private void checkSubmit(DynamicObject bill) {
        // The total amount is checked only when BotpHelper.isNotComplete returns false for
        // billcomplete.
        if (!BotpHelper.isNotComplete(bill.get("billcomplete"))) {
            InvoiceOriginalBillSavePlugin.checkTotalAmount(bill);
        }

        InvoiceOriginalBillSavePlugin.checkLength(bill);

        // 校验发票明细相关
        InvoiceOriginalBillSavePlugin.simpleCheckInvoiceInfoDO(bill, true);
        // 发票冲红 - 校验数据
        RedInfoHelper.checkRedInfo(bill.getString("infocode"), bill);
        //蓝字票冲红数目金额合法性校验
        InvoiceOriginalBillSavePlugin.checkNormalRedBlueInvoiceSurplusAmount(bill);
        //校验可生成确认单的逻辑
        OriginalBillFormEditUtil.checkBillRedConfirmBillDO(bill);

        // 校验金额是否从明细来
        InvoiceOriginalBillSavePlugin.checkFromAmount(bill);

        // 校验税率是否一致
        InvoiceOriginalBillSavePlugin.checkSameTaxRate(bill);

        //校验营改增参数是否正确
        dealCheckTraveleServiceMethod(bill);

        // 校验特殊业务类型
        BillValidaterHelper.dealCheckVessalVehicheMethod(bill);

        // 校验费用所属期
        BillValidaterHelper.dealSetPeriodDateMethod(bill);


    }

    /**
     * 进行营改增校验
     *
     * @param bill
     */
    private void dealCheckTraveleServiceMethod(DynamicObject bill) {

        // Travelers on a tax invoice are rejected first. Only after that do E09 bills get their
        // item and transport-type checks.
        String billNo = bill.getString("billno");
        String invoiceType = bill.getString("invoicetype");
        String specialType = bill.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("travelers");

        // A tax invoice (per InvoiceType.checkIsTaxInvoice) that is E09 and has at least one
        // traveler is refused. An E09 tax invoice with no travelers passes this test.
        if (flag && "E09".equals(specialType) && dynamicObjectCollection!=null && dynamicObjectCollection.size() > 0) {
            String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持旅客运输服务。", "InvoiceOriginalBillSavePlugin_66", "imc-sim-formplugin", new Object[0]);
            throw new KDBizException(errorMsg);
        }

        try {
            if ("E09".equals(specialType)) {
                DynamicObjectCollection itemObjectCollection = bill.getDynamicObjectCollection("sim_original_bill_item");

                // 对item的特殊处理
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo, itemObjectCollection, dynamicObjectCollection);

                // 处理旅客交通工具的选项
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            }

        } catch (Exception e) {
            // Any exception from the control checks is rethrown as a KDBizException with the same
            // message.
            throw new KDBizException(e.getMessage());
        }

    }
}
