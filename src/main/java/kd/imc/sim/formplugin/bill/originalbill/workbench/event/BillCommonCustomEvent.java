/*
 * Handles shared workbench events: a generic confirm box whose arguments are cached for the reply,
 * and a confirm box for leaving the workbench. It also shows a tip with how many bills a merge
 * will produce. Unrecognised events go to unknown, which reports them as failures.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONObject;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeMethod;

/**
 * 工作台公共事件：通用确认框（common/show_confirm）、退出确认（workbrach_checkout）、合并提示
 */
public class BillCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        switch (event) {
            case "common/show_confirm":
                // 参数原样缓存，确认回调带回给控件
                putPageCache(plugin, "common/show_confirm", args.toJSONString());
                ViewUtil.openNormalConfirm(plugin, args.getString("message"), "common/show_confirm");
                break;
            case "workbrach_checkout":
                ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("确认退出工作台？", "BillCommonCustomEvent_0", "imc-sim-formplugin"),
                        "workbrach_checkout");
                break;
            default:
                unknown(plugin, event);
        }
    }

    /**
     * 合并开票时提示所选单据按合并规则将合并成几张
     */
    public void showMergeTips(AbstractFormPlugin plugin, boolean isMergeBill, DynamicObject[] bills) {
        // With merging off, or fewer than two bills, there is nothing to merge, so no tip is
        // shown.
        if (!isMergeBill || bills.length < 2) {
            return;
        }
        // Counts the merge groups: for example, 5 bills whose rules yield 2 groups show "5 bills
        // will be merged into 2 bills".
        int groups = BillMergeMethod.getMergeBillMap(bills, BillMergeMethod.loadMergeRules(bills)).size();
        plugin.getView().showTipNotification(String.format(ResManager.loadKDString("所选%1$s张单据按合并规则将合并为%2$s张单据开票。",
                "BillCommonCustomEvent_1", "imc-sim-formplugin"), bills.length, groups));
    }
}
