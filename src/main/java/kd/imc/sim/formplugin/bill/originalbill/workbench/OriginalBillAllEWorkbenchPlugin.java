/*
 * Drives a multi-step invoicing workbench. Toolbar clicks either ask to confirm leaving or advance
 * a step, and custom events from the page are routed by their path prefix to a per-tab handler.
 * Events in a fixed set show a loading mask, which the finally block hides after every event. A
 * merge-bill event first passes a risk-control check, and when blocked its arguments are kept in
 * the page cache. Confirmation and closed-dialog callbacks both go to one shared helper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

public class OriginalBillAllEWorkbenchPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only items of the toolbar keyed "toolbarap_0" reach itemClick.
        this.addItemClickListeners("toolbarap_0");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Unknown item keys do nothing; the exit confirm uses "close0" as its callback id, so the
        // user's answer returns through confirmCallBack.
        switch (itemKey) {
            case "close0":
                ViewUtil.openNormalConfirm(this, ResManager.loadKDString("确认退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"), "close0");
                break;
            case "nextstep":
                nextStep();
                break;
        }
    }

    /**
     * A merge rule id in the page cache that is neither blank nor "0" forces a confirm dialog
     * before moving on; only with no rule set does the step advance directly, e.g. a cached "0"
     * skips the dialog.
     */
    private void nextStep() {
        String mergeRuleId = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "bill/changeMergeRule");
        if (StringUtils.isNotBlank(mergeRuleId) && !"0".equals(mergeRuleId)) {
            // A non-numeric cached id makes parseLong throw here.
            long id = Long.parseLong(mergeRuleId);
            DynamicObject mergeRule = QueryServiceHelper.queryOne("bdm_merge_rule_strategy", "name", new QFilter("id", "=", id).toArray());
            String tip = ResManager.loadKDString("确认将合并规则应用于全部单据？", "OriginalBillAllEWorkbenchPlugin_10", "imc-sim-formplugin");
            // If no rule row matches the id, the generic prompt without a rule name is kept.
            if (mergeRule != null) {
                tip = String.format(ResManager.loadKDString("您当前选择了合并方案“%s”，确认将合并规则应用于全部单据？", "OriginalBillAllEWorkbenchPlugin_9", "imc-sim-formplugin"), mergeRule.getString("name"));
            }
            // The answer comes back under callback id "nextstep"; returning here leaves the actual
            // step to that callback path.
            ViewUtil.openNormalConfirm(this, tip, "nextstep");
            return;
        }
        AllEBillTabCustomEvent billEvent = new AllEBillTabCustomEvent();
        billEvent.nextStep(this);
    }


    /**
     * Event names for which a loading mask is shown while their handler runs.
     */
    private static final Set<String> SHOW_LOADING = new ImmutableSet.Builder<String>()
            .add("init")
            .add("bill/mergebill")
            .add("bill/queryBill")
            .add("process/positive/changeSplitRule")
            .add("process/positive/queryPositiveBill")
            .add("process/negative/queryNegativeBill")
            .add("process/negative/cancelMatch")
            .add("preview/positive/invoicePreview")
            .build();


    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String event = e.getEventName();
            if (SHOW_LOADING.contains(event)) {
                this.getView().showLoading(new LocaleString());
            }

            // The risk check runs after the mask is shown, so a blocked merge still gets its mask
            // hidden by the finally block.
            if ("bill/mergebill".equals(event)) {
                boolean flag = antiReplayControl(e);
                if (flag) return;
            }

            // Prefixes are tested in this order, and a new handler is created per event; names
            // matching none, such as "init", go to the common handler.
            AbstractAllEBillWorkbenchCustomEvent billEvent;
            if (event.startsWith("bill/")) {
                billEvent = new AllEBillTabCustomEvent();
            } else if (event.startsWith("process/positive/")) {
                billEvent = new AllEBillProcessPositiveTabCustomEvent();
            } else if (event.startsWith("process/negative/")) {
                billEvent = new AllEBillProcessNegativeTabCustomEvent();
            } else if (event.startsWith("preview/positive/")) {
                billEvent = new AllEBillPreviewPositiveTabCustomEvent();
            } else if (event.startsWith("preview/negative/")) {
                billEvent = new AllEBillPreviewNegativeTabCustomEvent();
            } else if (event.startsWith("result/")) {
                billEvent = new AllEBillIssueResultTabCustomEvent();
            } else {
                billEvent = new AllEBillCommonCustomEvent();
            }
            billEvent.customEvent(this, e);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Dialogs closed after being opened by the handlers are dispatched by the same helper as
     * confirm results.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * 开票风控校验，被拦截时缓存事件参数
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        // Cached bill ids are parsed from strings to Long, so a non-numeric id throws and the
        // event is not handled.
        Object[] pks = Arrays.stream(AllEBillWorkbenchCacheHelper.getCacheBillIdList(this).toArray()).map(t -> Long.parseLong((String) t)).toArray();
        // A true result means the issue action was intercepted for these bills.
        boolean antiReplayControlFlag = BillRiskControlService.riskControl(pks, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, event);
        if (antiReplayControlFlag) {
            // The raw event arguments are stored under a key joining the prefix and event name,
            // e.g. "risk_control_check_bill/mergebill", so they can be used again later.
            this.getView().getPageCache().put("risk_control_check_" + event, param);
        }
        return antiReplayControlFlag;
    }
}
