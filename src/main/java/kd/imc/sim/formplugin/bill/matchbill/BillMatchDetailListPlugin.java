/*
 * Checks and follows up the operations run on the "sim_match_bill" list. Before "red", the
 * distinct selected bills are loaded with their invoicetype and handed to
 * NegativeBillMatchControl. Before "match", the operation is cancelled if any selected bill has a
 * batch status in BillHelper.dealBatchStatusSet, or if the rows do not share exactly one main org.
 * A successful match maps match-bill ids to original-bill ids through "sim_matchbill_relation" and
 * opens the "sim_match_bill_process" dialog with them. When that dialog closes with data,
 * closedCallBack starts the match, either as a NegativeBillMatchTask or directly through
 * NegativeBillMatchService, depending on a config value.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import kd.imc.sim.formplugin.bill.matchbill.service.NegativeBillMatchService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

public class BillMatchDetailListPlugin extends AbstractListPlugin {

    /**
     * Key of the trackup toolbar item; it is registered as an item click listener and also matched
     * as an operation key in afterDoOperation.
     */
    private static final String TRACKUP = "trackup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{TRACKUP});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        // The selection is read once and used by both branches; primary keys are de-duplicated
        // before querying, so a bill selected through several rows is loaded only once.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if ("red".equals(operateKey)) {
            DynamicObjectCollection bills = ImcQueryServiceHelper.queryListByIds("sim_match_bill",
                    "invoicetype", Arrays.stream(rows.getPrimaryKeyValues()).distinct().collect(Collectors.toList()));
            new NegativeBillMatchControl().red(this, args, bills.toArray(new DynamicObject[0]));
        } else if ("match".equals(operateKey)) {
            Set<Long> orgIdSet = new HashSet<>(rows.size());
            String fields = String.join(",", "batchstatus", "billno");
            DynamicObjectCollection bills = ImcQueryServiceHelper.queryListByIds("sim_match_bill",
                   fields, Arrays.stream(rows.getPrimaryKeyValues()).distinct().collect(Collectors.toList()));
            for (DynamicObject bill : bills) {
                String batchStatus = bill.getString("batchstatus");
                // The loop stops at the first bill whose async status is still being processed, so
                // only that bill's number is reported in the 2000 ms tip, and the org check below
                // is skipped.
                if (BillHelper.dealBatchStatusSet.contains(batchStatus)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("单据编号“%1$s”的单据异步处理状态为“%2$s”,不能“自动匹配”。",
                            "NegativeBillMatchListPlugin_19",
                            "imc-sim-formplugin", new Object[0]),
                            bill.get("billno"), BillHelper.getBatchStatusDescription(batchStatus)), 2000);
                    args.setCancel(true);
                    return;
                }
            }
            // Org ids come from the selected rows rather than from the loaded bills; the set
            // collapses repeated org ids.
            for (ListSelectedRow row : rows) {
                orgIdSet.add(row.getMainOrgId());
            }
            // A size other than 1 covers both cases: rows from orgs 10 and 20 give a size of 2,
            // and an empty selection gives 0; either one cancels the match.
            if (orgIdSet.size() != 1) {
                getView().showTipNotification(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作",
                        "NegativeBillMatchListPlugin_1", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only trackup, match and trackdown depend on success; cancel_match and red refresh the
        // list whatever the result.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case TRACKUP:
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // The success ids are match-bill ids; they are converted to original-bill ids
                    // and put into a HashSet to drop repeats before tracing up to
                    // "sim_original_bill".
                    BillHelper.trackupOriginalBill(this, "sim_original_bill",
                            new HashSet<>(getOriginalBillPKs(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds())));
                }
                break;
            case "match":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    HashMap<String, Object> params = Maps.newHashMap();
                    // The original-bill ids go to the dialog as the custom param "pks", which the
                    // dialog reads as a JSONArray; closedCallBack handles its close under the
                    // action id "sim_match_bill_process".
                    params.put("pks", getOriginalBillPKs(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()));
                    ViewUtil.openDialog(this, params, "sim_match_bill_process", "sim_match_bill_process");
                }
                break;
            case "trackdown":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // invoicetype is reloaded for the successful bills so that matchTrackDowm can
                    // sort the targets into four id sets; each non-empty set opens its own list
                    // page, so one trackdown can open up to four pages.
                    DynamicObjectCollection matchBills = ImcQueryServiceHelper.queryListByIds("sim_match_bill",
                            String.join(",", "invoicetype", "id")
                            , afterDoOperationEventArgs.getOperationResult().getSuccessPkIds());
                    Set<Object> successInvIds = new HashSet<>(matchBills.size());
                    Set<Object> unSuccessInvIds = new HashSet<>(matchBills.size());
                    Set<Object> redInfoIds = new HashSet<>(matchBills.size());
                    Set<Object> redConfirmBillIds = new HashSet<>(matchBills.size());
                    BillHelper.matchTrackDowm(matchBills, successInvIds, unSuccessInvIds, redInfoIds, redConfirmBillIds);
                    if (!CollectionUtils.isEmpty(unSuccessInvIds)) {
                        ViewUtil.openTrackListPage(this, "sim_invoice_wait", unSuccessInvIds);
                    }
                    if (!CollectionUtils.isEmpty(successInvIds)) {
                        ViewUtil.openTrackListPage(this, "sim_vatinvoice", successInvIds);
                    }
                    if (!CollectionUtils.isEmpty(redInfoIds)) {
                        ViewUtil.openTrackListPage(this, "sim_red_info", redInfoIds);
                    }
                    if (!CollectionUtils.isEmpty(redConfirmBillIds)) {
                        ViewUtil.openTrackListPage(this, "sim_red_confirm_bill", redConfirmBillIds);
                    }
                }
                break;
            case "cancel_match":
                getView().invokeOperation("refresh");
                break;
            case "red":
                List<IOperateInfo> allErrorOrValidateInfo = afterDoOperationEventArgs.getOperationResult().getAllErrorOrValidateInfo();
                if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                    // The platform's default message is suppressed and replaced by a single tip
                    // built from the same result, so errors are not shown twice; the refresh below
                    // runs whether or not there were errors.
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    getView().showTipNotification(OperationConstant.getErrorMsg(afterDoOperationEventArgs.getOperationResult()));
                }
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // No return data means no match to start, for example when the dialog closes without its
        // OK path, which is the only place it returns data.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sim_match_bill_process":
                // 匹配
                if ("1".equals(ImcConfigUtil.getValue("sim_match_bill", "close_async_match"))) {
                    NegativeBillMatchTask task = new NegativeBillMatchTask();
                    task.dispatchTask(this, closedCallBackEvent.getReturnData(),
                            ResManager.loadKDString("匹配蓝票", "NegativeBillMatchListPlugin_6", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                MatchRequest value = (MatchRequest) closedCallBackEvent.getReturnData();
                NegativeBillMatchService service = new NegativeBillMatchService();
                service.beginMatch(value);
                this.getView().showMessage(ResManager.loadKDString("匹配任务创建成功，正在异步执行。", "BillMatchDetailListPlugin_0", "imc-sim-formplugin", new Object[0]),
                        ResManager.loadKDString("您可以在”单据开票>开票申请单>异步任务列表”查看任务处理情况。", "BillMatchDetailListPlugin_1", "imc-sim-formplugin", new Object[0]), MessageTypes.Commit);
                this.getView().invokeOperation("refresh");
                break;
            // Close of a task dispatch page; the returned data is handed back to AbstractJobTask
            // to finish its handling.
            case "dispatchTask":
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Cancel is filtered out, so any other button result continues to the callback-id
        // check.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("red".equals(messageBoxClosedEvent.getCallBackId())) {
            // The primary keys are read again from the current selection when the confirmation
            // closes, not reused from beforeDoOperation.
            new NegativeBillMatchControl().redConfirmCallBack(this, messageBoxClosedEvent,
                    ((IListView) getView()).getSelectedRows().getPrimaryKeyValues());
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Maps match-bill ids, matched on tbillid, to their original-bill ids in sbillid, in the order
     * the query returns the relation rows.
     */
    private List<Object> getOriginalBillPKs(List<Object> matchBillIds) {
        DynamicObjectCollection rows = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation",
                "sbillid", "tbillid", matchBillIds);
        return rows.stream().map(row -> row.get("sbillid")).collect(Collectors.toList());
    }
}
