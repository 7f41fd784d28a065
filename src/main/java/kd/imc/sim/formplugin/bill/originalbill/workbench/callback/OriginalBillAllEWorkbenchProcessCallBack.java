/*
 * Handles the button results of the workbench's confirmation dialogs and picks which exit dialog
 * to open. Each CallBackAnnotation method is bound to one or more dialog keys with
 * CallBackEnum.CONFIRM, and receives the form plugin as `that` plus the closed event. closeAndSave
 * and close3(that, itemKey) are not annotated; they decide which dialog to open, and the key they
 * pass routes the answer back to the matching annotated handler. State is shared through
 * page-cache values such as currentTab, tempSavePreview and the *Pks entries, and through the bill
 * id lists held by AllEBillWorkbenchCacheHelper.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.OriginalBillAllEWorkbenchPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.OriginalBillAllEWorkbenchProcessPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillCommonCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewPositiveTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc 全电原始单据管理工作台处理步骤 确认事件
 */
public class OriginalBillAllEWorkbenchProcessCallBack {

    @CallBackAnnotation(value = "nextstep_negative_1",callback = CallBackEnum.CONFIRM)
    public void nextstepNegative1(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Cancel aborts; Yes and No both proceed, and the answer is passed on as a boolean, so No
        // still moves to the next step with false.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        new AllEBillProcessNegativeTabCustomEvent().nextStep(that, MessageBoxResult.Yes.equals(event.getResult()));
    }

