/*
 * Handles the workbench's shared events. init reads the selected bill ids from the form's open
 * parameters and loads those bills. It caches each bill and its id list, picks the starting tab,
 * and sends per-bill summary rows and positive and negative counts to the custom control.
 * changeTab records the chosen panel in the page cache under currentTab, which the other tab
 * handlers also write. Every other event is passed on unchanged to BillCommonCustomEvent.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;

/**
 * 数电工作台公共事件：init（按打开参数 pks 缓存所选单据）、changeTab（切换正数/负数面板），其余同工作台公共事件
 */
public class AllEBillCommonCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        // Only "init" and "changeTab" are handled here, and every other event name goes to the
        // general common handler.
        switch (event) {
            case "init":
                init(plugin);
                break;
            case "changeTab":
                changeTab(plugin, args.toJSONString());
                break;
            default:
                new BillCommonCustomEvent().handle(plugin, event, args);
        }
    }

    private void init(AbstractFormPlugin plugin) {
        // The bill ids come from the custom parameter "pks". It may be an array or any Iterable,
        // and any other type, including a missing value, leaves the id list empty.
        Map<String, Object> params = plugin.getView().getFormShowParameter().getCustomParams();
        Object pks = params.get("pks");
        List<Object> ids = new ArrayList<>();
        if (pks instanceof Object[]) {
            for (Object pk : (Object[]) pks) {
                ids.add(pk);
            }
        } else if (pks instanceof Iterable) {
            ((Iterable<?>) pks).forEach(ids::add);
        }
        // If BILL_PKS is already cached, this is a second init on the same page, and "repeatInit"
        // is set to "1" before the id list is overwritten.
        if (getPageCacheVal(plugin, AllEBillWorkbenchCacheHelper.BILL_PKS) != null) {
            putPageCache(plugin, "repeatInit", "1");
        }
        AllEBillWorkbenchCacheHelper.putList(plugin, AllEBillWorkbenchCacheHelper.BILL_PKS, ids);
        // Only a Boolean TRUE stores "1". A missing value, false or the string "true" all store
        // "0".
        putPageCache(plugin, "tempSavePreview", Boolean.TRUE.equals(params.get("tempSavePreview")) ? "1" : "0");
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        int positive = 0;
        List<Map<String, Object>> rows = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // 单据按 id 缓存，改拆分规则等回调按 id 取回单据
            AllEBillWorkbenchCacheHelper.putCacheBill(plugin, "", bill);
            // A bill with totalamount zero or above counts as positive. For example, amounts 100,
            // 0 and -20 give positiveCount 2 and negativeCount 1.
            positive += bill.getBigDecimal("totalamount").signum() >= 0 ? 1 : 0;
            rows.add(AllEBillTabCustomEvent.summary(bill));
        }
        // The page opens on the positive tab when at least one positive bill exists, and on the
        // negative tab otherwise. That includes the case of no bills at all.
        putPageCache(plugin, "currentTab", positive > 0 ? "positive" : "negative");
        Map<String, Object> data = new HashMap<>(4);
        data.put("bills", rows);
        data.put("positiveCount", positive);
        data.put("negativeCount", bills.length - positive);
        updateCustomControl(plugin, data, "init");
    }

    /** 切换到 json 中 tab 指定的面板（positive/negative） */
    public void changeTab(AbstractFormPlugin plugin, String json) {
        // Any tab value other than "positive", including a missing one, selects the negative
        // panel. The value sent back is read from the cache, so it is always one of the two names.
        String tab = JSONObject.parseObject(json).getString("tab");
        putPageCache(plugin, "currentTab", "positive".equals(tab) ? "positive" : "negative");
        Map<String, Object> data = new HashMap<>(2);
        data.put("tab", getPageCacheVal(plugin, "currentTab"));
        updateCustomControl(plugin, data, "changeTab");
    }
}
