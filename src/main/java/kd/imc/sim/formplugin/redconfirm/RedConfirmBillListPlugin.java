/*
 * Drives the red confirmation bill list: it puts the working org into every list operation, gates
 * the submit, confirm and red buttons behind a risk-control check, and finishes batch operations
 * once they return. For batch_submit, batch_revoke, batch_confirm and batch_refuse, the
 * operation's JSON message is enriched and then either sent through an account dialog or, on the
 * Lqpt channel, queued to MQ under a per-tax-number distributed lock. btn_red hands the JSON to
 * RedConfirmBillIssueControl, after an extra confirmation when receivable bills must be written
 * off. The page cache carries state between steps under "multi_org" and
 * "cancelOrRedArInvoiceBillPks". Dialog results come back through closedCallBack, which also
 * creates red confirmation bills from invoices chosen in the add dialog.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.redconfirm.UpdateChooseRedConfirmRequest;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.helper.RimInvoiceHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillIssueControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;
import kd.imc.sim.schedule.redconfirm.UpdateChooseRedConfirmTask;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

public class RedConfirmBillListPlugin extends AbstractListPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Used to trace the tax numbers checked during revoke and the validation messages of failed
     * saves in newRedConfirmBillByInvoice.
     */
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillListPlugin.class);

    @Override
    public void initialize(){
        // ORGIDS is only present when the caller passes it; the cast assumes a List of strings and
        // fails with ClassCastException on any other type.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null != customParams && null != customParams.get("ORGIDS")){
            List<String> list = (List<String>)customParams.get("ORGIDS");
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            if (filterContainer != null) {
                // The org list is not written at once but when the filter container fires its init
                // event.
                filterContainer
                    .addFilterContainerInitListener(event -> this.filterContainerInit(list));
            }
        }
    }

    private void filterContainerInit(List<String> list) {
        // Stored as JSON text in the big-object cache, since the list may be larger than an
        // ordinary cache entry allows.
        this.getPageCache().putBigObject("multi_org", SerializationUtils.toJsonString(list));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        // With nothing selected there is nothing to check, so the click goes ahead with no risk
        // control.
        if (selectedRows.size() == 0) {
            return;
        }
        String itemKey = evt.getItemKey();
        // Only these three buttons are checked. The callback id "risk_control_check_" plus the
        // button key is the one that confirmCallBack later takes apart to replay the click.
        if ("btn_submit".equals(itemKey) || "btn_confirm".equals(itemKey) || "btn_red".equals(itemKey)) {
            Object[] idArr = selectedRows.getPrimaryKeyValues();
            RiskControlRecordConstant.ExecuteActionEnum executeAction = RiskControlRecordConstant.ExecuteActionEnum.getExecuteActionEnumByButtonKey(itemKey);
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr, "sim_red_confirm_bill", executeAction, this, "risk_control_check_" + itemKey);
            // A true result cancels this click. The button runs again only through the
            // risk_control_check_ branch of confirmCallBack.
            if (antiReplayControlFlag) {
                evt.setCancel(true);
            }
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
        Map<String, Object> map = new HashMap<>(4);
        // The first selected main org wins. With no main org selected, the current user's org from
        // the request context is used.
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? RequestContext.get().getOrgId() : selectedMainOrgIds.get(0);
        map.put("org", orgId);
        if ("btn_add".equals(evt.getItemKey())) {
            // The dialog's result returns through the sim_red_confirm_bill_add case of
            // closedCallBack.
            ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add", "sim_red_confirm_bill_add");
        } else if ("btn_download".equals(evt.getItemKey()) || "btn_update_head".equals(evt.getItemKey())) {
            // Download and status update share one dialog. The updateHead flag tells them apart,
            // and only the update gets a caption; a download passes an empty title.
            map.put("updateHead", "btn_update_head".equals(evt.getItemKey()));
            ViewUtil.openDialog(this, "btn_update_head".equals(evt.getItemKey()) ? ResManager.loadKDString("红字确认单状态更新", "RedConfirmBillListPlugin_2", "imc-sim-formplugin", new Object[0]) : "", map, "sim_red_confirm_bill_down", "sim_red_confirm_bill_down");
        } else if ("btn_update_choose_redconfirm".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Primary keys are parsed as Long, so a key that is not numeric throws
            // NumberFormatException.
            List<Long> selectedIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(pk -> Long.parseLong(pk.toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(selectedIds)) {
                return;
            }
            String checkFields = String.join(",", "uploadstatus", "number", "orderno");
            DynamicObject[] checkObjs = BusinessDataServiceHelper.load("sim_red_confirm_bill", checkFields, new QFilter("id", "in", selectedIds.toArray()).toArray());
            // Any selected bill whose uploadstatus is not "1" blocks the whole batch. For example,
            // with three selected bills of which one has status "0" and order number X, the error
            // lists only X and no task is dispatched.
            List<String> notUploadedOrderNos = Arrays.stream(checkObjs)
                    .filter(obj -> !"1".equals(obj.getString("uploadstatus")))
                    .map(obj -> obj.getString("orderno"))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(notUploadedOrderNos)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("以下红字确认单不是已录入状态，不允许更新：%s", "RedConfirmBillListPlugin_412", "imc-sim-formplugin"),
                        String.join("、", notUploadedOrderNos)));
                return;
            }
            UpdateChooseRedConfirmRequest request = new UpdateChooseRedConfirmRequest();
            request.setOrgId(orgId);
            request.setIds(selectedIds);
            // The update runs as a background task for the org and ids gathered above, not inside
            // this request.
            new UpdateChooseRedConfirmTask().dispatchTask(this, request, ResManager.loadKDString("更新指定红字确认单", "RedConfirmBillListPlugin_848", "imc-sim-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        List<Long> selectedMainOrgIds = this.getSelectedMainOrgIds();
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? RequestContext.get().getOrgId() : selectedMainOrgIds.get(0);
        // Every operation started from this list carries the resolved org id as the option
        // variable "org", as text.
        oprate.getOption().setVariableValue("org", String.valueOf(orgId));
        String operateKey = oprate.getOperateKey();
        // Only operate keys that have a batch status description in RedConfirmBatchEnum, plus
        // btn_red, get this batch size option.
        if (StringUtils.isNotBlank(RedConfirmBatchEnum.getStatusDescriptionByOpKey(operateKey)) || "btn_red".equals(operateKey)) {
            oprate.getOption().setVariableValue("batchop_batchsize", "0");
        }
        Object[] pks = getSelectedRows().getPrimaryKeyValues();
        // Before a revoke, every selected bill must be revocable by the current org's tax number.
        if ("btn_revoke".equals(oprate.getOperateKey()) || "batch_revoke".equals(oprate.getOperateKey())) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            String fields = String.join(",", "confirmstatus", "enteridentity", "buyertaxno", "salertaxno", "specialtype", "applicant", "number");
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, new QFilter("id", "in", pks).toArray());
            StringBuilder builder = new StringBuilder("revokeTaxNoLog:");
            for (DynamicObject redConfirm : redConfirms) {
                // Bills whose applicant is "3" skip the tax-number check entirely.
                if (!"3".equals(redConfirm.getString("applicant"))){
                    String revokeTaxNo = RedConfirmHelper.getRedConfirmRevokeTaxNo(redConfirm);
                    builder.append("[number:").append(redConfirm.getString("number")).append(",revokeTaxNo:").append(revokeTaxNo).append("]");
                    // A blank revoke tax number passes. A non-blank one that differs from the
                    // org's sale tax number aborts the whole operation for all selected rows, even
                    // if other bills match. For example, org tax number A and a bill needing B
                    // throws with B in the message.
                    if (StringUtils.isNotBlank(revokeTaxNo) && !Objects.equals(saleInfo.getSaleTaxNo(), revokeTaxNo)) {
                        // The log line is written before the throw, so it holds every bill checked
                        // up to and including the failing one.
                        LOGGER.info(builder.toString());
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("“红字确认单”不能使用当前组织下的税号撤销，仅可通过税号“%s”进行撤销。",
                                        "RedConfirmBillListPlugin_68", "imc-sim-formplugin", new Object[0]), revokeTaxNo));
                    }
                }
            }
            LOGGER.info(builder.toString());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "batch_submit":
            case "batch_revoke":
            case "batch_confirm":
            case "batch_refuse":
            case "btn_red":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // The platform's own result message is suppressed because this handler shows its
                // own notifications.
                operationResult.setShowMessage(false);
                if (!operationResult.isSuccess()) {
                    this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult, ""));
                    return;
                }
                String message = operationResult.getMessage();
                // The operation's message must be JSON object text. It already holds fields such
                // as taxNo and may hold cancelOrRedArInvoiceBillPks, and the lines below add the
                // operate key, status description and successful primary keys.
                JSONObject json = JSONObject.parseObject(message);
                json.put("operateKey", afterDoOperationEventArgs.getOperateKey());
                json.put("statusDescription", RedConfirmBatchEnum.getStatusDescriptionByOpKey(afterDoOperationEventArgs.getOperateKey()));
                json.put("pkIds", operationResult.getSuccessPkIds());
                if ("btn_red".equals(afterDoOperationEventArgs.getOperateKey())) {
                    // When receivables must be written off, the full JSON is cached and the user
                    // is asked first. The Yes answer resumes in confirmCallBack under
                    // "cancelOrRedArInvoice".
                    if (json.containsKey("cancelOrRedArInvoiceBillPks")){
                        this.getPageCache().put("cancelOrRedArInvoiceBillPks", json.toJSONString());
                        ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedConfirmBillListPlugin_55", "imc-sim-formplugin", new Object[0]), "cancelOrRedArInvoice");
                        return;
                    }
                    new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, json);
                } else {
                    // Tax numbers not on the Lqpt channel first pick an account in a dialog, which
                    // returns in the sim_red_coinfirm_account case of closedCallBack. Lqpt tax
                    // numbers are queued right away.
                    if (!EnterpriseHelper.isLqptChannel(json.getString("taxNo"))) {
                        ViewUtil.openDialog(this, json, "sim_red_coinfirm_account", "sim_red_coinfirm_account");
                        return;
                    }
                    executeBatchOperate(json);
                }
                break;
            case "rollback":
                OperationResult rollbackResult = afterDoOperationEventArgs.getOperationResult();
                if (rollbackResult.isSuccess()) {
                    // Shows the count of rolled-back bills for 3000 ms.
                    this.getView().showSuccessNotification(ResManager.loadKDString("回退成功%s条。",
                            "RedConfirmBillListPlugin_57", "imc-sim-formplugin", rollbackResult.getSuccessPkIds().size()), 3000);
                }
                // The list refreshes whether or not the rollback succeeded.
                this.getView().invokeOperation("refresh");
                break;
            case "trackup":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()){
                    // Tracks up from the rows selected now, not from the operation's successful
                    // keys.
                    BillHelper.trackup(this, "sim_red_confirm_bill", ((IListView)this.getView()).getSelectedRows().getPrimaryKeyValues());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证完税号登录后，发起对应
     * @param json
     */
    private void startExecuteBatchOperate(JSONObject json){
        // Reached after the account dialog or tax login has finished. Red issuing goes to
        // RedConfirmBillIssueControl, and every other batch key goes to the MQ submit.
        if ("btn_red".equals(json.getString("operateKey"))) {
            new RedConfirmBillIssueControl().executeBatchRed(this, json);
        }else {
            executeBatchOperate(json);
        }
    }

    private void executeBatchOperate(JSONObject json) {
        String taxNo = json.getString("taxNo");
        String operateKey = json.getString("operateKey");
        // One lock per tax number keeps two batch submissions for the same tax number from
        // overlapping. Try-with-resources releases it when the block ends.
        try (DLock dLock = DLock.create(taxNo + "_redconfirm")) {
            if (!dLock.tryLock()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("税号“%1$s”正在“%2$s”。", "RedConfirmBillListPlugin_60", "imc-sim-formplugin", new Object[0]),
                        taxNo, RedConfirmBatchEnum.getStatusDescriptionByOpKey(operateKey)));
                // When the lock is held elsewhere, this return also skips the refresh after the
                // block.
                return;
            }
            // Only the primary keys that succeeded in the platform operation are queued, as
            // collected in afterDoOperation.
            JSONArray pkIds = json.getJSONArray("pkIds");
            RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest(operateKey, pkIds.toArray(), RedConfirmBatchEnum.getStatusDescriptionByOpKey(operateKey), json.getString("account"));
            // The request is only queued here. The bills change later, so the message asks the
            // user to refresh.
            IssueInvoiceMqHelper.submitRedConfirm2MQ(request);
            // The "中" character is stripped from the status description. The count is the number
            // of queued keys, e.g. 3 for pkIds [1,2,3].
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已成功提交%1$s%2$s条，请稍后刷新查看处理结果。", "RedConfirmBillListPlugin_61", "imc-sim-formplugin", new Object[0]),
                    RedConfirmBatchEnum.getStatusDescriptionByOpKey(operateKey).replace("中", ""), pkIds.size()));
        }

        // Runs after the lock is released, and only when the submit went ahead.
        this.getView().invokeOperation("refresh");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Replaces the default hyperlink action on the invoice number column with the invoice's
        // own view.
        if ("invoiceno".equals(args.getFieldName())) {
            args.setCancel(true);
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sim_red_confirm_bill", "invoiceno");
            // The invoice is looked up by the invoice number stored on the clicked red
            // confirmation bill, together with the invoicecode condition shown.
            QFilter qFilter = new QFilter("invoicecode", "=", "").and("invoiceno", "=", redConfirmBill.getString("invoiceno"));
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), qFilter.toArray());
            // No matching invoice means nothing is shown. A match is reloaded by primary key with
            // all fields before the view opens.
            if (invoice != null) {
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                InvoiceQueryControl.showInvoiceView(this, invoice);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        MessageBoxResult result = e.getResult();
        // Any answer other than Yes drops the pending action, and the cache entries are left as
        // they were.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        String callBackId = e.getCallBackId();
        if ("cancelOrRedArInvoice".equals(callBackId)) {
            // The cached JSON is the whole btn_red result saved in afterDoOperation. Only its
            // cancelOrRedArInvoiceBillPks field goes to the write-off.
            JSONObject json = JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks"));
            String confirmParamStr = json.getString("cancelOrRedArInvoiceBillPks");
            BotpHelper.writeOffArBillAndAddMark(confirmParamStr, "sim_red_confirm_bill");
            // Issuing happens only after the write-off call returns, using the same cached JSON
            // read again.
            new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, JSONObject.parseObject(this.getPageCache().get("cancelOrRedArInvoiceBillPks")));
        } else if (callBackId.startsWith("risk_control_check_")) {
            // Recovers the button key from the callback id; for example,
            // risk_control_check_btn_submit gives btn_submit.
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            // The risk record is unlocked before the click is replayed, and the replayed
            // beforeItemClick runs the risk check again with a fresh event.
            BillRiskControlService.unlockRiskRecord(this);
            BeforeItemClickEvent evt = new BeforeItemClickEvent(new Object(), key, key);
            beforeItemClick(evt);
            if (!evt.isCancel()) {
                // The operation is invoked by the button key only when the replayed check did not
                // cancel it.
                this.getView().invokeOperation(key);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing a bill page opened by openRedConfirmAddPage, or the issue page, refreshes the
        // list. This is checked before the null-data test, so it happens even when no data comes
        // back.
        if ("sim_red_confirm_bill".equals((closedCallBackEvent.getActionId()))
            || "sim_red_confirmbill_issue".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
            return;
        }
        // All remaining actions need returned data. A dialog closed without a result does nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "bdm_tax_login":
                // 验证完税号登录后，发起对应
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
                // 若续期成功，回调续期的操作
                if (null != response){
                    // The login response's custom params are taken as the batch JSON, so its
                    // operateKey chooses the path in startExecuteBatchOperate.
                    this.startExecuteBatchOperate(new JSONObject(response.getCustomParams()));
                }
                break;
            case "sim_red_confirm_bill_add":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // The invoice count defaults to 1 when absent and must be an Integer when present.
                int invoiceNum = returnData.get("invoiceNum") == null ? 1 : (int) returnData.get("invoiceNum");
                String id = (String) returnData.get("id");
                String errorMessage = (String) returnData.get("errorMessage");
                // The id "0" means nothing was created, so the summary reports zero successes and
                // every invoice as failed.
                if(id.equals("0")){
                    this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条单据，生成红字确认单成功%2$s条，失败%3$s条",
                        "RedConfirmBillListPlugin_69", "imc-sim-formplugin", new Object[0]), invoiceNum,0, invoiceNum), errorMessage, MessageTypes.Commit);
                }else if (invoiceNum > 1) {
                    String redReason = (String) returnData.get("redreason");
                    String account = (String) returnData.get("account");
                    String billKey = (String) returnData.get("billKey");
                    String applicant = (String) returnData.get("applicant");
                    // The id holds the chosen invoice ids separated by commas. Each id starts as a
                    // success, and each failure reported by newRedConfirmBillByInvoice takes one
                    // away.
                    String[] split = id.split(",");
                    int successNum = split.length;
                    if(split.length > 1){
                        Map<Boolean, Object> resultMap = newRedConfirmBillByInvoice(split, redReason, account, billKey, applicant);
                        Map<String, String> errorMap = (Map<String, String>) resultMap.get(false);
                        for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                            // For example, invoiceNum 3 with ids "a,b,c" and one failed save shows
                            // 2 successes and 1 failure, with that invoice's number and reason
                            // appended to errorMessage.
                            successNum -= 1;
                            errorMessage = RedConfirmBillAddDialogPlugin.addString(errorMessage, String.format(ResManager.loadKDString("发票号码[%1$s]，失败原因[%2$s]",
                                "RedConfirmBillListPlugin_70", "imc-sim-formplugin", new Object[0]), entry.getKey(), entry.getValue()), System.lineSeparator());
                        }
                        this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条单据，生成红字确认单成功%2$s条，失败%3$s条",
                            "RedConfirmBillListPlugin_69", "imc-sim-formplugin", new Object[0]), invoiceNum, successNum, invoiceNum - successNum), errorMessage, MessageTypes.Commit);
                        this.getView().invokeOperation("refresh");
                    }else{
                        // A single id while invoiceNum is above 1 opens the add page for that one
                        // bill and still shows the summary with one success.
                        openRedConfirmAddPage(this, returnData);
                        this.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条单据，生成红字确认单成功%2$s条，失败%3$s条",
                            "RedConfirmBillListPlugin_69", "imc-sim-formplugin", new Object[0]), invoiceNum, successNum, invoiceNum - successNum), errorMessage, MessageTypes.Commit);
                    }
                }else{
                    // A single invoice goes straight to the add page, which gets the dialog's
                    // return data as custom params.
                    openRedConfirmAddPage(this, returnData);
                }
                break;
            case "sim_red_confirm_bill_down":
                AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO) closedCallBackEvent.getReturnData();
                // The task caption depends on whether the dialog was used for a status update or a
                // download.
                new RedConfirmBillDownloadTask().dispatchTask(this, request,
                    request.getUpdateHead() ? ResManager.loadKDString("红字确认单状态已更新。", "RedConfirmBillListPlugin_58", "imc-sim-formplugin", new Object[0]) : ResManager.loadKDString("红字确认单下载", "RedConfirmBillListPlugin_59", "imc-sim-formplugin", new Object[0]));
                break;
            case "dispatchTask":
                Map<String, Object> dowmReturnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // Adds the isSendRedEmail flag before the shared task-close handling.
                dowmReturnData.put("isSendRedEmail", true);
                AbstractJobTask.dispatchTaskCloseCallback(this, dowmReturnData);
                break;
            case "dispatchTaskUpdateChooseRedConfirm":
                AbstractJobTask.dispatchTaskCloseCallback(this, (Map<String, Object>) closedCallBackEvent.getReturnData());
                break;
            case "sim_red_coinfirm_account":
                JSONObject json = (JSONObject) closedCallBackEvent.getReturnData();
                // The chosen tax number is also stored as salertaxno before the login check.
                json.put("salertaxno", json.getString("taxNo"));
                // If isNeedLogin returns true the flow stops here. The bdm_tax_login case above is
                // the other way into startExecuteBatchOperate.
                if (AllEleServiceHelper.isNeedLogin(this, json)) {
                    return;
                }
                startExecuteBatchOperate(json);
                break;
            default:
                break;
        }
    }

    public static void openRedConfirmAddPage(AbstractFormPlugin that, Map<String, Object> returnData) {
        // Opens a new bill in its own main tab, with the given data as custom params. Closing it
        // comes back under the action id sim_red_confirm_bill, which refreshes the list in
        // closedCallBack.
        BillShowParameter listParam = new BillShowParameter();
        listParam.setStatus(OperationStatus.ADDNEW);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_red_confirm_bill");
        listParam.setCloseCallBack(new CloseCallBack(that, "sim_red_confirm_bill"));
        listParam.setCustomParams(returnData);
        that.getView().showForm(listParam);
    }

    public static void openRedConfirmPage(AbstractFormPlugin that, Object pkId) {
        // Opens an existing bill for editing. With no close callback set, closing this tab does
        // not refresh the list.
        BillShowParameter listParam = new BillShowParameter();
        listParam.setStatus(OperationStatus.EDIT);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_red_confirm_bill");
        listParam.setPkId(pkId);
        that.getView().showForm(listParam);
    }

    /**
     * 根据发票信息生成对应发票代码的红字确认单
     */
    public static Map<Boolean, Object> newRedConfirmBillByInvoice(String[] invoiceIds, String redReason, String account, String billKey, String applicant){
        // Under key false the result holds invoice number to failure reason; under key true it
        // holds the ids of saved bills. Each invoice is saved on its own, so one failure does not
        // stop the rest. Two failures with the same invoice number keep only the later reason.
        Map<Boolean, Object> returnData = new HashMap<>();
        Map<String, String> falseInvoiceNos = new HashMap<>();
        Set<Object> redConfirmBillIds = new HashSet<>(invoiceIds.length);
        // Applicant "1" marks invoices that must first be converted through RimInvoiceHelper
        // before they can be used.
        boolean isRimInvoice = applicant.equals("1");
        for (String invoiceId : invoiceIds){
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, billKey);
            if (isRimInvoice) {
                invoice = RimInvoiceHelper.createInvoiceByRim(invoice);
                // Forcing status "0" here means converted invoices never take the partial-red path
                // below.
                invoice.set("invoicestatus", "0");
            }
            String invoiceStatus = invoice.getString("invoicestatus");
            DynamicObject redConfirmBill = RedConfirmBillHelper.formatRedConfirm(invoice.getString("billno"), UUID.next(), redReason, invoice, account);
            // 部分状态的发票生成红字确认单，只能获取剩余数量进行红字
            if (invoiceStatus.equals("2")) {
                buildPartRedConfirmBill(redConfirmBill, invoice);
            }
            redConfirmBill.set("source", "1");
            if(isRimInvoice){
                DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                // Converted invoices carry their org only as an id, so a bos_org object is built
                // from orgid and used as org, create org and use org.
                org.set("id", invoice.getLong("orgid"));
                redConfirmBill.set("org", org);
                redConfirmBill.set("createorg", org);
                redConfirmBill.set("useorg", org);
                redConfirmBill.set("applicant", "1");
                redConfirmBill.set("enteridentity", "1");
            }
            // Each bill is saved alone through the standard save operation, so its validation
            // errors apply to that invoice only.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[] {redConfirmBill}, null);
            if(!operationResult.isSuccess()){
                // 保存失败
                LOGGER.info("保存红字确认单失败, 发票号码：" + invoice.getString("invoiceno") + ", 失败原因：" + ((OperateErrorInfo) ((ValidateResult) operationResult.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo().get(0)).getMessage());
                falseInvoiceNos.put(invoice.getString("invoiceno"), ((OperateErrorInfo) ((ValidateResult) operationResult.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo().get(0)).getMessage());
            } else {
                redConfirmBillIds.add(redConfirmBill.getLong("id"));
            }
        }
        returnData.put(false, falseInvoiceNos);
        returnData.put(true, redConfirmBillIds);
        return returnData;
    }

    /**
     * 构建部分红冲红字确认单
     * @param redConfirmBill
     * @param oriInvoice
     */
    public static void buildPartRedConfirmBill(DynamicObject redConfirmBill, DynamicObject oriInvoice){
        // Matches red lines to original invoice lines through originalinvoiceitemid. If two red
        // lines share an original id, only the later one is updated.
        DynamicObjectCollection oriItems = oriInvoice.getDynamicObjectCollection("items");
        DynamicObjectCollection redItems = redConfirmBill.getDynamicObjectCollection("items");
        Map<Long, DynamicObject> redItemMap = Maps.newHashMapWithExpectedSize(redItems.size());
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject redItem : redItems) {
            long id = redItem.getLong("originalinvoiceitemid");
            redItemMap.put(id, redItem);
        }
        for (DynamicObject oriItem : oriItems) {
            DynamicObject redItem = redItemMap.get(oriItem.getLong("id"));
            if (redItem != null) {
                // Remaining red amounts, tax and quantities are stored as positives on the
                // original and negated here, while redprice is copied as it is.
                BigDecimal remainAmount = oriItem.getBigDecimal("itemremainredamount").negate();
                // A line with zero remaining amount is dropped from the bill, even if tax remains
                // on it. Removing from redItems is allowed here because the loop walks oriItems.
                if (remainAmount.compareTo(BigDecimal.ZERO) == 0) {
                    redItems.remove(redItem);
                    continue;
                }
                BigDecimal remainTax = oriItem.getBigDecimal("itemremainredtax").negate();
                redItem.set("amount", remainAmount);
                redItem.set("num", oriItem.getBigDecimal("itemremainrednum").negate());
                redItem.set("unitprice", oriItem.getBigDecimal("redprice"));
                redItem.set("tax", remainTax);
                // For example, remaining amount 100 and tax 13 give amount -100, tax -13 and
                // taxamount -113.
                redItem.set("taxamount", remainTax.add(remainAmount));
                totalAmount = totalAmount.add(remainAmount);
                totalTax = totalTax.add(remainTax);
            }

        }
        // Header totals come only from the matched lines. Red lines with no original match keep
        // their own values but are left out of these totals.
        redConfirmBill.set("invoiceamount", totalAmount);
        redConfirmBill.set("totaltax", totalTax);
        redConfirmBill.set("totalamount", totalAmount.add(totalTax));
    }

}
