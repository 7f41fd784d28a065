/*
 * Handles what comes back from the dialogs and confirm boxes opened on the original bill form.
 * Each public method is bound by its CallBackAnnotation to a dialog or confirm key and to a
 * callback kind, CLOSED or CONFIRM. It receives the form plugin as `that`, which it uses to read
 * the form's model and drive its view. Closed callbacks refresh the view or pass the dialog's
 * returned data on: the preview result is permission-checked, checked for tax tail differences
 * against the reloaded bill, and then either shown as a confirm or sent to the workbench. Most
 * confirm callbacks act only on a Yes answer, and several rework the item entry when the levy
 * method changes.
 */
package kd.imc.sim.formplugin.bill.originalbill.callback;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;

/**
 * invoice original form callBack
 *
 */
public class InvoiceOriginalFormCallBack {


    @CallBackAnnotation(value = "btn_clickopeninvoice", callback = CallBackEnum.CLOSED)
    public void issuepushClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The dialog returns null when it closes without data, and nothing further is done in that
        // case.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // The current bill's primary key goes into a one-element array because the negative-bill
        // difference check takes an array of ids.
        Object pkValue = that.getView().getModel().getDataEntity().getPkValue();
        new InvoiceOriginalBillCallBack().checkNegativeBillDiffIssuePush(that, returnData, new Object[]{pkValue});
    }

    @CallBackAnnotation(value = "quick_issue", callback = CallBackEnum.CLOSED)
    public void quickIssue(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Switching to VIEW before the refresh makes the reloaded bill show as read-only after a
        // quick issue.
        that.getView().setStatus(OperationStatus.VIEW);
        that.getView().invokeOperation("refresh");
    }

    @Deprecated
    public void billIssuePushCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {

    }

    @CallBackAnnotation(value = "CLEAR_BILL_ITEM", callback = CallBackEnum.CONFIRM)
    public void clearBillItemConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only an explicit Yes clears the item entry; No or closing the box leaves all rows in
        // place.
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            view.getModel().deleteEntryData("sim_original_bill_item");
        }
    }

    @CallBackAnnotation(value = "CLOSED_QUOTA_CONFIRM", callback = CallBackEnum.CONFIRM)
    public void closedQuotaConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Concatenating with "" turns a null tax number or machine number into the text "null"
        // instead of throwing; the helper receives the event unchanged and decides on the answer
        // itself.
        SynchronizationQuotaHelper.closedCallBack(event, that, that.getView().getModel().getValue("salertaxno") + "", that.getView().getModel().getValue("jqbh") + "");
    }

    @CallBackAnnotation(value = "ZSFS_REDUCED_LEVY", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2ReducedLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            // The remark is changed and the items are deleted before a row is added again, so the
            // reduced-levy bill is left with a fresh row.
            OriginalBillPluginZSFSControl.changeInvoiceRemarkByDeduction(view);
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);
            EntryGrid grid = that.getControl("sim_original_bill_item");
            // The row count is taken from the grid's entry data after the deletion and cast to
            // Integer for addRow.
            Object rowcount = grid.getEntryData().getData().get("rowcount");
            OriginalBillPluginRowControl.addRow(that.getView(), (Integer) rowcount);
        }
    }

    @CallBackAnnotation(value = "ZSFS_DIFFERENCE_LEVY", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2DifferenceLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            IFormView view = that.getView();
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(view);
            // Under difference levy the old items are removed and the tax adjustment field is
            // locked.
            view.setEnable(Boolean.FALSE, "taxadjust");
        }
    }

    @CallBackAnnotation(value = "ZSFS_NORMAL", callback = CallBackEnum.CONFIRM)
    public void changeZSFS2NormalLevyConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(that.getView());
            OriginalBillPluginZSFSControl.changeInvoiceRemarkByDeduction(that.getView());
        }
    }

    @CallBackAnnotation(value = "ZSFS_REDUCED_TAX", callback = CallBackEnum.CONFIRM)
    public void changeZSFSREDUCEDTaxConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            OriginalBillPluginZSFSControl.deleteBillOriginalItem(that.getView());
            // The reduction tax type field is shown only when the seller tax number is not on that
            // channel, while specialtype is reset to "00" in every Yes case.
            if (!EnterpriseHelper.isLqptChannel((String) that.getView().getModel().getValue("salertaxno"))) {
                that.getView().setVisible(Boolean.TRUE, "reductiontaxtype");
            }
            that.getView().getModel().setValue("specialtype", "00");
        }
    }

    @Deprecated
    public void billPreviewCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {

    }

    @CallBackAnnotation(value = "sim_ori_preview", callback = CallBackEnum.CLOSED)
    public void billProcessPrevies(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The returned map is changed in place below, so the later steps and the confirm payload
        // see the added "step" key.
        final Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // Throws KDBizException when the user lacks the organisation permission, which stops the
        // preview before the bill is loaded.
        checkOrgPermission(that, returnData);
        // Marking the step as "preview" travels both to the workbench and, through the JSON below,
        // to the negative-difference confirm handler.
        returnData.put("step", "preview");
        Object pkValue = that.getView().getModel().getDataEntity().getPkValue();
        // The bill is reloaded from the database rather than taken from the form's data entity, so
        // the difference check runs on the saved values.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "sim_original_bill");
        StringBuilder stringBuilder = BillHelper.getNegativeBillDiffError(new DynamicObject[]{dynamicObject});
        // A non-empty message means at least one tail difference. The user must confirm through
        // "negativeBillDiffPreview", which carries the serialized return data so the flow can
        // resume, and the workbench is not opened here.
        if (stringBuilder.length() > 0) {
            String json = JSON.toJSONString(returnData);
            ViewUtil.openConfirm("negativeBillDiffPreview", ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?",
                    "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin"), that, ResManager.loadKDString("取消","InvoiceBatchPlugin_27",
                            "imc-sim-formplugin"), ResManager.loadKDString("确认","InvoiceBatchPlugin_28",
                                    "imc-sim-formplugin"), stringBuilder.toString(), json);
            return;
        }
        // With no differences the workbench opens straight away with the reloaded bill and the
        // returned data.
        new InvoiceOriginalBillPlugin().openWorkBench(that, new DynamicObject[]{dynamicObject}, returnData);
    }


    @CallBackAnnotation(value = {"sim_bill_process", "sim_alle_bill_process"}, callback = CallBackEnum.CLOSED)
    public void billProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The workbench data for this bill is cleared first, so the refresh does not show it as
        // still being processed.
        BillHelper.clearWorkbench(new Object[]{that.getView().getModel().getDataEntity().getPkValue()});
        that.getView().invokeOperation("refresh");
    }

    @CallBackAnnotation(value = "sim_split_process", callback = CallBackEnum.CLOSED)
    public void billSplitProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        that.getView().invokeOperation("refresh");
    }

    private void checkOrgPermission(AbstractFormPlugin that, Map<String, Object> param) {
        // A missing or false "tempSavePreview" selects IMC_SIM_SHOW_INVOICE; only Boolean true
        // selects the temp-save preview permission item, mirroring the flag set when the dialog
        // was opened.
        final boolean isTempSavePreview = param.get("tempSavePreview") != null
                && (boolean) param.get("tempSavePreview");
        final ImcPermItemEnum itemEnum = isTempSavePreview ? ImcPermItemEnum.IMC_SIM_BILL_TEMP_SAVE_PREVIEW
                : ImcPermItemEnum.IMC_SIM_SHOW_INVOICE;
        IDataModel model = that.getView().getModel();
        // The organisation id is read as a long for the check; on failure the message names the
        // organisation and the permission item.
        if (!PermissionHelper.checkOrgPermission(that, itemEnum,
                DynamicObjectUtil.getDynamicObjectLongValue(model.getValue("orgid")))) {
            DynamicObject org = (DynamicObject) model.getValue("orgid");
            throw new KDBizException(String.format(
                    ResManager.loadKDString("您没有%1$s组织的%2$s权限，请重新选择数据",
                            "OriginalBillPluginPreviewIssueControl_17", "imc-sim-formplugin"),
                    org.getString("name"),
                    itemEnum.getDescription()
            ));
        }
    }
}
