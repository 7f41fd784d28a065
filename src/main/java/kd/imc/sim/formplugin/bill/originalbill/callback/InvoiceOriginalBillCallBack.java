/*
 * Handles the callbacks that a list of invoice original bills receives when a message box or child
 * page closes. Each public method is bound by CallBackAnnotation to an action key and a callback
 * kind (CONFIRM for message boxes, CLOSED for child pages), and gets the list plugin as that. The
 * issue and preview paths first check the selected bills for tax tail differences against red
 * confirmation data. If there are any, they open a confirm that carries the dialog's return data
 * as JSON; otherwise they go on to issue the bills, either synchronously or as a saved batch
 * record plus an async job, or to open the workbench. Many handlers end with refreshList. Both
 * close handlers remove the "closestatus"+billno cache entries in a finally block, whatever the
 * outcome.
 */
package kd.imc.sim.formplugin.bill.originalbill.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.OriginalBillHelper;
import kd.imc.sim.common.helper.OriginalBillWithdrawHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.service.BillBatchProcessService;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;
import kd.imc.sim.schedule.bill.BillAsyncProcessTask;

public class InvoiceOriginalBillCallBack {

    @CallBackAnnotation(value = "btn_bill_withdraw", callback = CallBackEnum.CONFIRM)
    public void billWithDrawConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Any answer other than Yes ends here, and the business systems are not notified.
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // The cast assumes the callback comes from a list plugin; another plugin type would throw
        // ClassCastException.
        OriginalBillWithdrawHelper.notice2BusSys((AbstractListPlugin) that);
    }

    /**
     * 开票推送特殊编码
     *
     * @param that
     * @param event
     */
    @Deprecated
    public void billIssuePushCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    @Deprecated
    public void billPreviewCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
    }

    @CallBackAnnotation(value = "btn_clickopeninvoice", callback = CallBackEnum.CLOSED)
    public void issuePushClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A null return map means the issue dialog handed back nothing, so no issuing starts.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        // The primary keys of the current list selection become the bill ids for the difference
        // check and for issuing.
        final ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        checkNegativeBillDiffIssuePush(that, returnData, rows.getPrimaryKeyValues());
    }

    /**
     * 校验负数发票金额与正数差额
     *
     * @param returnData
     */
    public void checkNegativeBillDiffIssuePush(AbstractFormPlugin that, Map<String, Object> returnData, Object[] billIds) {
        // The condition below also removes containsRedConfirm from returnData, so the flag never
        // reaches the confirm payload, the batch record or issuePush. The check only runs when the
        // flag equals "1"; otherwise the builder stays empty and the flow continues.
        StringBuilder stringBuilder = new StringBuilder();
        // 校验负数发票信息
        if ("1".equals(returnData.remove("containsRedConfirm"))) {
            // 获取开票单据对象
            DynamicObject[] bills = OriginalBillHelper.queryOriginalbillsByIds(billIds, "originbillseq desc");
            // Bills are loaded in descending originbillseq order, and getNegativeBillDiffError
            // returns one builder holding the error text for any bills whose tax differs.
            stringBuilder = BillHelper.getNegativeBillDiffError(bills);
        }
        if (stringBuilder.length() > 0) {
            // The already-stripped return data is serialized and handed to the confirm under the
            // key negativeBillDiffIssuePush, together with the error text as the detail.
            String json = JSON.toJSONString(returnData);
            ViewUtil.openConfirm("negativeBillDiffIssuePush",
                    ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin")
                    , that
                    , ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin")
                    , ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin")
                    , stringBuilder.toString(), json);
            // Nothing is issued on this path until the user answers the confirm.
            return;
        }

        // The async flag is removed from the map; when it is null or false, control skips to the
        // synchronous issuePush below.
        Boolean async = (Boolean) returnData.remove("async");
        if (async != null && async) {
            // These keys are stripped so that they are not stored in the serialized batch
            // parameters.
            returnData.remove("containsRedConfirm");
            returnData.remove("salertaxno");
            // Both limits are taken out of the map and are used only to pick which message the
            // user sees.
            Integer limitBillCount = (Integer) returnData.remove("limitBillCount");
            Integer limitItemCount = (Integer) returnData.remove("limitItemCount");

            // is2MQ is stored again under the key autoIssue; if is2MQ was absent, autoIssue is put
            // as null.
            returnData.put("autoIssue", returnData.remove("is2MQ"));

            // 保存批处理记录
            BillBatchProcessService billBatchProcessService = new BillBatchProcessService();
            // One batch record of type "issue" covers all selected ids and stores the remaining
            // return data as a JSON string.
            billBatchProcessService.addBillBatchProcessRecord(billIds, "issue"
                    , SerializationUtils.toJsonString(returnData));

            // 分发异步调度任务
            if (billIds.length >= limitBillCount) {
                // The bill-count message is shown once the selection reaches the limit; for
                // example, 50 selected with limitBillCount 50 takes this branch. Any smaller
                // selection falls to the item-count message.
                that.getView().showMessage(String.format(ResManager.loadKDString("当前勾选单据已超过%s个，将通过异步任务提交开票。"
                                + "您可以在”单据开票>开票申请单>异步任务列表”查看任务处理情况。"
                        , "InvoiceOriginalBillCallBack_11", "imc-sim-formplugin"), limitBillCount));
            } else {

                // This branch reports limitItemCount, the detail-line limit, in place of the bill
                // count.
                that.getView().showMessage(String.format(ResManager.loadKDString("当前勾选单据明细已超过%s行，将通过异步任务提交开票。"
                                + "您可以在”单据开票>开票申请单>异步任务列表”查看任务处理情况。"
                        , "InvoiceOriginalBillCallBack_12", "imc-sim-formplugin"), limitItemCount));
            }
            // The job is dispatched by the fully qualified name of the async task class, after the
            // batch record has been saved.
            billBatchProcessService.dispatchBatchProcessJob(BillAsyncProcessTask.class.getName());
            // The list is reloaded through the refresh operation so that the new processing state
            // shows.
            that.getView().invokeOperation("refresh");
            return;
        }
        // Synchronous issuing receives the return data with the async and containsRedConfirm keys
        // already removed.
        OriginalBillPluginIssueControl.issuePush(that, billIds, returnData);

    }

    @CallBackAnnotation(value = "sim_ori_preview", callback = CallBackEnum.CLOSED)
    public void billProcessPrevies(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        // Unlike the issue path, preview always checks for differences, and it loads the bills in
        // selection order through the sim_original_bill entity type.
        DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        StringBuilder stringBuilder = BillHelper.getNegativeBillDiffError(bills);
        if (stringBuilder.length() > 0) {
            String json = JSON.toJSONString(returnData);
            // The confirm key negativeBillDiffPreview keeps this confirm apart from the issue
            // confirm, with the same message and buttons.
            ViewUtil.openConfirm("negativeBillDiffPreview",
                    ResManager.loadKDString("以下开票申请单与红字确认单存在税额尾差，是否继续?", "InvoiceOriginalBillCallBack_10", "imc-sim-formplugin")
                    , that
                    , ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin")
                    , ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin")
                    , stringBuilder.toString(), json);
            return;
        }
        // The cast requires that the list plugin be an InvoiceOriginalBillPlugin.
        InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = (InvoiceOriginalBillPlugin) that;
        // step is set to preview before the bills and the data are passed to the workbench.
        returnData.put("step", "preview");
        invoiceOriginalBillPlugin.openWorkBench(that, bills, returnData);
    }

    /**
     * 快速开票弹窗关闭事件
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "quick_issue", callback = CallBackEnum.CLOSED)
    public void quickIssue(AbstractFormPlugin that, ClosedCallBackEvent event) {
        this.refreshList(that);
    }


    /**
     * 回填发票
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "addrelateinvoice", callback = CallBackEnum.CLOSED)
    public void addRelateInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The list is refreshed here and again inside refreshList, which also clears the
        // selection.
        BillList billList = (BillList) that.getView().getControl("billlistap");
        billList.refresh();
        this.refreshList(that);
        Object returnData = event.getReturnData();
        // Only the exact string SUCCESS shows the 3000 ms notification; any other return closes
        // without a message.
        if ("SUCCESS".equals(returnData)) {
            that.getView().showSuccessNotification(ResManager.loadKDString("回填发票成功。", "InvoiceOriginalBillCallBack_0", "imc-sim-formplugin"), 3000);
        }
    }

    /**
     * 导入开票申请单
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "sim_original_bill_import", callback = CallBackEnum.CLOSED)
    public void importClosedCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Any non-null return value counts as a successful import. The list is refreshed even when
        // the value is null.
        if (returnData != null) {
            that.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "InvoiceOriginalBillCallBack_1", "imc-sim-formplugin"), 3000);

        }
        this.refreshList(that);
    }

    @CallBackAnnotation(value = "sim_original_invs_preview", callback = CallBackEnum.CLOSED)
    public void invoicePreviewCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // The list is only refreshed when the preview page returned something.
        if (returnData != null) {
            that.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InvoiceOriginalBillCallBack_2", "imc-sim-formplugin"), 3000);
            this.refreshList(that);
        }
    }

    @CallBackAnnotation(value = {"sim_bill_process", "sim_alle_bill_process"}, callback = CallBackEnum.CLOSED)
    public void billProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillList list = (BillList) that.getView().getControl("billlistap");
        // The selection must be read before refreshList, because refreshList clears it; the
        // workbench data of these rows is cleared first.
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        BillHelper.clearWorkbench(selectedRows);
        this.refreshList(that);
    }

    @CallBackAnnotation(value = "sim_split_process", callback = CallBackEnum.CLOSED)
    public void billSplitProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        this.refreshList(that);
    }

    /**
     * 发票作废
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "msg_inv_abolish", callback = CallBackEnum.CLOSED)
    public void closeCancelInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // The returned result is passed on only when the close event's action id is also
        // msg_inv_abolish.
        if (returnData != null && "msg_inv_abolish".equals(event.getActionId())) {
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(that, returnData);
        }
        this.refreshList(that);
    }


    @CallBackAnnotation(value = "sim_cancel_relate_invoice_callkey",callback = CallBackEnum.CLOSED)
    public void cancelRelateInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        this.refreshList(that);
    }

    @CallBackAnnotation(value = "isNotExsit", callback = CallBackEnum.CONFIRM)
    public void issusContinue(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only a Yes answer reloads the selected bills and runs the special code remark check.
        if (event.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            HashSet<Object> typeSet = Sets.newHashSet();
            // A set holding only "-1" is passed as the type set for the check.
            typeSet.add("-1");
            BillHelper.checkIssuePushSpecialCodeRemark(that, dynamicObjects, typeSet);
        }
    }

    /**
     * 关闭单据
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "closeBills", callback = CallBackEnum.CONFIRM)
    public void closeBills(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // The bills are loaded and their numbers collected before the answer is checked, so the
        // finally block clears their cache entries even when the user chooses No.
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

        JSONArray array = new JSONArray();
        for(DynamicObject originalBill : dynamicObjects)
            array.add(originalBill.getString("billno"));

        try {
            if (event.getResult() == MessageBoxResult.Yes) {
                // If BotpHelper.closeBills throws, no notification or refresh happens, but the
                // cache entries are still removed.
                BotpHelper.closeBills(dynamicObjects);
                that.getView()
                        .showSuccessNotification(ResManager.loadKDString("关闭成功。", "InvoiceOriginalBillCallBack_3", "imc-sim-formplugin"));
                this.refreshList(that);
            }
        } finally {
            for(Object o : array) {
                CacheHelper.remove("closestatus" + o);
            }
        }
    }

    @CallBackAnnotation(value = "closeEASBills", callback = CallBackEnum.CONFIRM)
    public void closeEasBills(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
        DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

        // Bill numbers are collected before the try block so that the finally block can always
        // clear their cache entries.
        List<String> billNos = Arrays.stream(bills).map(o -> o.getString("billno")).collect(Collectors.toList());
        try {
            if(event.getResult() != MessageBoxResult.Yes)
                return;

            // The systemsource of the first selected bill is used as the business system for the
            // whole selection.
            String systemSource = bills[0].getString("systemsource");

            DynamicObject accessConfigObj = CallbackHelperUtil.getAccessConfig(systemSource);
            // A missing access config stops the close with an error that names the system code.
            if(null == accessConfigObj)
                throw new KDBizException(String.format(ResManager.loadKDString("请先在“发票云>系统管理>业务系统”配置好业务系统编码“%s”。", "InvoiceOriginalBillCallBack_4", "imc-sim-formplugin"), systemSource));

            // The request carries the bill numbers as a JSON array together with the action name
            // closeEASBills.
            String param = EasBusinessHelper.getEasRequestData(JSONObject.toJSONString(billNos), "closeEASBills");

            QFilter systemSourceFilter = new QFilter("business_system_code", "=", systemSource);

            // The callback config is looked up by business_system_code and loaded with every
            // property listed for invsm_callback_config.
            DynamicObject callBackConfig = BusinessDataServiceHelper.loadSingle(
                    "invsm_callback_config", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_config"),
                    systemSourceFilter.toArray());

            String result = CallbackHelperUtil.postEas(callBackConfig, param, systemSource);

            // An empty response shows an error and returns; no bill is changed.
            if(StringUtils.isEmpty(result)) {
                that.getView()
                        .showErrorNotification(ResManager.loadKDString("关闭失败，异常信息(Eas单据关闭返回结果为空）。", "InvoiceOriginalBillCallBack_5", "imc-sim-formplugin"));
                return;
            }

            JSONObject jsonObject = JSON.parseObject(result);

            // The outer errCode must be OK, otherwise the close fails with the response's
            // description.
            if(!ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errCode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("关闭失败：%s。", "InvoiceOriginalBillCallBack_8", "imc-sim-formplugin"),jsonObject.getString("description")));
            }

            EasBusinessHelper.handleEasResponse(jsonObject);

            // A second key, errorCode, decides the outcome. Only when it is also OK is closestatus
            // set to "1" on each loaded bill and the bills saved; otherwise the message field is
            // shown as the error.
            if(ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errorCode"))) {

                Arrays.stream(bills).forEach(o -> o.set("closestatus", "1"));
                SaveServiceHelper.update(bills);

                that.getView()
                        .showSuccessNotification(ResManager.loadKDString("关闭成功。", "InvoiceOriginalBillCallBack_3", "imc-sim-formplugin"));
                this.refreshList(that);
            } else {
                that.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("关闭失败，异常信息（Eas单据关闭失败）%s。", "InvoiceOriginalBillCallBack_9", "imc-sim-formplugin"), jsonObject.getString("message")));
            }

        } finally {
            // This runs on every exit, including No, an empty response and thrown exceptions.
            billNos.forEach(o -> CacheHelper.remove("closestatus" + o));
        }
    }

    @CallBackAnnotation(
            value = {"sim_origin_select"},
            callback = CallBackEnum.CLOSED
    )
    public void selectInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event){
        Map<String,Object> param = (Map<String, Object>)event.getReturnData();
        // A non-null return map opens the reverse workbench, using the same key for both the page
        // and its callback.
        if(Objects.nonNull(param))
            ViewUtil.openDialog(that, param, "sim_bill_process_reverse", "sim_bill_process_reverse");
    }

    @CallBackAnnotation(value = {"sim_bill_process_reverse"}, callback = CallBackEnum.CLOSED)
    public void reverseWorkbenchClose(AbstractFormPlugin that, ClosedCallBackEvent event){
        this.refreshList(that);
    }

    /**
     * 刷新列表
     *
     * @param that
     */
    private void refreshList(AbstractFormPlugin that) {
        BillList billList = (BillList) that.getView().getControl("billlistap");
        // The selection is cleared before the reload, so no row stays selected after it.
        billList.clearSelection();
        billList.refresh();
    }

}