    /**
     * 关闭前确认事件
     */
    public void closeAndSave(AbstractFormPlugin that, String itemKey) {
        // 含补充数据则提示保存
        boolean tempSavePriview = "1".equals(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "tempSavePreview"));
        // The three-button save prompt appears only when tempSavePreview is not "1" and either
        // repeatInit is blank or itemKey lacks "positive". For example, tempSavePreview absent,
        // repeatInit "x" and itemKey "close_positive_1" makes both inner tests false, so the plain
        // exit confirm opens instead.
        if (!tempSavePriview
                && (!StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "repeatInit"))
                || !itemKey.contains("positive"))) {
            // 动态设置按钮名称
            Map<Integer, String> btnNameMaps = new HashMap<>(47);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OriginalBillAllEWorkbenchPlugin_3", "imc-sim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("退出", "OriginalBillAllEWorkbenchPlugin_4", "imc-sim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存并退出", "OriginalBillAllEWorkbenchPlugin_5", "imc-sim-formplugin", new Object[0]));
            // The listener is keyed by itemKey, so the chosen button returns to whichever handler
            // is annotated with that key.
            that.getView().showConfirm(ResManager.loadKDString("退出工作台后，确认保留此次数据编辑？", "OriginalBillAllEWorkbenchPlugin_1", "imc-sim-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener(itemKey, that), btnNameMaps);
            return;
        }
        // Key "close3" sends the answer to close3(that, event), which closes on any result except
        // Cancel.
        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("确认退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]), "close3");
    }

    /**
     * 关闭确认事件
     */
    @CallBackAnnotation(value = {"close_positive_1", "close_negative_1", "close_positive_2", "close_negative_2"}, callback = CallBackEnum.CONFIRM)
    public void closeAndSaveCallback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // Only Yes saves; No skips straight to closing without saving.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            try {
                // Cached match bill ids are strings parsed to a Long set, so duplicates collapse.
                // A KDBizException is shown as a tip and returns before any save or close, which
                // leaves the workbench open.
                new AllEBillProcessNegativeTabCustomEvent().checkBillIsOtherCanceld(that, AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that).stream()
                        .map(Long::parseLong).collect(Collectors.toSet()));
            } catch (KDBizException kdBizException) {
                that.getView().showTipNotification(kdBizException.getMessage());
                return;
            }

            // Merge bills are saved before match bills; each save returns early when its cached id
            // list is empty.
            saveMergeBill(that);
            saveMatchBill(that);
        }
        // Reached on No, and on Yes after both saves have finished.
        that.getView().close();
    }

    /**
     * 保存合并单
     */
    private void saveMergeBill(AbstractFormPlugin that) {
        List<String> mergeBillIdList = AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(that);
        if (CollectionUtils.isEmpty(mergeBillIdList)) {
            return;
        }
        // Saving merged bills reuses the positive preview's issue path with the flag false.
        new AllEBillPreviewPositiveTabCustomEvent().positiveIssue(that, false);
    }

    /**
     * 保存匹配单
     */
    private void saveMatchBill(AbstractFormPlugin that) {
        List<String> matchBillIdList = AllEBillWorkbenchCacheHelper.getCacheMatchBillIdList(that);
        if (CollectionUtils.isEmpty(matchBillIdList)) {
            return;
        }
        // Bills are collected in cached id order, each id parsed and looked up in the cache, then
        // saved together with the flag true.
        List<DynamicObject> matchBillList = new ArrayList<>(matchBillIdList.size());
        for (String matchBillId : matchBillIdList) {
            matchBillList.add(AllEBillWorkbenchCacheHelper.getCacheMatchBillById(that, Long.parseLong(matchBillId)));
        }
        new AllEBillProcessNegativeTabCustomEvent().saveMatchInvioce(that, matchBillList, true);
    }


    /**
     * 退出确认事件
     */
    @CallBackAnnotation(value = {"close_positive_2", "close_negative_2"}, callback = CallBackEnum.CONFIRM)
    public void close2Callback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Any answer except Cancel closes the workbench.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        that.getView().close();
    }

    /**
     * 退出二次确认
     */
    public void close3(AbstractFormPlugin that, String itemKey) {
        // Any currentTab value other than "positive", including a missing one, is treated as the
        // negative tab.
        boolean isPositive = "positive".equals(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentTab"));
        // 另一面板无单据时直接确认退出
        boolean hasOther = isPositive ? StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "matchbillPks"))
                : StringUtils.isNotBlank(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "mergebillPks"));
        // The opposite tab is checked: on the positive tab that means matchbillPks, otherwise
        // mergebillPks. An empty value there gives the plain exit confirm.
        if (!hasOther) {
            ViewUtil.openNormalConfirm(that, ResManager.loadKDString("确认退出工作台？", "OriginalBillAllEWorkbenchPlugin_0",
                    "imc-sim-formplugin", new Object[0]), "close3");
            return;
        }
        String isAllIssue = AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, isPositive ? "result/positive/showDetail"
                : "result/negative/showDetail");
        // 结果未展示完
        if ("0".equals(isAllIssue)) {
            that.getView().showTipNotification(ResManager.loadKDString("当前发票未开具完成，请稍后退出“开票工作台”。",
                    "OriginalBillAllEWorkbenchPlugin_8", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // The list key depends on the tab: redInvoiceIdPks on the positive tab, invoiceIdPks
        // otherwise.
        List<Long> ids = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(that, isPositive ? "redInvoiceIdPks" : "invoiceIdPks");
        // 所有单据已开具完成
        if (CollectionUtils.isEmpty(ids)) {
            String positive = ResManager.loadKDString("正数", "OriginalBillAllEWorkbenchPlugin_6", "imc-sim-formplugin", new Object[0]);
            String negative = ResManager.loadKDString("负数", "OriginalBillAllEWorkbenchPlugin_7", "imc-sim-formplugin", new Object[0]);
            // On the positive tab, current is the positive label and other is the negative label.
            // Other fills both %2$s and %3$s in the message.
            String current = isPositive ? positive : negative;
            String other = isPositive ? negative : positive;
            // This dialog is keyed by itemKey rather than "close3", so its answer goes to the
            // handler for that key instead of the plain close handler.
            ViewUtil.openNormalConfirm(that, String.format(ResManager.loadKDString("%1$s“开票结束”，还有%2$s单据“未开票”，前往%3$s单据处理。",
                    "OriginalBillAllEWorkbenchPlugin_2", "imc-sim-formplugin", new Object[0]), current, other, other), itemKey);
            return;
        }
        // 数据未开完
        ViewUtil.openNormalConfirm(that, ResManager.loadKDString("确认退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin", new Object[0]), "close3");
    }

    /**
     * 工作台“退出”确认：是则关闭工作台
     */
    @CallBackAnnotation(value = "close0", callback = CallBackEnum.CONFIRM)
    public void close0(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only Yes closes. No and Cancel both leave the workbench open, unlike close3, where No
        // also closes.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            that.getView().close();
        }
    }

    /**
     * “下一步”确认将所选合并规则应用于全部单据：是则按该规则进入下一步
     */
    @CallBackAnnotation(value = "nextstep", callback = CallBackEnum.CONFIRM)
    public void nextStep(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            // The cast requires the calling plugin to be an OriginalBillAllEWorkbenchPlugin; any
            // other plugin throws ClassCastException.
            new AllEBillTabCustomEvent().nextStep((OriginalBillAllEWorkbenchPlugin) that);
        }
    }

    /**
     * 退出确认事件
     */
    @CallBackAnnotation(value = "close3", callback = CallBackEnum.CONFIRM)
    public void close3(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Yes and No both close; only Cancel keeps the workbench open.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        that.getView().close();
    }

    /**
     * 开票完成后切换另一个面板确认
     */
    @CallBackAnnotation(value = {"close_positive_3", "close_negative_3"}, callback = CallBackEnum.CONFIRM)
    public void close3Callback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        JSONObject json = new JSONObject();
        // The payload names the opposite tab. A missing currentTab is treated as negative, so the
        // switch goes to "positive".
        json.put("tab", "positive".equals(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "currentTab")) ? "negative" : "positive");
        new AllEBillCommonCustomEvent().changeTab(that, json.toJSONString());
    }

    /**
     * 校验负数差错开具到下一步
     */
    @CallBackAnnotation(value = "negativeBillDiffNextStep", callback = CallBackEnum.CONFIRM)
    public void checkNegativeBillDiff(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // The flag is stored before the call, so it is already in the page cache when
        // negative1NextStep runs. The cast needs an OriginalBillAllEWorkbenchProcessPlugin.
        AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, "negativeBillDiffNextStep", "yes");
        ((OriginalBillAllEWorkbenchProcessPlugin) that).negative1NextStep();
    }

    /**
     * 确认负数差错后开具
     */
    @CallBackAnnotation(value = "negativeBillDiffIssue", callback = CallBackEnum.CONFIRM)
    public void negativeBillDiffIssue(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // The confirmation flag is cached first, then the negative preview issue control is
        // updated with no data object.
        AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, "negativeBillDiffIssue", "yes");
        AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, null, "preview/negative/issue");
    }
}
