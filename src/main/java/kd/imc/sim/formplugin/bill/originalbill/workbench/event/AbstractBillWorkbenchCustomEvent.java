/*
 * Dispatches custom-control events from the invoicing workbench and sends results back to the
 * control that raised them. customEvent records the control key, parses the JSON arguments and
 * calls the subclass's handle. It turns any KDBizException, including the one thrown by unknown,
 * into a failure reply. Replies go through bind, which adds the event key and the success flag and
 * targets the control recorded in the page cache. splitCacheBill splits merged bills per bill and
 * caches the resulting invoices for later steps.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

/**
 * 开票工作台自定义控件事件：前端控件以事件名（如 "process/changeSplitRule"）和 json 参数发起事件，处理结果以
 * {eventkey: 事件名, success, message, ...数据} 回写到发起事件的自定义控件。工作台数据保存在页面缓存。
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    /** 发起事件的自定义控件，回写数据时使用 */
    public static final String CONTROL_KEY_CACHE = "workbench_control_key";
    /**
     * Used when no control key has been cached yet, so replies still have a target.
     */
    private static final String DEFAULT_CONTROL = "customcontrolap";

    /**
     * 记录发起事件的控件并交给子类处理；业务异常以失败结果回写到控件
     */
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        // A blank key leaves the previously cached control in place, so replies go to the last
        // control that sent a key.
        if (StringUtils.isNotBlank(e.getKey())) {
            plugin.getPageCache().put(CONTROL_KEY_CACHE, e.getKey());
        }
        String event = e.getEventName();
        // Blank arguments become an empty object, so handlers can call args.getString without a
        // null check.
        JSONObject args = StringUtils.isBlank(e.getEventArgs()) ? new JSONObject() : JSON.parseObject(e.getEventArgs());
        try {
            // Only KDBizException is turned into a failure reply; any other exception propagates
            // to the caller unchanged.
            handle(plugin, event, args);
        } catch (KDBizException ex) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("message", ex.getMessage());
            updateCustomControlError(plugin, data, event);
        }
    }

    /**
     * 处理一个事件；无法识别的事件以失败结果回写
     */
    protected abstract void handle(AbstractFormPlugin plugin, String event, JSONObject args);

    /**
     * Throws instead of replying, so customEvent catches it and reports the event as failed with
     * this message.
     */
    protected static void unknown(AbstractFormPlugin plugin, String event) {
        throw new KDBizException(String.format("不支持的工作台事件：%s", event));
    }

    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        String value = plugin.getPageCache().get(key);
        // Falls back to the big-object store, so values saved with putBigObject (for example the
        // save payload) are found by the same call.
        return value != null ? value : plugin.getPageCache().getBigObject(key);
    }

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        plugin.getPageCache().put(key, value);
    }

    public static void updateCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        bind(plugin, data, eventKey, true);
    }

    public static void updateCustomControlError(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey) {
        bind(plugin, data, eventKey, false);
    }

    private static void bind(AbstractFormPlugin plugin, Map<String, Object> data, String eventKey, boolean success) {
        // The caller's map is copied, so adding the reply keys never changes it; a null map gives
        // a reply holding only eventkey and success.
        Map<String, Object> map = data == null ? new HashMap<>(4) : new HashMap<>(data);
        // These two keys are written after the copy, so they override any same-named keys in the
        // data.
        map.put("eventkey", eventKey);
        map.put("success", success);
        String control = plugin.getPageCache().get(CONTROL_KEY_CACHE);
        ViewUtil.bindDataToHtml(plugin, map, StringUtils.isBlank(control) ? DEFAULT_CONTROL : control);
    }

    /**
     * 按开票设备（jqbh）拆分合并后的单据，拆分出的发票按单据缓存在 "split_" + 单据 id，合并关系缓存在 "mergeRelations"
     *
     * @return 可修改的结果：invoices（每张单据的发票）、relations、billNoMap
     */
    public static Map<String, Object> splitCacheBill(AbstractFormPlugin plugin, MergeResponseDTO merge, String jqbh, SplitRequestDTO split) {
        Map<String, Object> result = new HashMap<>(4);
        List<Map<String, Object>> invoices = new ArrayList<>();
        // Each merged bill is split on its own, so invoices from one bill never mix with
        // another's.
        for (DynamicObject bill : merge.getBills()) {
            if (StringUtils.isNotBlank(jqbh)) {
                // A non-blank device number overrides the bill's own jqbh before splitting; a
                // blank one keeps the bill's value.
                bill.set("jqbh", jqbh);
            }
            // The same request object is reused, with only its bill replaced, so the split
            // settings given by the caller apply to every bill.
            split.setBill(bill);
            List<Map<String, Object>> billInvoices = new ArrayList<>();
            for (DynamicObject invoice : BillSplitHelper.splitBill(split).getInvoices()) {
                billInvoices.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
            }
            // Cached under "split_" plus the bill's primary key, which is the key
            // getCacheSplitInvoices reads.
            plugin.getPageCache().put("split_" + bill.getPkValue(), JSON.toJSONString(billInvoices));
            invoices.addAll(billInvoices);
        }
        List<BillRelationDTO> relations = merge.getRelations();
        // A null or empty relation list writes nothing, so any earlier mergeRelations entry stays
        // in the cache.
        if (relations != null && !relations.isEmpty()) {
            plugin.getPageCache().put("mergeRelations", JSON.toJSONString(relations));
        }
        result.put("invoices", invoices);
        // Relations and the bill-number map are returned as given, even when null.
        result.put("relations", relations);
        result.put("billNoMap", merge.getBillNoMap());
        return result;
    }
}
