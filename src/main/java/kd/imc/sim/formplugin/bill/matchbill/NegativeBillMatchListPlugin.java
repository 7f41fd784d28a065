/*
 * Drives the list of original bills whose bill property is red ("-1"), restricting which rows
 * appear and checking the selected bills before the match, track-down-match and red operations
 * run. A successful match opens a process dialog; when it closes with data, the match runs either
 * through a dispatched job task or directly through the match service, chosen by a config value.
 * The red button first passes a risk-control check whose confirmation id, carrying the item key,
 * comes back through confirmCallBack to unlock the record and invoke that operation. Every handler
 * reads the list view's current selection, so the rows selected at the time of each event decide
 * what is processed.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcQueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.formplugin.bill.matchbill.service.MatchRequest;
import kd.imc.sim.formplugin.bill.matchbill.service.NegativeBillMatchService;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.lang3.StringUtils;

public class NegativeBillMatchListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        //筛选票据属性为红字的，未确认或已确认但匹配/批次状态符合条件的
        QFilter qFilter = new QFilter("billproperties", "=", "-1");
        // Unconfirmed rows (state 0) always qualify; confirmed rows (state 2) are joined to them
        // as an alternative below.
        QFilter unConfirmFilter = new QFilter("confirmstate", "=", "0");
        // The inner or sits inside and(), so this reads confirmstate 2 AND (matchstatus in -1, 1,
        // 5 OR batchstatus in 0, -1).
        QFilter confirmedFilter = new QFilter("confirmstate", "=", "2").and(new QFilter("matchstatus", "in", new String[]{"-1", "1", "5"}).or("batchstatus", "in", new String[]{"0", "-1"}));
        unConfirmFilter.or(confirmedFilter);
        // Both filters are added separately, so a listed row must meet the red-property condition
        // and the confirm-state condition together.
        e.getCustomQFilters().add(qFilter);
        e.getCustomQFilters().add(unConfirmFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Cancel stops here; any other result goes on to the callback id routing.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // defaultString turns a null id into an empty string, so the startsWith check below cannot
        // throw and simply matches nothing.
        String callBackId = StringUtils.defaultString(messageBoxClosedEvent.getCallBackId());
        if ("red".equals(callBackId)) {
            new NegativeBillMatchControl().redConfirmCallBack(this, messageBoxClosedEvent, ((kd.bos.list.IListView) getView()).getSelectedRows().getPrimaryKeyValues());
        } else if (callBackId.startsWith("risk_control_check_")) {
            // Strips the prefix to recover the key appended in beforeItemClick, e.g.
            // "risk_control_check_red" gives "red".
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            // The risk record is unlocked before the operation is invoked again.
            BillRiskControlService.unlockRiskRecord(this);
            this.getView().invokeOperation(key);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        if ("match".equals(operateKey) || "trackdownmatch".equals(operateKey)) {
            DynamicObjectCollection bills = this.getSelectBill();
            // Counts distinct org ids: orgs 100, 100, 200 give 2 and cancel; an empty selection
            // gives 0 and also cancels.
            long count = bills.stream().map(bill -> DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))).distinct().count();
            if (count != 1L) {
                getView().showTipNotification(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作", "NegativeBillMatchListPlugin_1", "imc-sim-formplugin"));
                // Cancel is set without returning, so a match operation still runs the per-bill
                // checks below and may show a second tip.
                args.setCancel(true);
            }
            if ("match".equals(operateKey)) {
                // Stops at the first offending bill, naming only that bill number in the tip.
                for (DynamicObject bill : bills) {
                    String infoCode = bill.getString("infocode");
                    if (StringUtils.isNotBlank(infoCode)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("开票申请单%s已绑定红字确认单，无需进行匹配。", "NegativeBillMatchListPlugin_20", "imc-sim-formplugin"), bill.getString("billno")));
                        args.setCancel(true);
                        return;
                    }
                    // Both a blue invoice number and an original sequence above zero are needed;
                    // either one alone does not block matching.
                    if (StringUtils.isNotBlank(bill.getString("blueinvoiceno")) && bill.getLong("sim_original_bill_item.originalseq") > 0L) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("开票申请单%s已绑定可红冲的蓝票、原蓝票序号，无需进行匹配。", "NegativeBillMatchListPlugin_21", "imc-sim-formplugin"), bill.getString("billno")));
                        args.setCancel(true);
                        return;
                    }
                }
            }

        } else if ("red".equals(operateKey)) {
            DynamicObjectCollection bills = this.getSelectBill();
            // The args are passed along so the control can cancel the red operation itself.
            new NegativeBillMatchControl().red(this, args, bills.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObjectCollection getSelectBill() {
        ListSelectedRowCollection rows = ((kd.bos.list.IListView) getView()).getSelectedRows();
        // Duplicate primary keys are removed before querying, and only the fields read by
        // beforeDoOperation are loaded.
        DynamicObjectCollection bills = ImcQueryServiceHelper.queryListByIds("sim_original_bill", String.join(",", "orgid"
                , "invoicetype"
                , "billno"
                , "infocode"
                , "blueinvoiceno"
                , "sim_original_bill_item.originalseq"), Arrays.stream(rows.getPrimaryKeyValues()).distinct().collect(Collectors.toList()));
        return bills;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        switch (e.getOperateKey()) {
            case "cancel_match":
                this.getView().invokeOperation("refresh");
                break;
            case "match": {
                // The dialog opens only after a successful match; the closedCallBack switch
                // handles an action id of the same value.
                if (e.getOperationResult().isSuccess()) {
                    ListSelectedRowCollection rows = ((kd.bos.list.IListView) getView()).getSelectedRows();
                    HashMap<String, Object> params = Maps.newHashMap();
                    params.put("pks", rows.getPrimaryKeyValues());
                    ViewUtil.openDialog(this, params, "sim_match_bill_process"
                            , "sim_match_bill_process");
                }
            }
            break;
            case "trackdownmatch": {
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // A null or empty selection shows a tip and stops before any relation query.
                if (primaryKeyValues == null || primaryKeyValues.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("没有关联数据", "NegativeBillMatchListPlugin_7", "imc-sim-formplugin"));
                    return;
                }
                // Using a set drops duplicate target ids when several selected bills map to the
                // same match bill.
                Set<Object> matchInvIds = new HashSet<>(primaryKeyValues.length);
                // Reads relation rows whose source id is among the selected keys and keeps each
                // target id.
                DynamicObjectCollection matchBills = ImcQueryServiceHelper.queryDistinctCollection("sim_matchbill_relation"
                        , "tbillid", "sbillid", Arrays.stream(primaryKeyValues).collect(Collectors.toList()));
                for (DynamicObject matchBill : matchBills) {
                    matchInvIds.add(matchBill.get("tbillid"));
                }
                // When no relation is found, nothing opens and no message is shown.
                if (matchInvIds.size() != 0) {
                    ViewUtil.openTrackListPage(this, "sim_match_bill", matchInvIds);
                }
            }
            break;
            case "trackdown":
                BillHelper.nextQuery(this, getSelectedRows().getPrimaryKeyValues());
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without return data triggers neither the match nor the task callback.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sim_match_bill_process": {
                // Only the config value "1" selects the dispatched task; any other value,
                // including absent, runs the service branch.
                if ("1".equals(ImcConfigUtil.getValue("sim_match_bill", "close_async_match"))) {
                    new NegativeBillMatchTask().dispatchTask(this, closedCallBackEvent.getReturnData(), ResManager.loadKDString("匹配蓝票", "NegativeBillMatchListPlugin_6", "imc-sim-formplugin"));
                } else {
                    // The return data must be a MatchRequest here, otherwise the cast throws
                    // before any message is shown.
                    new NegativeBillMatchService().beginMatch((MatchRequest) closedCallBackEvent.getReturnData());
                    getView().showMessage(ResManager.loadKDString("匹配任务创建成功，正在异步执行。", "NegativeBillMatchListPlugin_2", "imc-sim-formplugin")
                            , ResManager.loadKDString("您可以在”单据开票>开票申请单>异步任务列表”查看任务处理情况。", "NegativeBillMatchListPlugin_3", "imc-sim-formplugin")
                            , MessageTypes.Commit);
                    // Refreshes the list so rows whose statuses no longer fit the filter are
                    // reloaded.
                    getView().invokeOperation("refresh");
                }
            }
            break;
            case "dispatchTask":
                // Handles the close of the task dialog opened by dispatchTask.
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        if ("billno".equals(args.getFieldName())) {
            // Looks up the match bill linked to the clicked row through the relation's
            // source-to-target ids.
            DynamicObject targetBill = QueryServiceHelper.queryOne("sim_matchbill_relation"
                    , "tbillid", new QFilter("sbillid", "=", row.getPrimaryKeyValue()).toArray());
            // Without a linked match bill the click is left uncancelled and proceeds as the list's
            // default hyperlink action.
            if(targetBill!=null){
                args.setCancel(true);
                BillShowParameter parameter = new BillShowParameter();
                // Opens the linked match bill in edit status on a new main tab.
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("sim_match_bill");
                parameter.setPkId(targetBill.get("tbillid"));
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("red".equals(itemKey)) {
            ListSelectedRowCollection rows = ((kd.bos.list.IListView) this.getView()).getSelectedRows();
            Object[] idArr = rows.getPrimaryKeyValues();
            // The returned flag cancels the click; the callback id carries the item key so
            // confirmCallBack can invoke the same operation after confirmation.
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL, this, "risk_control_check_" + itemKey);
            evt.setCancel(antiReplayControlFlag);
        }
    }
}
