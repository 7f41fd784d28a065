/*
 * Handles the toolbar and next-step actions for the processing step of the workbench, and
 * otherwise falls back to the parent plugin's click handling. Exit items are routed by their key
 * suffix to a save-and-close path, to a close3 path, or to a yes/no confirmation.
 * negative1NextStep is reached from the negative processing event when the view's plugin is this
 * class. It asks at most two questions in turn: first about tax differences on the match bills,
 * then whether partially matched bills are issued too. Both questions share the page cache with
 * AllEBillProcessNegativeTabCustomEvent and AllEBillPreviewNegativeTabCustomEvent.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.callback.OriginalBillAllEWorkbenchProcessCallBack;

/**
 * 数电工作台处理步骤：退出按钮（close_positive_n / close_negative_n）与负数处理下一步的确认
 */
public class OriginalBillAllEWorkbenchProcessPlugin extends OriginalBillAllEWorkbenchPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Any key that does not start with "close_" goes to the parent, and so does a null key, so
        // this override only ever handles exit buttons.
        if (itemKey == null || !itemKey.startsWith("close_")) {
            super.itemClick(evt);
            return;
        }
        OriginalBillAllEWorkbenchProcessCallBack callBack = new OriginalBillAllEWorkbenchProcessCallBack();
        // The suffix chooses the exit path. For example, "close_positive_1" goes to closeAndSave
        // and "close_negative_3" goes to close3. Every other close_ key, such as close_positive_n
        // or close_negative_n, only shows a confirmation with the item key as its third argument.
        if (itemKey.endsWith("_1")) {
            callBack.closeAndSave(this, itemKey);
        } else if (itemKey.endsWith("_3")) {
            callBack.close3(this, itemKey);
        } else {
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("确认退出工作台？", "OriginalBillAllEWorkbenchPlugin_0", "imc-sim-formplugin"), itemKey);
        }
    }

    /**
     * 负数处理下一步：匹配单有税差且未确认时先确认（negativeBillDiffNextStep），再询问部分匹配的单据是否一并开具（nextstep_negative_1）
     */
    public void negative1NextStep() {
        String diffBills = AllEBillProcessNegativeTabCustomEvent.taxDiffBillNos(this);
        // This gate opens only when the page cache holds exactly "yes" under
        // negativeBillDiffNextStep. Until then, any match bill with a nonzero tax deviation stops
        // the step and shows the question instead.
        if (!diffBills.isEmpty() && !"yes".equals(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(this, "negativeBillDiffNextStep"))) {
            ViewUtil.openNormalConfirm(this, String.format(ResManager.loadKDString("单据%s与匹配的蓝票存在税额尾差，是否继续？",
                    "OriginalBillAllEWorkbenchProcessPlugin_0", "imc-sim-formplugin"), diffBills), "negativeBillDiffNextStep");
            return;
        }
        // The flag is dropped once it has been used, so the tax-difference question is asked again
        // the next time this step runs.
        getPageCache().remove("negativeBillDiffNextStep");
        // Yes, No and Cancel get custom labels. The answer comes back through the confirm callback
        // with the key nextstep_negative_1 on this plugin.
        Map<Integer, String> buttons = new HashMap<>(4);
        buttons.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("一并开具", "OriginalBillAllEWorkbenchProcessPlugin_1", "imc-sim-formplugin"));
        buttons.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("只开全部匹配的", "OriginalBillAllEWorkbenchProcessPlugin_2", "imc-sim-formplugin"));
        buttons.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OriginalBillAllEWorkbenchProcessPlugin_3", "imc-sim-formplugin"));
        getView().showConfirm(ResManager.loadKDString("部分匹配的负数单据是否一并开具红字发票？", "OriginalBillAllEWorkbenchProcessPlugin_4", "imc-sim-formplugin"),
                "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("nextstep_negative_1", this), buttons);
    }
}
