/*
 * Runs a fixed series of checks on one original bill and, if all pass, opens the "sim_ori_preview"
 * dialog. The order is: source type, special bill (for temp preview only), special invoice for
 * red-info bills, normal red reason (which may save corrected bills), organisation permission,
 * multiple blue invoice codes, bill status, and full invoice validation. Some failures throw
 * KDBizException, while others show a message or confirm and return quietly. The dialog parameter
 * "tempSavePreview" is read again by the preview closed callback to choose the same permission
 * item.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import kd.sdk.annotation.SdkDeprecated;

/**
 * bill preview and issue
 *
 */
public class OriginalBillPluginPreviewIssueControl implements SimFormPluginConstellationUntrans {

    @Deprecated
    public static void openProcessPreview(DynamicObject bill, AbstractFormPlugin that) {
        // The older overload always treats the bill as a normal, non-temp-save preview.
        openProcessPreview(bill, that, false);
    }

    /**
     * 预览开票
     *
     * @param bill               单据对象
     * @param that               表单插件
     * @param isTempBillPreview 是否是暂存单据预览
     */
    public static void openProcessPreview(DynamicObject bill, AbstractFormPlugin that, boolean isTempBillPreview) {
        InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = new InvoiceOriginalBillPlugin();
        //检查单据来源类型是否支持预览开票
        Object billSourceType = bill.get("billsourcetype");
        // With the description "预览开票", checkDescription rejects only source type "C"; "B" and "D"
        // pass, and the first branch applies only to "手工处理".
        checkDescription("预览开票", billSourceType);

        if (isTempBillPreview) {
            // The special-bill check is run only for temp-saved bills.
            invoiceOriginalBillPlugin.checkSpecialBill(new Object[]{bill.getPkValue()}, "预览开票");
        }
        DynamicObject[] bills = new DynamicObject[]{bill};
        if (BillHelper.isRedInfo(bill)) {
            // A red-info bill that fails the special invoice check ends the preview without an
            // exception.
            if (!invoiceOriginalBillPlugin.isSpecialInvoice(that, bills, "isPreview")) {
                return;
            }
        }

        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(bills, Boolean.TRUE, Boolean.FALSE, true);
        ArrayList<String> errMsgList = result.getErrMsgList();
        // All red reason errors are joined with CRLF into a single confirm, and the method returns
        // before anything is saved.
        if (!errMsgList.isEmpty()) {
            String errMsg = String.join("\r\n", errMsgList);
            //检查红票规则不通过，操作提示信息
            ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正", "OriginalBillPluginPreviewIssueControl_1", "imc-sim-formplugin"),
                    that, ResManager.loadKDString("取消", "OriginalBillPluginPreviewIssueControl_2",
                            "imc-sim-formplugin"), ResManager.loadKDString("确认", "OriginalBillPluginPreviewIssueControl_3", "imc-sim-formplugin"), errMsg);
            return;
        }
        ArrayList<DynamicObject> updateList = result.getUpdateList();
        if (!updateList.isEmpty()) {
            // Corrected bills are saved here, before the permission and status checks, so these
            // updates remain even if a later check fails.
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }

        // The permission item follows the same temp-save rule as the preview closed callback, so
        // both checks agree.
        final ImcPermItemEnum itemEnum = isTempBillPreview ? ImcPermItemEnum.IMC_SIM_BILL_TEMP_SAVE_PREVIEW : ImcPermItemEnum.IMC_SIM_SHOW_INVOICE;
        if (!PermissionHelper.checkOrgPermission(that, itemEnum,
                DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")))) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据",
                            "OriginalBillPluginPreviewIssueControl_17", "imc-sim-formplugin"),
                    bill.getDynamicObject("orgid").getString("name"),
                    itemEnum.getDescription()
            ));
        }


        //检查单据是否包含多个蓝票代码和蓝票号码
        if (InvoiceOriginalBillPlugin.checkBlueInvoiceOriginalBill(bill)) {
            // The tip is shown for 2000 ms and the dialog is not opened.
            that.getView().showTipNotification(
                    String.format(ResManager.loadKDString("单据编号(%s)的单据包含多个蓝票代码和蓝票号码,不允许预览开票",
                            "OriginalBillPluginPreviewIssueControl_5", "imc-sim-formplugin")
                            , bill.getString("billno")), 2000);
            return;
        }

        //检查单据状态
        invoiceOriginalBillPlugin.checkBillStatus(true, bill, isTempBillPreview);
        // The validation result is checked here, and any failure throws with the validator's
        // message.
        ApiResult apiResult = BillValidaterHelper.validBillInvoice(bill, false, new BillCheckProcessDto(true, true));
        if (!apiResult.getSuccess()) {
            throw new KDBizException(apiResult.getMessage());
        }
        // The expected size is 2 to match the two keys; "pks" holds an array with the single
        // bill's key.
        HashMap<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("pks", new Object[]{bill.getPkValue()});
        param.put("tempSavePreview", isTempBillPreview);
        // The dialog and callback key "sim_ori_preview" is the key the closed callback listens
        // for.
        ViewUtil.openDialog(that, param, "sim_ori_preview", "sim_ori_preview");
    }

    @SdkDeprecated
    public static void checkDescription(String description, Object billSourceType) {
        if ("手工处理".equals(description) && OriginalBillConstant.isSpecialSourcType(billSourceType)) {
            throw new KDBizException(String.format(ResManager.loadKDString("只有“普通单”支持%s。",
                    "OriginalBillPluginPreviewIssueControl_19", "imc-sim-formplugin")
                    , description));
        } else if ("C".equals(billSourceType) && !"作废发票".equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("作废单不支持%s，请使用作废发票。",
                    "OriginalBillPluginPreviewIssueControl_20", "imc-sim-formplugin")
                    , description));
        } else if ("B".equals(billSourceType) && !"一键开票".equals(description) && !"预览开票".equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("红冲单不支持%s。",
                    "OriginalBillPluginPreviewIssueControl_21", "imc-sim-formplugin")
                    , description));
        } else if ("D".equals(billSourceType) && "作废发票".equals(description)) {
            throw new KDBizException(String.format(ResManager.loadKDString("重开单不支持%s。",
                    "OriginalBillPluginPreviewIssueControl_22", "imc-sim-formplugin")
                    , description));
        }
    }
}
